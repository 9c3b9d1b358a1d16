// Stand-in for the Synezo tool's control library: a modal dialog shell with a return code.
package com.synezo.pcontrols.pdialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class PDialog extends Shell {

	private int returnCode = Window.CANCEL;

	public PDialog(Shell parent, int style) {
		super(parent, style | SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	protected Point getInitialLocation(Point initialSize) {
		Rectangle parent = getParent() == null ? getDisplay().getClientArea() : getParent().getBounds();
		return new Point(parent.x + (parent.width - initialSize.x) / 2, parent.y + (parent.height - initialSize.y) / 2);
	}

	protected Rectangle getConstrainedShellBounds(Rectangle bounds) {
		Rectangle area = getDisplay().getClientArea();
		int width = Math.min(bounds.width, area.width);
		int height = Math.min(bounds.height, area.height);
		return new Rectangle(Math.max(area.x, Math.min(bounds.x, area.x + area.width - width)),
				Math.max(area.y, Math.min(bounds.y, area.y + area.height - height)), width, height);
	}

	public int getReturnCode() {
		return returnCode;
	}

	protected void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	/**
	 * SWT's Shell throws when subclassed outside SWT unless this check is overridden.
	 */
	@Override
	protected void checkSubclass() {
	}
}
