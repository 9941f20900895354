/*
 * Keys under which the view's connection, polling and memory-read settings are stored, shared by
 * the preference page, the initializer and the view.
 */
package com.st.debug.ui.memory.view.preferences;

/**
 * Constant definitions for plugin preferences
 */

public class PreferenceConstants {

	public static final String P_ADDR = "hostPreference";
	public static final String P_PORT = "portPreference";
	public static final String P_MSEC = "timePreference";
	public static final String P_MEMADDR = "addressPreference";
	public static final String P_LENGTH = "lengthPreference";
	public static final String P_SIZE = "sizePreference";

}
