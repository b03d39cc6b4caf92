/*
 * Holds the app-wide mode in a static field that starts as USER; isEngineering is true only after
 * setMode(ENGINEER).
 */
package com.telvolia.iServices.PSClient.utils;

public class AppSetting {

	public enum Mode {
		USER, ENGINEER
	}

	private static Mode appMode = Mode.USER;

	public static boolean isEngineering() {
		return appMode.equals(Mode.ENGINEER);
	}

	public static Mode getMode() {
		return appMode;
	}

	public static void setMode(Mode mode) {
		appMode = mode;
	}
}
