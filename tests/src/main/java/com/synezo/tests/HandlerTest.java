/*
 * Base for the plug-in command tests: once per class it starts the JSON-backed REST server on a
 * free loopback port. A test sets a plug-in's instance preferences, then runs a command through
 * the workbench's handler service while a repeating UI timer answers the Configure dialog and
 * notes and closes message dialogs. Results are checked in the preferences, the noted dialog lines
 * and the shared prototype.
 */
package com.synezo.tests;

import com.synezo.evc.Prototype;
import com.synezo.pcontrols.pdialog.PDialog;
import com.synezo.prototyper.api.API;
import com.synezo.stubs.RestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jetty.server.Server;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Runs the plug-ins' commands as their menu entries do, against the REST server stand-in started on a free loopback port. */
public abstract class HandlerTest {

	/**
	 * maxResults 2 caps every search page at two issues, so the three DEMO issues take two pages;
	 * OTHER-1 and work item 4 lie in other projects so that filtering shows. The doubled backslash
	 * before n leaves a JSON newline escape in DEMO-1's description.
	 */
	private static final String DATA = """
		{"user": "admin", "password": "secret", "maxResults": 2,
		 "issues": [
		  {"key": "DEMO-1", "fields": {"project": {"key": "DEMO"}, "status": {"name": "To Do"}, "summary": "Log in",
		   "description": "Users log in.\\n\\nVisualized in: Login screen"}},
		  {"key": "DEMO-2", "fields": {"project": {"key": "DEMO"}, "status": {"name": "Done"}, "summary": "Log out", "description": null}},
		  {"key": "DEMO-3", "fields": {"project": {"key": "DEMO"}, "status": {"name": "To Do"}, "summary": "Reset password", "description": ""}},
		  {"key": "OTHER-1", "fields": {"project": {"key": "OTHER"}, "status": {"name": "To Do"}, "summary": "Elsewhere", "description": ""}}],
		 "issuetypes": {
		  "DEMO": [{"name": "Story", "fields": {"summary": {"name": "Summary", "key": "summary"}, "customfield_1": {"name": "Story Points", "key": "customfield_1"}}},
		   {"name": "Bug", "fields": {"environment": {"name": "Environment", "key": "environment"}}}]},
		 "workitemtypes": {"Fabrikam": [{"name": "Task", "fieldInstances": [{"name": "Priority", "referenceName": "Microsoft.VSTS.Common.Priority"}]},
		  {"name": "Bug", "fieldInstances": [{"name": "Severity", "referenceName": "Microsoft.VSTS.Common.Severity"}]}]},
		 "workItems": [
		  {"id": 1, "fields": {"System.TeamProject": "Fabrikam", "System.State": "Active", "System.Title": "Search", "System.Description": "Find items"}},
		  {"id": 2, "fields": {"System.TeamProject": "Fabrikam", "System.State": "New", "System.Title": "Sort"}},
		  {"id": 3, "fields": {"System.TeamProject": "Fabrikam", "System.State": "Closed", "System.Title": "Filter"}},
		  {"id": 4, "fields": {"System.TeamProject": "Other", "System.State": "Active", "System.Title": "Elsewhere"}}],
		 "queries": {"Fabrikam": [{"name": "Shared Queries", "path": "Shared Queries", "children": [
		  {"id": "q-active", "name": "Active", "path": "Shared Queries/Active", "wiql": "Select [System.Id] From WorkItems Where [System.State] = 'Active'"},
		  {"id": "q-closed", "name": "Closed", "path": "Shared Queries/Closed", "wiql": "Select [System.Id] From WorkItems Where [System.State] = 'Closed'"}]}]}}
		""";

	private static Server server;
	protected static String url;
	/**
	 * The single prototype that the API loader hands out, shared by all tests and kept between
	 * them; the cast holds because that loader builds a Prototype.
	 */
	protected static final Prototype prototype = (Prototype) API.getPrototypeLoader().loadPrototype();

	/** "title: text" of each message dialog that the command opened */
	protected final List<String> dialogs = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = RestServer.start(new JSONObject(DATA), 0);
		url = "http://127.0.0.1:" + server.getURI().getPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** Replaces the plug-in's preferences with these keys and values. */
	protected static void configure(String plugin, String... keysAndValues) throws Exception {
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode(plugin);
		// Clearing first means configure(plugin) with no pairs removes every setting;
		// keysAndValues must come in key, value pairs, since an odd count reads past the end.
		node.clear();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			node.put(keysAndValues[i], keysAndValues[i + 1]);
		}
	}

	protected static String preference(String plugin, String key) {
		return InstanceScope.INSTANCE.getNode(plugin).get(key, "");
	}

	/** Executes the command; its Configure dialog is handed to the answer, its message dialogs are noted and closed. */
	protected Object execute(String commandId, Consumer<Shell> answer) throws Exception {
		Display display = Display.getCurrent();
		boolean[] done = {false};
		// Commands block in modal dialogs with their own event loops, so dialogs are handled from
		// a timer every 100 ms; this needs the UI thread, as Display.getCurrent is null elsewhere.
		display.timerExec(100, new Runnable() {
			public void run() {
				// Set in the finally block once the command returns, so the chain stops at its
				// next tick.
				if (done[0]) return;
				for (Shell shell : display.getShells()) {
					// A JFace window stores itself as its shell's data, which marks message
					// dialogs; each is noted as title, colon and label texts, then closed so the
					// command goes on.
					if (shell.getData() instanceof MessageDialog) {
						dialogs.add(shell.getText() + ": " + text(shell));
						shell.close();
					} else if (shell instanceof PDialog && shell.isVisible()) {
						answer.accept(shell);
					}
				}
				display.timerExec(100, this);
			}
		});
		try {
			return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
		} finally {
			done[0] = true;
		}
	}

	/** An answer to a Configure dialog: types the values into its text fields, in order, and presses the button. */
	protected static Consumer<Shell> fill(String button, String... values) {
		return shell -> {
			int i = 0;
			for (Control control : dialogArea(shell).getChildren()) {
				// Only Text controls directly in the dialog area take values, in child order; more
				// fields than values throws ArrayIndexOutOfBoundsException.
				if (control instanceof Text) ((Text) control).setText(values[i++]);
			}
			press(shell, button);
		};
	}

	protected static Composite dialogArea(Shell shell) {
		// Follows PTitleAreaDialog's build order: the shell's first child is its contents, whose
		// children are the title area, the separator and the dialog area.
		return (Composite) ((Composite) shell.getChildren()[0]).getChildren()[2];
	}

	/**
	 * Depth-first search for the first Button with exactly this text; an empty Selection event
	 * suffices because those buttons' listeners only set the return code and close.
	 */
	private static boolean press(Composite composite, String text) {
		for (Control control : composite.getChildren()) {
			if (control instanceof Button && ((Button) control).getText().equals(text)) {
				control.notifyListeners(SWT.Selection, new Event());
				return true;
			} else if (control instanceof Composite && press((Composite) control, text)) {
				return true;
			}
		}
		return false;
	}

	private static String text(Composite composite) {
		String text = "";
		for (Control control : composite.getChildren()) {
			if (control instanceof Label) text += ((Label) control).getText();
			else if (control instanceof Composite) text += text((Composite) control);
		}
		return text;
	}
}
