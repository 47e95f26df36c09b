/*
 * Declares a single callback with no arguments and no return value.
 */
package com.dalviza.avalable.callback;

public interface OnClickCallback {
    void onClick();
}
