/*
 * Integration tests that open LiveMemoryView in a running workbench and drive it through its
 * toolbar actions, its preferences and its setters. Before any test, a separate Java process is
 * launched that serves port 4444 for TARGET, and the class waits until the port accepts
 * connections. Each test opens the view fresh, and closeView stops it, hides it and restores the
 * six preferences the tests change. The tests observe the view through the row texts of its table.
 * They pump the SWT event loop while waiting, because the view's updates reach the table as UI
 * events.
 */
package com.st.debug.ui.memory.view.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.debug.ui.memory.view.Activator;
import com.st.debug.ui.memory.view.preferences.PreferenceConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.HelpSystem;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the view in the workbench against stubs/OpenOcdStub.java, started on the default port 4444. */
public class LiveMemoryViewTest {
	/**
	 * Passed to the server process as the name of the target it lists, so the view reads through
	 * this name even after setTarget names another.
	 */
	static final String TARGET = "test.armv7.axi";
	static Process stub;
	IWorkbenchPage page;
	LiveMemoryView view;
	IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	@BeforeClass
	public static void startStub() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// The program the launcher runs comes from the system property stub. inheritIO sends the
		// server's output to the test's console.
		stub = new ProcessBuilder(java, System.getProperty("stub"), "4444", TARGET).inheritIO().start();
		// Tries up to 100 times with 100 ms pauses, about ten seconds. If the port never opens,
		// the method returns without failing.
		for (int i = 0; i < 100; i++) {
			// A connection that succeeds proves the server is listening. The try closes the probe
			// at once.
			try (Socket probe = new Socket("localhost", 4444)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@Before
	public void openView() throws Exception {
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		view = (LiveMemoryView) page.showView(LiveMemoryView.ID);
	}

	@After
	public void closeView() {
		// Stopping before hiding ends the poll while the view is still open. The reset runs after
		// hiding, so the default values reach no open view.
		run("Stop");
		page.hideView(view);
		for (String key : new String[] { PreferenceConstants.P_ADDR, PreferenceConstants.P_PORT, PreferenceConstants.P_MSEC,
				PreferenceConstants.P_MEMADDR, PreferenceConstants.P_LENGTH, PreferenceConstants.P_SIZE }) {
			store.setToDefault(key);
		}
	}

	TableViewer viewer() {
		// Relies on the view registering its TableViewer as the site's selection provider.
		return (TableViewer) view.getSite().getSelectionProvider();
	}

	List<String> rows() {
		return Arrays.stream(viewer().getTable().getItems()).map(TableItem::getText).toList();
	}

	/**
	 * Waiting with Thread.sleep would block this UI thread, and the view's table updates could
	 * never run. This loop therefore dispatches events until the condition holds or the time runs
	 * out.
	 */
	static boolean waitFor(long millis, BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// When no event is pending, this 20 ms timer wakes display.sleep. The deadline and
				// condition are then rechecked about every 20 ms instead of waiting for an
				// unrelated event.
				display.timerExec(20, () -> {});
				display.sleep();
			}
		}
		// Rechecked once more so that a timeout returns false. waitFor(500, () -> false) is thus a
		// plain 500 ms pump.
		return condition.getAsBoolean();
	}

	String firstRowAfter(String prefix) {
		boolean shown = waitFor(5000, () -> rows().get(0).startsWith(prefix));
		// The message is the whole row list, so a failure shows what the table held.
		assertTrue(rows().toString(), shown);
		return rows().get(0);
	}

	List<String> texts(IContributionManager manager) {
		return Arrays.stream(manager.getItems()).filter(i -> i instanceof ActionContributionItem)
				.map(i -> ((ActionContributionItem) i).getAction().getText()).toList();
	}

	/** Runs the action of the view's toolbar that has this text. */
	void run(String text) {
		IActionBars bars = view.getViewSite().getActionBars();
		for (var item : bars.getToolBarManager().getItems()) {
			// Runs every toolbar action with this text, not only the first.
			if (item instanceof ActionContributionItem a && a.getAction().getText().equals(text)) {
				a.getAction().run();
			}
		}
	}

	Socket socket() throws Exception {
		// Reads the private field named socket by reflection. Renaming that field breaks these
		// tests.
		var socket = LiveMemoryView.class.getDeclaredField("socket");
		socket.setAccessible(true);
		return (Socket) socket.get(view);
	}

	/** The threads of executors with default names, as the view's poller */
	static List<Thread> pollers() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).toList();
	}

	/**
	 * Collects depth-first, the control before its children, into the given list and returns that
	 * same list.
	 */
	static List<Control> widgets(Control control, List<Control> all) {
		all.add(control);
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) widgets(child, all);
		}
		return all;
	}

	@Test
	public void opensWithNoDataAndItsActions() {
		assertEquals(List.of("<No Data>"), rows());
		List<String> actions = List.of("Start", "Stop", "Settings");
		IActionBars bars = view.getViewSite().getActionBars();
		assertEquals(actions, texts(bars.getToolBarManager()));
		assertEquals(actions, texts(bars.getMenuManager()));
		Menu menu = viewer().getControl().getMenu();
		// The items are read after an SWT.Show notification, since a menu's show listeners may
		// fill it. Separators have empty text and are filtered out.
		menu.notifyListeners(SWT.Show, null);
		assertEquals(actions, Arrays.stream(menu.getItems()).map(MenuItem::getText).filter(t -> !t.isEmpty()).toList());
	}

	@Test
	public void startShowsTheDeviceMemoryAndRefreshesIt() {
		run("Start");
		// With the default address 0x48000410, length 4 and mdw, the words read 48000410, 48000414
		// and 48000418. The fourth, at 0x4800041C, is the server's read counter.
		String row = firstRowAfter("0x48000410: 48000410 48000414 48000418 ");
		assertTrue(row, row.matches("0x48000410: 48000410 48000414 48000418 [0-9A-F]{8}"));
		// The counter advances at each read, so a refresh changes the row.
		assertTrue(waitFor(5000, () -> !rows().get(0).equals(row)));
	}

	@Test
	public void startWithNoServerOrAClosedConnectionSaysWhy() throws Exception {
		int port;
		// Port 0 gets a free port. Closing it at once leaves nothing listening there, so the
		// connect is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		view.setPort(port);
		run("Start");
		// Asserted without waiting: the refusal is already in the table when run returns.
		assertEquals("Unable to open socket", rows().get(0));
		assertTrue(rows().get(1), rows().get(1).contains("Connection refused"));

		// A server that answers the target list and closes the connection at the first read
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket client = server.accept()) {
					client.getOutputStream().write("Open On-Chip Debugger\n> \n\n".getBytes());
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// After four lines the try closes the client, which ends the connection the
					// view is using.
					for (int i = 0; i < 4; i++) in.readLine();
				} catch (IOException e) {
					// Thrown on this helper thread, so it never fails the test directly.
					throw new RuntimeException(e);
				}
			}).start();
			view.setPort(server.getLocalPort());
			run("Start");
			// Unlike the refusal, this failure shows up later and has to be waited for.
			firstRowAfter("Telnet failed");
			assertEquals(List.of("Telnet failed", "Connection closed by the server"), rows());
		}
	}

	@Test
	public void stopClosesTheSocketAndEndsTheUpdates() throws Exception {
		// Pool threads that already exist are left out of the check at the end.
		List<Thread> before = pollers();
		run("Start");
		firstRowAfter("0x48000410:");
		Socket first = socket();
		run("Start");
		// A second Start closes the connection of the first.
		assertTrue(first.isClosed());
		run("Stop");
		assertEquals(List.of("<Stopped>"), rows());
		assertTrue(socket().isClosed());
		// For a whole second the table stays at <Stopped>, so no update arrives after Stop.
		assertFalse(waitFor(1000, () -> !rows().equals(List.of("<Stopped>"))));
		// True once every pool thread now alive was already alive before Start, meaning the
		// poller's thread has ended.
		assertTrue(pollers().toString(), waitFor(1000, () -> before.containsAll(pollers())));
	}

	@Test
	public void closingTheViewEndsThePollAndItsListener() throws Exception {
		List<Thread> before = pollers();
		run("Start");
		firstRowAfter("0x48000410:");
		page.hideView(view);
		assertTrue(socket().isClosed());
		List<IStatus> logged = new ArrayList<>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		// Collects anything logged while the preference change reaches the closed view. The test
		// expects none.
		Platform.addLogListener(listener);
		store.setValue(PreferenceConstants.P_LENGTH, 8);
		waitFor(500, () -> false);
		Platform.removeLogListener(listener);
		assertEquals(List.of(), logged);
		assertTrue(pollers().toString(), waitFor(1000, () -> before.containsAll(pollers())));
		// Reopened so that closeView has an open view to stop and hide.
		view = (LiveMemoryView) page.showView(LiveMemoryView.ID);
	}

	@Test
	public void preferenceChangeStopsAndTheNextStartReadsIt() {
		run("Start");
		firstRowAfter("0x48000410:");
		store.setValue(PreferenceConstants.P_MEMADDR, "0x4800ABC0");
		store.setValue(PreferenceConstants.P_SIZE, "mdh");
		store.setValue(PreferenceConstants.P_LENGTH, 3);
		assertTrue(waitFor(1000, () -> rows().equals(List.of("<Stopped>"))));
		assertFalse(waitFor(1000, () -> !rows().equals(List.of("<Stopped>"))));
		run("Start");
		// For mdh, length 3 at 0x4800ABC0, the little-endian halfwords are: ABC0 and 4800 from the
		// word holding 0x4800ABC0, then ABC4 from the next word.
		assertEquals("0x4800ABC0: ABC0 4800 ABC4", firstRowAfter("0x4800ABC0:"));

		// Not 0x-hex: the address stays
		store.setValue(PreferenceConstants.P_MEMADDR, "48000410");
		// The rejected value still stops the view.
		assertTrue(waitFor(1000, () -> rows().equals(List.of("<Stopped>"))));
		run("Start");
		assertEquals("0x4800ABC0: ABC0 4800 ABC4", firstRowAfter("0x4800ABC0:"));
	}

	@Test
	public void settingsOpensThePageWhichRestoresTheDefaults() {
		// Non-default values make the effect of Restore Defaults visible.
		store.setValue(PreferenceConstants.P_ADDR, "example.org");
		store.setValue(PreferenceConstants.P_SIZE, "mdb");
		List<String> labels = new ArrayList<>();
		// Queued before Settings opens the modal dialog, whose own event loop runs this code while
		// the dialog is open.
		Display.getCurrent().asyncExec(() -> {
			// A JFace window stores itself as its shell's data.
			PreferenceDialog dialog = (PreferenceDialog) Display.getCurrent().getActiveShell().getData();
			Control pageControl = ((IPreferencePage) dialog.getSelectedPage()).getControl();
			for (Control c : widgets(pageControl, new ArrayList<>())) {
				if (c instanceof Label l) labels.add(l.getText());
				if (c instanceof Group g) labels.add(g.getText());
			}
			// Restore Defaults is found by its text and OK by its button data, the id JFace
			// dialogs attach. Pressing them in this order stores the defaults.
			for (Object button : new Object[] { "Restore &Defaults", IDialogConstants.OK_ID }) {
				for (Control c : widgets(dialog.getShell(), new ArrayList<>())) {
					if (c instanceof Button b && (b.getText().equals(button) || button.equals(b.getData()))) {
						b.notifyListeners(SWT.Selection, null);
					}
				}
			}
		});
		// Returns only after the modal dialog has closed, so the assertions below see its result.
		run("Settings");
		assertEquals(List.of("General Settings", "Host &Address:", "Host &Port:", "Sampling &Interval (milliseconds):",
				"Memory &Start Address:", "Data &Length:", "Output Data Size:"), labels);
		assertEquals("localhost", store.getString(PreferenceConstants.P_ADDR));
		assertEquals(4444, store.getInt(PreferenceConstants.P_PORT));
		assertEquals(200, store.getInt(PreferenceConstants.P_MSEC));
		assertEquals("0x48000410", store.getString(PreferenceConstants.P_MEMADDR));
		assertEquals(4, store.getInt(PreferenceConstants.P_LENGTH));
		assertEquals("mdw", store.getString(PreferenceConstants.P_SIZE));

		var node = PlatformUI.getWorkbench().getPreferenceManager()
				.find("com.st.debug.ui.memory.view.preferences.LiveMemoryViewPreferencePage");
		assertEquals("Live Memory View", node.getLabelText());
	}

	@Test
	public void settersTakeEffectAtTheNextStartButTheListedTargetWins() {
		view.setHost("127.0.0.1");
		view.setPort(4444);
		view.setchunkSize("mdb");
		view.setchunksNum(16);
		view.setRefreshRate(60000);
		view.setTarget("other.armv7.axi");
		run("Start");
		// mdb with 16 items prints the bytes little-endian: 10 04 00 48 for the word 0x48000410,
		// and so on. The last four bytes are the counter.
		String row = firstRowAfter("0x48000410: 10 04 00 48 14 04 00 48 18 04 00 48 ");
		assertTrue(row, row.matches("0x48000410: 10 04 00 48 14 04 00 48 18 04 00 48( [0-9A-F]{2}){4}"));
		// The 60000 ms interval means no refresh happens within this second.
		assertFalse(waitFor(1000, () -> !rows().get(0).equals(row)));
	}

	@Test
	public void helpContextDescribesTheView() {
		// The help system stores a control's help context id under this data key.
		Object id = viewer().getControl().getData("org.eclipse.ui.help");
		assertEquals("com.st.debug.ui.memory.view.viewer", id);
		assertTrue(HelpSystem.getContext((String) id).getText().startsWith("Live Memory View: polls"));
	}
}
