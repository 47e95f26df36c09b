/*
 * Prints the landing screen's simple class name after a launch with no saved state, followed by
 * the text of its whole window.
 */
package com.dalviza.avalable;

import android.app.Activity;

import org.junit.Test;

/**
 * The start example (not a test; surefire leaves it out): starts the local backend, launches the
 * app as a fresh install does and prints the screen it lands on. Run: mvn -q test -Dtest=Start
 */
public class Start extends AppRun {

	@Test
	public void start() {
		Activity screen = launch();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.print(textOf(screen.getWindow().getDecorView()));
	}
}
