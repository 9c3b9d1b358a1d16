// Stand-in for the Synezo prototyping tool: opens the workbench window whose menu bar holds the plug-ins' menus.
package com.synezo.evc;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;

public class Application implements IApplication {

	public Object start(IApplicationContext context) {
		return run(new Advisor()) == PlatformUI.RETURN_OK ? EXIT_OK : Integer.valueOf(1);
	}

	public static int run(WorkbenchAdvisor advisor) {
		return PlatformUI.createAndRunWorkbench(PlatformUI.createDisplay(), advisor);
	}

	public void stop() {
	}

	public static class Advisor extends WorkbenchAdvisor {

		@Override
		public String getInitialWindowPerspectiveId() {
			return "com.synezo.evc.perspective";
		}
	}
}
