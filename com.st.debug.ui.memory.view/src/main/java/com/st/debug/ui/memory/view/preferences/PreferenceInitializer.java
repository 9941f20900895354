/*
 * Sets a default value for each preference key in the plug-in's preference store, so reads return
 * these values until the user saves others.
 */
package com.st.debug.ui.memory.view.preferences;

import com.st.debug.ui.memory.view.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
	 * ()
	 */
	public void initializeDefaultPreferences() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setDefault(PreferenceConstants.P_ADDR, "localhost");
		store.setDefault(PreferenceConstants.P_PORT, "4444");
		store.setDefault(PreferenceConstants.P_MSEC, "200");
		// The view adopts this default only because it matches the 0x-prefixed hex pattern the
		// view checks.
		store.setDefault(PreferenceConstants.P_MEMADDR, "0x48000410");
		store.setDefault(PreferenceConstants.P_LENGTH, "4");		
		// "mdw" is the value behind the Words choice on the preference page, so words are read by
		// default.
		store.setDefault(PreferenceConstants.P_SIZE, "mdw");		
	}
}
