/*
 * Shows a modal dialog for the server connection settings and saves them to the plugin preference
 * store when it closes with OK. The dialog and most of its controls come from another bundle and
 * are built and driven through reflection, while the query selector is a plain SWT Combo filled
 * from the server's saved queries using the settings already stored. The shell close listener
 * copies the control values into fields, and these are written to preferences only if the dialog's
 * return code is OK; with the checkbox selected, the prototype's visible requirement fields are
 * also limited to Name and Description.
 */
package com.synezo.plugins.tfs.handlers;

import com.synezo.plugins.tfs.Activator;
import com.synezo.prototyper.api.API;
import com.synezo.prototyper.api.IPrototype;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ExceptionHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;

public class ConfigureTFSHandler extends AbstractHandler {
    protected String username;
    protected String password;
    protected String url;
    protected String projectKey;
    /**
     * Read from the checkbox in the close listener; it only has a meaning after the dialog has
     * closed.
     */
    protected boolean useTFSConfiguration;
    /**
     * Maps each query path shown in the drop-down to its server id; recreated on every execute and
     * filled by retrieveQueries.
     */
    HashMap<String,String> queries_info;
    /**
     * Id of the chosen query, empty when None is chosen; saved back as queryidPreference.
     */
    private String query_id;
    private String query_name;

    public Object execute(ExecutionEvent event) throws ExecutionException {
        queries_info = new HashMap<String,String>();
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        this.username = store.getString("usernamePreference");
        this.password = store.getString("passwordPreference");
        this.url = store.getString("urlPreference");
        this.projectKey = store.getString("projectkeyPreference");
        this.query_id = store.getString("queryidPreference");
        this.query_name = store.getString("querynamePreference");

        try {
            // The dialog classes live in the com.synezo.evc bundle and are loaded through its
            // class loader; if the bundle is absent, getBundle returns null and the outer catch
            // logs the resulting exception.
            Bundle bundle = Platform.getBundle("com.synezo.evc");
            Class<?> titleDialogClass = bundle.loadClass("com.synezo.pcontrols.pdialog.PTitleAreaDialog");
            Class<?> dialogClass = bundle.loadClass("com.synezo.pcontrols.pdialog.PDialog");
            Class<?> pcompositeClass = bundle.loadClass("com.synezo.pcontrols.PComposite");
            Class<?> plabelClass = bundle.loadClass("com.synezo.pcontrols.plabel.PLabel");
            Class<?> ptextClass = bundle.loadClass("com.synezo.pcontrols.ptext.PText");
            Class<?> ppasswordClass = bundle.loadClass("com.synezo.pcontrols.ptext.PTextPassword");
            Class<?> pbuttonClass = bundle.loadClass("com.synezo.pcontrols.pbutton.PButton");

            Constructor<?> titleDialogCnstr = titleDialogClass.getConstructor(Shell.class, int.class);
            // The title-area dialog is handled as a Shell parented to the active workbench window,
            // with only the close style bit.
            Shell dialog = (Shell) titleDialogCnstr.newInstance(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.CLOSE);

            // RETRIEVE QUERIES FROM TFS
            List<String> listQueries = retrieveQueries();
            
            // Shell.open returns at once; the event loop further down is what keeps execute
            // waiting for the dialog.
            dialog.open();
            Display display = dialog.getDisplay();

            // The content area is the third child of the shell's first child, matching the widget
            // tree the dialog class builds.
            Composite dialogArea = (Composite) ((Composite) dialog.getChildren()[0]).getChildren()[2];

            Point initialSize = new Point(450, 300);

            // Both sizing helpers are non-public on the dialog class, hence setAccessible; they
            // give a start location for 450x300 and then adjust those bounds.
            Method getInitial = dialogClass.getDeclaredMethod("getInitialLocation", Point.class);
            getInitial.setAccessible(true);
            Point location = (Point) getInitial.invoke(dialog, initialSize);

            Rectangle bounds = new Rectangle(location.x, location.y, initialSize.x, initialSize.y);

            Method getConstrained = dialogClass.getDeclaredMethod("getConstrainedShellBounds", Rectangle.class);
            getConstrained.setAccessible(true);

            bounds = (Rectangle) getConstrained.invoke(dialog, bounds);
            dialog.setBounds(bounds);
            // Resets the size to 450x300 after setBounds, so only the position from the adjusted
            // bounds is kept.
            dialog.setSize(initialSize);
            dialog.setText("Configure Team Foundation Server");

            // Two columns: each label is followed by its input, and the checkbox spans both.
            GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.marginWidth = 15;
            gridLayout.marginHeight = 15;
            gridLayout.verticalSpacing = 15;
            dialogArea.setLayout(gridLayout);

            Constructor<?> plabelCnstr = plabelClass.getConstructor(pcompositeClass);
            Constructor<?> ptextCnstr = ptextClass.getConstructor(pcompositeClass, int.class);
            Constructor<?> ppasswordCnstr = ppasswordClass.getConstructor(pcompositeClass, int.class);
            Constructor<?> pbuttonCnstr = pbuttonClass.getConstructor(pcompositeClass, int.class);
            
            Control usernameLabel = (Control) plabelCnstr.newInstance(dialogArea);
            plabelClass.getMethod("setText", String.class).invoke(usernameLabel, "Username");
            usernameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

            Control usernameText = (Control) ptextCnstr.newInstance(dialogArea, SWT.NONE);
            usernameText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            Control passwordLabel = (Control) plabelCnstr.newInstance(dialogArea);
            plabelClass.getMethod("setText", String.class).invoke(passwordLabel, "Password");
            passwordLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

            Control passwordText = (Control) ppasswordCnstr.newInstance(dialogArea, SWT.NONE);
            passwordText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            Control urlLabel = (Control) plabelCnstr.newInstance(dialogArea);
            plabelClass.getMethod("setText", String.class).invoke(urlLabel, "URL");
            urlLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

            Control urlText = (Control) ptextCnstr.newInstance(dialogArea, SWT.NONE);
            urlText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

            Control projectLabel = (Control) plabelCnstr.newInstance(dialogArea);
            plabelClass.getMethod("setText", String.class).invoke(projectLabel, "Project Key");
            projectLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

            Control projectText = (Control) ptextCnstr.newInstance(dialogArea, SWT.NONE);
            projectText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            
            // DROP DOWN WITH QUERIES FROM TFS
            Control jqlLabel = (Control) plabelCnstr.newInstance(dialogArea);
            plabelClass.getMethod("setText", String.class).invoke(jqlLabel, "Select a Query");
            jqlLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
            
            // SWT.DROP_DOWN without READ_ONLY, so the combo text stays editable.
            Combo jqlText = new Combo(dialogArea, SWT.DROP_DOWN);
            jqlText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            // None is index 0 and selected by default; the close listener maps it to an empty
            // query id.
            jqlText.add("None");
            jqlText.select(0);
            
            // Filled only when all four stored settings are non-empty; otherwise the list holds
            // just None even if retrieveQueries found entries.
            if(!username.isEmpty() && !password.isEmpty() && !url.isEmpty() && !projectKey.isEmpty()){
            	fillQueriesDropDown(jqlText,listQueries);
            }
            

            Control configureFieldsButton = (Control) pbuttonCnstr.newInstance(dialogArea, SWT.CHECK);
            pbuttonClass.getMethod("setText", String.class).invoke(configureFieldsButton, "Use TFS requirements configuration");
            // Starts checked on every open; its earlier value is not kept in preferences.
            pbuttonClass.getMethod("setSelection", boolean.class).invoke(configureFieldsButton, true);
            configureFieldsButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
            ((GridData) configureFieldsButton.getLayoutData()).horizontalSpan = 2;

            // Filled with the values loaded from preferences at the start of execute.
            ptextClass.getMethod("setText", String.class).invoke(usernameText, this.username);
            ppasswordClass.getMethod("setText", String.class).invoke(passwordText, this.password);
            ptextClass.getMethod("setText", String.class).invoke(urlText, this.url);
            ptextClass.getMethod("setText", String.class).invoke(projectText, this.projectKey);

            dialog.addShellListener(new ShellListener() {
                public void shellIconified(ShellEvent e) {}

                public void shellDeiconified(ShellEvent e) {}

                public void shellDeactivated(ShellEvent e) {}

                // Runs while the widgets still exist, so this is where the control values are
                // copied into the fields read after the event loop.
                public void shellClosed(ShellEvent event) {
                    try {
                        ConfigureTFSHandler.this.username = (String) ptextClass.getMethod("getText").invoke(usernameText);
                        ConfigureTFSHandler.this.password = (String) ppasswordClass.getMethod("getText").invoke(passwordText);
                        ConfigureTFSHandler.this.url = (String) ptextClass.getMethod("getText").invoke(urlText);
                        ConfigureTFSHandler.this.projectKey = (String) ptextClass.getMethod("getText").invoke(projectText);
                        ConfigureTFSHandler.this.useTFSConfiguration = (Boolean) pbuttonClass.getMethod("getSelection").invoke(configureFieldsButton);
                        ConfigureTFSHandler.this.query_name = jqlText.getItem(jqlText.getSelectionIndex());
                        // None clears the query id; any other item is looked up by its path in
                        // queries_info.
                        if(ConfigureTFSHandler.this.query_name.equals("None"))
                        	ConfigureTFSHandler.this.query_id = "";
                        else
                        	ConfigureTFSHandler.this.query_id = queries_info.get(ConfigureTFSHandler.this.query_name);
                    } catch (Exception e) {}
                }

                public void shellActivated(ShellEvent e) {}
            });
            // Lays out the controls now, since all of them were added after the shell was opened.
            dialogArea.layout();

            // Local event loop that keeps execute waiting until the shell is disposed; exceptions
            // from dispatched events go to the workbench exception handler and the loop continues.
            while (dialog != null && !dialog.isDisposed()) {
                try {
                    if (!display.readAndDispatch())
                        display.sleep();
                } catch (Throwable e) {
                    ExceptionHandler.getInstance().handleException(e);
                }
            }
            if (!display.isDisposed())
                display.update();

            int returnCode = (Integer) titleDialogClass.getMethod("getReturnCode").invoke(dialog);

            // Only OK saves the values; any other return code discards what was entered.
            if (returnCode == Window.OK) {
                store.setValue("usernamePreference", this.username);
                store.setValue("passwordPreference", this.password);
                store.setValue("urlPreference", this.url);
                store.setValue("projectkeyPreference", this.projectKey);
                store.setValue("queryidPreference", this.query_id);
                store.setValue("querynamePreference", this.query_name);
                if (this.useTFSConfiguration) {
                    // hide all fields except name and description
                    List<String> visibleFields = new ArrayList<String>();
                    visibleFields.add("Name");
                    visibleFields.add("Description");
                    // With no loaded prototype the preferences are still saved and only the
                    // visibility change is skipped.
                    IPrototype prototype = API.getPrototypeLoader().loadPrototype();
                    if (prototype != null)
                        prototype.setApiRequirementsVisibility(visibleFields);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns "1" whether the dialog was confirmed, cancelled or failed with a logged
        // exception.
        return "1";
    }

	/**
	 * Lists the paths of the queries one level under each top-level query folder ($depth=1) and
	 * records each path's id in queries_info. If the request fails, connectToTFS returns null, the
	 * JSON access throws, and the outer catch returns the list built so far, which is empty.
	 */
	private List<String> retrieveQueries() {
		List<String> queriesList = new ArrayList<String>();
		try{
			String projectKey = Activator.getDefault().getPreferenceStore().getString("projectkeyPreference");
			String target = projectKey+"/_apis/wit/queries?$depth=1&api-version=1.0";
			JSONObject json_req = AbstractTFSHandler.connectToTFS(target, "GET", null);
			try{
				JSONArray queries = json_req.getJSONArray("value");
				for(int i = 0; i < queries.length(); i++){
					JSONObject current = queries.getJSONObject(i);
					// getJSONArray throws for a top-level entry without children, which ends the
					// scan and keeps only the paths gathered before it.
					JSONArray children = current.getJSONArray("children");
					for(int j = 0; j < children.length(); j++){
						String path = children.getJSONObject(j).getString("path");
						String id = children.getJSONObject(j).getString("id");
						queriesList.add(path);
						// A repeated path appears twice in the list but keeps only the last id
						// here.
						queries_info.put(path, id);
					}
				}
				return queriesList;
			}catch(JSONException e){
				e.printStackTrace();
			}
		}catch(Exception e){
		}
		return queriesList;
	}

	/**
	 * Appends each path after None and selects the one whose id equals the stored query id, so a
	 * saved choice is preselected; with no match, None stays selected.
	 */
	private void fillQueriesDropDown(Combo jqlText, List<String> queriesList) {
		try{
			for(String query : queriesList){
				jqlText.add(query);
				String id = queries_info.get(query);
				if(!query_id.isEmpty() && query_id.equals(id))
					jqlText.select(jqlText.getItems().length - 1);
			}
		}
		catch(Exception e){
		}
		
	}
}
