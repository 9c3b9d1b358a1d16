/*
 * Shows a settings dialog for username, password, URL, project key and import query, and saves the
 * edited values to the plugin preference store when the dialog closes with OK. The dialog and its
 * controls come from classes in another bundle. They are loaded and driven entirely through
 * reflection, so constructors and methods such as setText, getText, getSelection and getReturnCode
 * are looked up by name at runtime. The handler pumps the SWT event loop itself until the shell is
 * disposed. A shell listener copies the control values into the instance fields as the shell
 * closes, and those fields are what get stored. With the checkbox ticked, OK also sets Name and
 * Description as the prototype's visible requirement fields.
 */
package com.synezo.plugins.jira.handlers;

import com.synezo.plugins.jira.Activator;
import com.synezo.prototyper.api.API;
import com.synezo.prototyper.api.IPrototype;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ExceptionHandler;
import org.osgi.framework.Bundle;

public class ConfigureJIRAHandler extends AbstractHandler {

	/**
	 * Working copy of a setting: loaded from the store in execute, overwritten from the controls
	 * when the shell closes, and written back on OK.
	 */
	protected String username;
	protected String password;
	protected String url;
	protected String projectKey;
	protected String jql;
	/**
	 * Checkbox state captured on close; when true, OK also passes Name and Description to the
	 * prototype as visible requirement fields.
	 */
	protected boolean useJIRAconfiguration;

	public Object execute(ExecutionEvent event) throws ExecutionException {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		username = store.getString("usernamePreference");
		password = store.getString("passwordPreference");
		url = store.getString("urlPreference");
		projectKey = store.getString("projectkeyPreference");
		jql = store.getString("importJQLPreference");
		
		Bundle bundle;
		Class<?> titleDialogClass;
		Class<?> dialogClass;
		Class<?> pcompositeClass;
		Class<?> plabelClass;
		Class<?> ptextClass;
		Class<?> ppasswordClass;
		Class<?> pbuttonClass;
		
		Constructor<?> titleDialogCnstr;
		Constructor<?> plabelCnstr;
		Constructor<?> ptextCnstr;
		Constructor<?> ppasswordCnstr;
		Constructor<?> pbuttonCnstr;
		
		try {
			// Every dialog and control class is resolved by name from another bundle; if the
			// bundle or any class is missing, the catch at the end takes over and nothing is shown
			// or saved.
			bundle = Platform.getBundle("com.synezo.evc");
			titleDialogClass = bundle.loadClass("com.synezo.pcontrols.pdialog.PTitleAreaDialog");
			dialogClass = bundle.loadClass("com.synezo.pcontrols.pdialog.PDialog");
			pcompositeClass = bundle.loadClass("com.synezo.pcontrols.PComposite");
			plabelClass = bundle.loadClass("com.synezo.pcontrols.plabel.PLabel");
			ptextClass = bundle.loadClass("com.synezo.pcontrols.ptext.PText");
			ppasswordClass = bundle.loadClass("com.synezo.pcontrols.ptext.PTextPassword");
			pbuttonClass = bundle.loadClass("com.synezo.pcontrols.pbutton.PButton");
			
			titleDialogCnstr = titleDialogClass.getConstructor(Shell.class, int.class);
			
			// Created with the active workbench window as parent and only a close trim, and opened
			// before its contents are built.
			final Shell dialog = (Shell)titleDialogCnstr.newInstance(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.CLOSE);
			dialog.open();
			final Display display = dialog.getDisplay();
			// The content area is found by position, as the third child of the shell's first
			// child, so this depends on the widget tree the dialog class builds.
			final Composite dialogArea = (Composite)((Composite)dialog.getChildren()[0]).getChildren()[2];
			// Fixed 450 by 330 size, used both to work out the starting position and as the final
			// size.
			final Point initialSize = new Point(450, 330);

			// getDeclaredMethod finds only methods declared directly on PDialog, not inherited
			// ones; setAccessible allows calling it even if it is not public.
			Method getInitial = dialogClass.getDeclaredMethod("getInitialLocation", Point.class);
			getInitial.setAccessible(true);
			Point location = (Point)getInitial.invoke(dialog, initialSize);
			Rectangle bounds = new Rectangle(location.x, location.y, initialSize.x, initialSize.y);

			Method getConstrained = dialogClass.getDeclaredMethod("getConstrainedShellBounds", Rectangle.class);
			getConstrained.setAccessible(true);
			// The proposed bounds are fitted to the display by the dialog's own helper before
			// being applied.
			bounds = (Rectangle)getConstrained.invoke(dialog, bounds);

			dialog.setBounds(bounds);
			// Re-applies the fixed size after setBounds, so if the constrained bounds had shrunk
			// the shell, it returns to 450 by 330 at the constrained location.
			dialog.setSize(initialSize);
			dialog.setText("Configure JIRA");

			// Two columns of unequal width: each row holds a label followed by its input.
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.marginWidth = 15;
			gridLayout.marginHeight = 15;
			gridLayout.verticalSpacing = 15;
			dialogArea.setLayout(gridLayout);

			// Constructors are looked up once and reused; labels take only a parent, while text
			// fields and the button also take an SWT style.
			plabelCnstr = plabelClass.getConstructor(pcompositeClass);
			ptextCnstr = ptextClass.getConstructor(pcompositeClass, int.class);
			ppasswordCnstr = ppasswordClass.getConstructor(pcompositeClass, int.class);
			pbuttonCnstr = pbuttonClass.getConstructor(pcompositeClass, int.class);
			
			final Control usernameLabel = (Control)plabelCnstr.newInstance(dialogArea);
			plabelClass.getMethod("setText", String.class).invoke(usernameLabel, "Username");
			usernameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			// Inputs grab extra horizontal space, so they widen with the dialog while labels keep
			// their natural width.
			final Control usernameText = (Control)ptextCnstr.newInstance(dialogArea, SWT.NONE);
			usernameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			
			final Control passwordLabel = (Control)plabelCnstr.newInstance(dialogArea);
			plabelClass.getMethod("setText", String.class).invoke(passwordLabel, "Password");
			passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			final Control passwordText = (Control)ppasswordCnstr.newInstance(dialogArea, SWT.NONE);
			passwordText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			
			final Control urlLabel = (Control)plabelCnstr.newInstance(dialogArea);
			plabelClass.getMethod("setText", String.class).invoke(urlLabel, "URL");
			urlLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			final Control urlText = (Control)ptextCnstr.newInstance(dialogArea, SWT.NONE);
			urlText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

			final Control projectLabel = (Control)plabelCnstr.newInstance(dialogArea);
			plabelClass.getMethod("setText", String.class).invoke(projectLabel, "Project Key");
			projectLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			final Control projectText = (Control)ptextCnstr.newInstance(dialogArea, SWT.NONE);
			projectText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			
			final Control jqlLabel = (Control)plabelCnstr.newInstance(dialogArea);
			plabelClass.getMethod("setText", String.class).invoke(jqlLabel, "Import JQL");
			jqlLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			final Control jqlText = (Control)ptextCnstr.newInstance(dialogArea, SWT.NONE);
			jqlText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			
			// The checkbox starts ticked and spans both columns, so it sits alone on the last row.
			final Control configureFieldsButton = (Control)pbuttonCnstr.newInstance(dialogArea, SWT.CHECK);
			pbuttonClass.getMethod("setText", String.class).invoke(configureFieldsButton, "Use JIRA requirements configuration");
			pbuttonClass.getMethod("setSelection", boolean.class).invoke(configureFieldsButton, true);
			configureFieldsButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			((GridData)configureFieldsButton.getLayoutData()).horizontalSpan = 2;
			
			// Inputs are filled from the values read at the start; an unset preference comes back
			// from the store as empty text.
			ptextClass.getMethod("setText", String.class).invoke(usernameText, username);
			ppasswordClass.getMethod("setText", String.class).invoke(passwordText, password);
			ptextClass.getMethod("setText", String.class).invoke(urlText, url);
			ptextClass.getMethod("setText", String.class).invoke(projectText, projectKey);
			ptextClass.getMethod("setText", String.class).invoke(jqlText, jql);

			// Only shellClosed does any work, copying each control's value into the fields while
			// the widgets still exist and can still be read.
			dialog.addShellListener(new ShellListener() {			
				@Override
				public void shellIconified(ShellEvent e) {}

				@Override
				public void shellDeiconified(ShellEvent e) {}

				@Override
				public void shellDeactivated(ShellEvent e) {}

				@Override
				public void shellClosed(ShellEvent event) {	
					try {
					// If a reflective call throws, the exception is swallowed; fields read before
					// it hold the new values and the rest keep the stored ones.
					username = (String)ptextClass.getMethod("getText").invoke(usernameText);
					password = (String)ppasswordClass.getMethod("getText").invoke(passwordText);
					url = (String)ptextClass.getMethod("getText").invoke(urlText);
					projectKey = (String)ptextClass.getMethod("getText").invoke(projectText);
					jql = (String)ptextClass.getMethod("getText").invoke(jqlText);
					useJIRAconfiguration = (Boolean)pbuttonClass.getMethod("getSelection").invoke(configureFieldsButton);
					} catch(Exception ex) {
						
					}
				}

				@Override
				public void shellActivated(ShellEvent e) {}
			});

			// Lays out the controls added after the dialog was opened.
			dialogArea.layout();
			// Local event loop that holds execute here until the shell is disposed, dispatching UI
			// events meanwhile; anything thrown during dispatch goes to the workbench exception
			// handler instead of ending the loop.
			while (dialog != null && !dialog.isDisposed()) {
				try {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				} catch (Throwable e) {
					ExceptionHandler.getInstance().handleException(e);
				}
			}
			if (!display.isDisposed()) {
				display.update();
			}

			// Only Window.OK saves, so closing the dialog any other way discards the edits already
			// copied into the fields.
			int returnCode = (Integer)titleDialogClass.getMethod("getReturnCode").invoke(dialog);
			if (returnCode == Window.OK) {
				store.setValue("usernamePreference", username);
				store.setValue("passwordPreference", password);
				store.setValue("urlPreference", url);
				store.setValue("projectkeyPreference", projectKey);
				store.setValue("importJQLPreference", jql);

				// Visibility changes only on OK with the checkbox ticked, and only when a
				// prototype is loaded.
				if (useJIRAconfiguration) {
					List<String> visibleFields = new ArrayList<String>();
					visibleFields.add("Name");
					visibleFields.add("Description");
					IPrototype prototype = API.getPrototypeLoader().loadPrototype();
					if (prototype != null) prototype.setApiRequirementsVisibility(visibleFields);
				}
			}
		} catch (Exception e) {	
			e.printStackTrace();
		}

		// "1" is returned even when setup threw and nothing was saved.
		return "1";
	}
}
