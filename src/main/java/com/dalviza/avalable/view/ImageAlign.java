/*
 * Two alignment constants, NONE and TOP, with no fields or methods.
 */
package com.dalviza.avalable.view;

public enum ImageAlign {
    NONE,
    TOP
}
