// Stand-in for the Synezo tool's control library: a text field that hides what is typed.
package com.synezo.pcontrols.ptext;

import com.synezo.pcontrols.PComposite;

import org.eclipse.swt.SWT;

public class PTextPassword extends PText {

	public PTextPassword(PComposite parent, int style) {
		super(parent, style | SWT.PASSWORD);
	}
}
