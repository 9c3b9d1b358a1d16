// Stand-in for the Synezo tool's control library: a dialog with a title area with OK and Cancel, over the dialog area.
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
		GridLayout layout = new GridLayout();
		layout.marginHeight = layout.verticalSpacing = 0;
		contents.setLayout(layout);
		// the title area: the title, OK and Cancel
		Composite titleArea = new Composite(contents, SWT.NONE);
		titleArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		titleArea.setLayout(new GridLayout(3, false));
		title = new Label(titleArea, SWT.NONE);
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		createButton(titleArea, "OK", Window.OK);
		createButton(titleArea, "Cancel", Window.CANCEL);
		new Label(contents, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new PComposite(contents, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	private void createButton(Composite titleArea, String text, final int returnCode) {
		Button button = new Button(titleArea, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, event -> {
			setReturnCode(returnCode);
			close();
		});
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		title.setText(text);
		title.getParent().layout();
	}
}
