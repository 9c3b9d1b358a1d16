/*
 * Runs the JIRA and TFS test classes inside a started workbench, queued from the advisor's
 * postStartup, then prints each failure and a summary after Application.run returns.
 */
package com.synezo.tests;

import com.synezo.evc.Application;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Opens the host stand-in's workbench, runs the tests in its UI thread, prints "N passed, N failed" and closes it. */
public class TestApplication implements IApplication {

	public Object start(IApplicationContext context) {
		// One-element array lets the lambda store the result, since captured locals must be
		// effectively final.
		final Result[] result = new Result[1];
		Application.run(new Application.Advisor() {
			@Override
			public void postStartup() {
				// asyncExec runs the tests later on the UI thread's event loop, after startup
				// finishes.
				Display.getCurrent().asyncExec(() -> {
					result[0] = JUnitCore.runClasses(JIRATest.class, TFSTest.class);
					PlatformUI.getWorkbench().close();
				});
			}
		});
		for (Failure failure : result[0].getFailures()) {
			System.out.println(failure.getTestHeader() + "\n" + failure.getTrace());
		}
		System.out.println(result[0].getRunCount() - result[0].getFailureCount() + " passed, " + result[0].getFailureCount() + " failed");
		// Exit code 1 signals any failure.
		return result[0].wasSuccessful() ? EXIT_OK : Integer.valueOf(1);
	}

	public void stop() {
	}
}
