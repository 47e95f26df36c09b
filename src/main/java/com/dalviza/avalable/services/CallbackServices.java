/*
 * Declares one no-argument action for callers to hand over and run.
 */
package com.dalviza.avalable.services;

public interface CallbackServices {
	void run();
}
