/*
 * Open and close callbacks with empty bodies, so a subclass overrides only the events it needs.
 */
package com.renlelin;

public class RenleLinListener {

    public void onOpen() {
    }

    public void onClose() {
    }

    public void onOpened() {
    }

    public void onClosed() {
    }

}
