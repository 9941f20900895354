package com.st.debug.ui.memory.view.preferences;

import com.st.debug.ui.memory.view.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page
 * that is contributed to the Preferences dialog. By subclassing
 * <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows
 * us to create a page that is small and knows how to 
 * save, restore and apply itself.
 */

public class LiveMemoryViewPreferencePage
extends FieldEditorPreferencePage
implements IWorkbenchPreferencePage {

	public LiveMemoryViewPreferencePage(){
		super(FieldEditorPreferencePage.GRID);
		// Must be the store PreferenceInitializer fills, so Restore Defaults and the view see the
		// same values.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("General Settings");
	}

	public void createFieldEditors() {

		addField(
				new StringFieldEditor(PreferenceConstants.P_ADDR, 
						"Host &Address:", getFieldEditorParent()));

		// The last argument limits input to 6 characters; the value is stored as an integer
		// string.
		addField(
				new IntegerFieldEditor(
						PreferenceConstants.P_PORT,
						"Host &Port:",
						getFieldEditorParent(), 6));

		// The view schedules its polls at this period, which must be positive.
		IntegerFieldEditor interval = new IntegerFieldEditor(
						PreferenceConstants.P_MSEC,
						"Sampling &Interval (milliseconds):",
						getFieldEditorParent(), 6);
		interval.setValidRange(1, 999999);
		addField(interval);

		addField(
				new StringFieldEditor(PreferenceConstants.P_MEMADDR, 
						"Memory &Start Address:", getFieldEditorParent()));

		addField(
				new IntegerFieldEditor(
						PreferenceConstants.P_LENGTH,
						"Data &Length:",
						getFieldEditorParent(), 3));

		// The second item of each pair is stored and sent as the memory read command; the default
		// mdw must be one of them.
		String[][] data = new String[][]{ {"&Bytes", "mdb"}, {"&Halfwords", "mdh"}, {"&Words", "mdw"}, {"&Doublewords", "mdd"} };
		addField(
				new RadioGroupFieldEditor(PreferenceConstants.P_SIZE, 
						"Output Data Size:", 1,
						data,
						getFieldEditorParent()));

	}

	public void init(IWorkbench workbench) {
	}

}
