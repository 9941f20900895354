/*
 * Plug-in activator that stores its instance in a static field when constructed, so getDefault
 * returns null until then, and hands out the inherited preference store.
 */
package com.st.debug.ui.memory.view;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
	
	static Activator plugin = null;
	
	public Activator() {
		plugin = this;
	}

	public static Activator getDefault(){
		return plugin;
	}

	public IPreferenceStore getPreferenceStore(){

		return super.getPreferenceStore();

	}

}
