// Stand-in for the Synezo tool's control library: a one-line text field.
package com.synezo.pcontrols.ptext;

import com.synezo.pcontrols.PComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

public class PText extends Text {

	public PText(PComposite parent, int style) {
		super(parent, style | SWT.SINGLE);
	}

	/**
	 * SWT's Text throws when subclassed outside SWT unless this check is overridden.
	 */
	@Override
	protected void checkSubclass() {
	}
}
