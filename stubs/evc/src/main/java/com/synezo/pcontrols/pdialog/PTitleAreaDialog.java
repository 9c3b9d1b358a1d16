// Stand-in for the Synezo tool's control library: a dialog with a title area, the dialog area and OK and Cancel.
package com.synezo.pcontrols.pdialog;

import com.synezo.pcontrols.PComposite;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PTitleAreaDialog extends PDialog {

	private final Label title;

	public PTitleAreaDialog(Shell parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		Composite contents = new Composite(this, SWT.NONE);
		contents.setLayout(new GridLayout());
		title = new Label(contents, SWT.NONE);
		new Label(contents, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new PComposite(contents, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Composite buttonBar = new Composite(contents, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		buttonBar.setLayout(new GridLayout(2, true));
		createButton(buttonBar, "OK", Window.OK);
		createButton(buttonBar, "Cancel", Window.CANCEL);
	}

	private void createButton(Composite buttonBar, String text, final int returnCode) {
		Button button = new Button(buttonBar, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, event -> {
			setReturnCode(returnCode);
			close();
		});
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		title.setText(text);
	}
}
