/*
 * Shows memory read repeatedly from a debug server over a line-based text socket, one row per
 * line, in a table. Settings are read from the plug-in preference store in init, and again
 * whenever the plug-in's instance preferences change. Start opens the socket, asks for the target
 * list and keeps the last name containing "axi". It then schedules a task on a single-thread
 * executor that sends a memory-display command and posts the "0x" lines to the table through the
 * display's asyncExec. The socket, executor and scheduled future are fields shared by the UI
 * thread and the polling thread, and Stop, Start, a preference change and dispose each cancel the
 * task and shut the executor down.
 */
package com.st.debug.ui.memory.view.views;

import com.st.debug.ui.memory.view.Activator;
import com.st.debug.ui.memory.view.preferences.LiveMemoryViewPreferencePage;
import com.st.debug.ui.memory.view.preferences.PreferenceConstants;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class LiveMemoryView extends ViewPart {
	public static final String ID = "com.st.debug.ui.memory.view.views.LiveMemoryView";

	/**
	 * Supplies the shared images and the help system used by createPartControl, makeActions and
	 * the label provider.
	 */
	@Inject IWorkbench workbench;

	private TableViewer memViewer;
	private Action startAction;
	private Action stopAction;
	private Action prefsAction;

	/**
	 * Opened by Start and closed by Stop, the next Start and dispose; the polling task reads and
	 * writes through it.
	 */
	private Socket socket = null;
	private ScheduledFuture<?> cancellable = null;
	/**
	 * Start creates a new executor each time, so an executor that has been shut down is never
	 * reused.
	 */
	private ScheduledExecutorService scheduler = null;
	/**
	 * Poll period in milliseconds, applied only when Start schedules the task.
	 */
	private long interval = 200;
	private String address = "0x48000410";
	private long chunksNum = 16;  // number of chunks
	private String chunkSize = "mdw";  // chunk size (bytes, halfwords, words, doublewords)
	private String host = "localhost";
	/**
	 * Placed in front of every read command; Start replaces it with the last listed target that
	 * contains "axi".
	 */
	private String targetCmd = "sr6g7.armv7.axi";
	private int port = 4444;

	/**
	 * Each row shows the element's text from LabelProvider.getText in every column, with the same
	 * shared element icon.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}
		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}
		public Image getImage(Object obj) {
			return workbench.getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		memViewer = new TableViewer(parent, SWT.SINGLE | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
		memViewer.setContentProvider(ArrayContentProvider.getInstance());
		// This one-element array gives a placeholder row until the first poll replaces the input.
		memViewer.setInput(new String[] { "<No Data>" });
		memViewer.setLabelProvider(new ViewLabelProvider());

		// Set the F1 help
		workbench.getHelpSystem().setHelp(memViewer.getControl(), "com.st.debug.ui.memory.view.viewer");

		getSite().setSelectionProvider(memViewer);

		// The actions must exist before the menus and bars are filled, since those methods add the
		// action fields.
		makeActions();
		hookContextMenu();
		contributeToActionBars();		
	}

	@Override
	public void init(IViewSite site) throws PartInitException
	{
		// The site is set directly here; createPartControl later uses getSite() for the selection
		// provider and the context menu.
		setSite(site);
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		if(store != null){
			final String hexPattern = "^0[xX][0-9a-fA-F]+$";
			// Only a 0x-prefixed hex string replaces the address: "0x20000000" is taken, while
			// "20000000" or "0x" leave the previous value in place.
			if (store.getString(PreferenceConstants.P_MEMADDR).matches(hexPattern)) {
				address = store.getString(PreferenceConstants.P_MEMADDR);
			}
			interval = store.getLong(PreferenceConstants.P_MSEC);
			chunksNum = store.getLong(PreferenceConstants.P_LENGTH);
			host = store.getString(PreferenceConstants.P_ADDR);
			port = store.getInt(PreferenceConstants.P_PORT);
			chunkSize = store.getString(PreferenceConstants.P_SIZE);
		}
		
        // When a preference in the plug-in's instance node changes, this stops polling and reloads
        // the fields, so the next Start uses the new values.
        fPreferenceChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {
        	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
        		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        		if(store != null){
        			
        			// Stop monitoring
        			memViewer.getControl().getDisplay().asyncExec(new Runnable() {
        				public void run() {
        					memViewer.setInput(new String[] { "<Stopped>" });
        					if (cancellable != null) cancellable.cancel(true);
        					if (scheduler != null) scheduler.shutdown();
        				}});
        			
        			final String hexPattern = "^0[xX][0-9a-fA-F]+$";
        			if (store.getString(PreferenceConstants.P_MEMADDR).matches(hexPattern)) {
        				address = store.getString(PreferenceConstants.P_MEMADDR);
        			}
        			interval = store.getLong(PreferenceConstants.P_MSEC);
        			chunksNum = store.getLong(PreferenceConstants.P_LENGTH);
        			host = store.getString(PreferenceConstants.P_ADDR);
        			port = store.getInt(PreferenceConstants.P_PORT);
        			chunkSize = store.getString(PreferenceConstants.P_SIZE);
        		}
        	}
        };

        // Registered on the instance-scope node for the plug-in id; dispose removes it from the
        // same node.
        final IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.st.debug.ui.memory.view");
        if (prefs != null) {
            prefs.addPreferenceChangeListener(fPreferenceChangeListener);
        }
    }
	
	private IEclipsePreferences.IPreferenceChangeListener fPreferenceChangeListener;

	@Override
	public void dispose() {
		// Polling, its connection and the preference listener end with the view.
		InstanceScope.INSTANCE.getNode("com.st.debug.ui.memory.view").removePreferenceChangeListener(fPreferenceChangeListener);
		if (cancellable != null) cancellable.cancel(true);
		if (scheduler != null) scheduler.shutdown();
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.dispose();
	}
	
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied each time it opens and refilled by fillContextMenu through the
		// listener below.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				LiveMemoryView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(memViewer.getControl());
		memViewer.getControl().setMenu(menu);
		// Registering the menu lets other plug-ins add items at the MB_ADDITIONS separator that
		// fillContextMenu places.
		getSite().registerContextMenu(menuMgr, memViewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(startAction);
		manager.add(stopAction);
		manager.add(new Separator());
		manager.add(prefsAction);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(startAction);
		manager.add(stopAction);
		manager.add(new Separator());
		manager.add(prefsAction);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(startAction);
		manager.add(stopAction);
		manager.add(new Separator());
		manager.add(prefsAction);
	}

	private void makeActions() {
		//** Stop
		stopAction = new Action() {

			public void run() {

				// Cancelling and shutting down first stop further ticks; closing the socket then makes a
				// read in progress fail with an IOException, which the shut-down task ignores.
				if (LiveMemoryView.this.cancellable != null)
					LiveMemoryView.this.cancellable.cancel(true);
				if (LiveMemoryView.this.scheduler != null)
					LiveMemoryView.this.scheduler.shutdown();

				// Stop monitoring
				memViewer.setInput(new String[] { "<Stopped>" });

				try {
					if (socket != null) socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		};
		stopAction.setText("Stop");
		stopAction.setToolTipText("Stop monitoring");
		stopAction.setImageDescriptor(workbench.getSharedImages().
				getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));

		//** Start
		startAction = new Action() {

			// Runs on the UI thread, so the UI waits during connecting and reading the target list
			// until the server answers or the socket fails.
			public void run() {

				// Open socket
				try {
					// A poll already running is stopped and its connection closed first.
					if (cancellable != null) cancellable.cancel(true);
					if (scheduler != null) scheduler.shutdown();
					if (socket != null) socket.close();

					socket = new Socket(host, port);

					// Reader and writer on the socket
					BufferedReader in = new BufferedReader(
							new InputStreamReader( socket.getInputStream()));
					PrintWriter out = new PrintWriter(
							socket.getOutputStream(), true);

					// Skip the welcome header and ask for the targets
					in.readLine();
					// Two header lines are discarded; each request is a command followed by an
					// empty line, the same form the polling task sends.
					in.readLine();
					out.println("targets");
					out.println();

					// Get the target
					String line = "";
					// Reads until the first line that is blank after trimming; a closed stream
					// raises an EOFException, so the loop never spins on null.
					do {										
						line = in.readLine();
						if (line == null) throw new EOFException("Connection closed by the server");
						line = line.trim();

						// For "0* core.axi cortex_a halted", the text after the first space,
						// trimmed, is "core.axi cortex_a halted", and the part before its next
						// space gives "core.axi"; with no match the previous name stays.
						if (line.contains("axi")) {

							// Only keep the target name
							line = line.substring(line.indexOf(' ')).trim();
							targetCmd = line.substring(0, line.indexOf(' '));
						}

					} while (line.length() != 0);

					/*
					 * Run a task repeatedly
					 */
					ScheduledExecutorService scheduler = 
							Executors.newSingleThreadScheduledExecutor();
					// The local variable shadows the field, so the catch block in the task checks
					// this poll's own executor and not one a later Start created.
					LiveMemoryView.this.scheduler = scheduler;
					Runnable command = new Runnable() {
						@Override
						public void run() {

							try {

								// Reader and writer on the socket
								BufferedReader in = new 
										BufferedReader(
												new InputStreamReader( socket.getInputStream()));
								PrintWriter out = 
										new PrintWriter(
												socket.getOutputStream(), true);

									// Built from the fields on every tick, so changes to target,
									// size, address or count reach the running poll; with the
									// defaults this is the target name followed by "mdw 0x48000410
									// 4".
									String command = targetCmd + " "+ chunkSize+" " + address + " " + chunksNum;
			                    	out.println(command);
			                    	out.println();

			                    	// Read the response
			                    	Vector<String> response = new Vector<String>();
			    		            String line = "";
			    		            do {
			    		            	line = in.readLine();
			    		            	if (line == null) throw new EOFException("Connection closed by the server");
			    		            	line = line.trim();

			    		            	// Only lines that begin with "0x" are kept; upper-casing
			    		            	// and then turning X back into x turns "0x48000410:
			    		            	// 0000abcd" into "0x48000410: 0000ABCD".
			    		            	if (line.startsWith("0x")) {
			    		            		response.add( line.toUpperCase().replace('X', 'x') );
			    		            	}

			    		            } while (line.length() != 0);

			    		            // Update the GUI
			    		            memViewer.getControl().getDisplay().asyncExec(new Runnable() {
			    		            	public void run() {
			    		            		// Each tick fills a new vector, so the posted runnable
			    		            		// shows only that tick's lines.
			    		            		memViewer.setInput(response.toArray());
			    		            	}});

			                    			} catch (IOException e) {
		                    	// Stop, Start or closing the view shut this poll down and closed its socket.
		                    	if (scheduler.isShutdown()) return;

		                    	// Any other read or write failure is shown as two rows and ends
		                    	// this poll; reconnecting takes a new Start.
		                    	memViewer.getControl().getDisplay().asyncExec(new Runnable() {
		                    		public void run() {
		                        		memViewer.setInput(new String[] { "Telnet failed",  e.getLocalizedMessage() });
		                        		if (cancellable != null) cancellable.cancel(true);
		                        		scheduler.shutdown();
		                    		}});

			                    			}


						}                   			
					};

					// An initial delay of zero polls at once; with one thread, a tick that runs
					// longer than the interval delays the next tick rather than overlapping it.
					cancellable = scheduler.scheduleAtFixedRate(command, 0, 
							interval, TimeUnit.MILLISECONDS);

				} catch (IOException e) {

					// Connect and target-list failures end up here, and any poll stopped at the
					// top of run stays stopped.
					memViewer.setInput(new String[] { "Unable to open socket",  e.getLocalizedMessage() });

				}
			}
		};

		startAction.setText("Start");
		startAction.setToolTipText("Start monitoring");
		startAction.setImageDescriptor(PlatformUI.getWorkbench().
				getSharedImages().
				getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD));

		// Preferences
		prefsAction = new Action() {
			// Opens a stand-alone dialog holding only this view's page; saved values go to the
			// plug-in store bound by the page constructor, the store that init reads.
			public void run() {

				// Create the page and the manager.
				IPreferencePage page1 = new LiveMemoryViewPreferencePage();
				page1.setTitle("Live Memory View");
				PreferenceManager mgr = new PreferenceManager();
				// Add the page.
				IPreferenceNode pref1 = new PreferenceNode("1", page1);
				mgr.addToRoot(pref1);

				// Create the dialog on the manager.
				PreferenceDialog dialog = new PreferenceDialog(
						Display.getDefault().getActiveShell(), mgr);

				// The dialog is created before setMessage so its message area exists when the text
				// is set.
				dialog.create();
				dialog.setMessage(page1.getTitle());
				dialog.open();
			}
		};
		prefsAction.setText("Settings");
		prefsAction.setToolTipText("Change view preferences");
		prefsAction.setImageDescriptor(workbench.getSharedImages().
				getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));

	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		memViewer.getControl().setFocus();
	}

	/*
	 * Refresh rate
	 */
	public void setRefreshRate(long rate){
		// A new rate takes effect only when Start schedules the next poll.
		this.interval = rate;
	}

	public void setchunksNum(long val)
	{
		// The polling task reads this on every tick, so the change reaches a running poll.
		this.chunksNum= val;
	}

	public void setchunkSize(String val)
	{
		this.chunkSize = val;
	}

	public void setHost(String val)
	{
		// Host and port are used only when Start opens the socket.
		this.host = val;
	}

	public void setPort(int val)
	{
		this.port = val;
	}

	public void setTarget(String val)
	{
		// Replaced on the next Start if the server lists a target that contains "axi".
		this.targetCmd = val;
	}

}
