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
    protected boolean useJIRAconfiguration;
    HashMap<String,String> queries_info;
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
            Bundle bundle = Platform.getBundle("com.synezo.evc");
            Class<?> titleDialogClass = bundle.loadClass("com.synezo.pcontrols.pdialog.PTitleAreaDialog");
            Class<?> dialogClass = bundle.loadClass("com.synezo.pcontrols.pdialog.PDialog");
            Class<?> pcompositeClass = bundle.loadClass("com.synezo.pcontrols.PComposite");
            Class<?> plabelClass = bundle.loadClass("com.synezo.pcontrols.plabel.PLabel");
            Class<?> ptextClass = bundle.loadClass("com.synezo.pcontrols.ptext.PText");
            Class<?> ppasswordClass = bundle.loadClass("com.synezo.pcontrols.ptext.PTextPassword");
            Class<?> pbuttonClass = bundle.loadClass("com.synezo.pcontrols.pbutton.PButton");

            Constructor<?> titleDialogCnstr = titleDialogClass.getConstructor(Shell.class, Integer.TYPE);
            Shell dialog = (Shell) titleDialogCnstr.newInstance(new Object[] {
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Integer.valueOf(64) });

            // RETRIEVE QUERIES FROM TFS
            List<String> listQueries = retrieveQueries();
            
            dialog.open();
            Display display = dialog.getDisplay();

            Composite dialogArea = (Composite) ((Composite) dialog.getChildren()[0]).getChildren()[2];

            Point initialSize = new Point(450, 300);

            Method getInitial = dialogClass.getDeclaredMethod("getInitialLocation", new Class[] { Point.class });
            getInitial.setAccessible(true);
            Point location = (Point) getInitial.invoke(dialog, new Object[] { initialSize });

            Rectangle bounds = new Rectangle(location.x, location.y, initialSize.x, initialSize.y);

            Method getConstrained = dialogClass.getDeclaredMethod("getConstrainedShellBounds", new Class[] { Rectangle.class });
            getConstrained.setAccessible(true);

            bounds = (Rectangle) getConstrained.invoke(dialog, new Object[] { bounds });
            dialog.setBounds(bounds);
            dialog.setSize(initialSize);
            dialog.setText("Configure Team Foundation Server");

            GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.marginWidth = 15;
            gridLayout.marginHeight = 15;
            gridLayout.verticalSpacing = 15;
            dialogArea.setLayout(gridLayout);

            Constructor<?> plabelCnstr = plabelClass.getConstructor(new Class[] { pcompositeClass });
            Constructor<?> ptextCnstr = ptextClass.getConstructor(new Class[] { pcompositeClass, Integer.TYPE });
            Constructor<?> ppasswordCnstr = ppasswordClass.getConstructor(new Class[] { pcompositeClass, Integer.TYPE });
            Constructor<?> pbuttonCnstr = pbuttonClass.getConstructor(new Class[] { pcompositeClass, Integer.TYPE });
            
            Control usernameLabel = (Control) plabelCnstr.newInstance(new Object[] { dialogArea });
            plabelClass.getMethod("setText", new Class[] { String.class }).invoke(usernameLabel, new Object[] { "Username" });
            usernameLabel.setLayoutData(new GridData(1, 16777216, false, false));

            Control usernameText = (Control) ptextCnstr.newInstance(new Object[] { dialogArea, Integer.valueOf(0) });
            usernameText.setLayoutData(new GridData(4, 1, true, false));

            Control passwordLabel = (Control) plabelCnstr.newInstance(new Object[] { dialogArea });
            plabelClass.getMethod("setText", new Class[] { String.class }).invoke(passwordLabel, new Object[] { "Password" });
            passwordLabel.setLayoutData(new GridData(1, 16777216, false, false));

            Control passwordText = (Control) ppasswordCnstr.newInstance(new Object[] { dialogArea, Integer.valueOf(0) });
            passwordText.setLayoutData(new GridData(4, 1, true, false));

            Control urlLabel = (Control) plabelCnstr.newInstance(new Object[] { dialogArea });
            plabelClass.getMethod("setText", new Class[] { String.class }).invoke(urlLabel, new Object[] { "URL" });
            urlLabel.setLayoutData(new GridData(1, 16777216, false, false));

            Control urlText = (Control) ptextCnstr.newInstance(new Object[] { dialogArea, Integer.valueOf(0) });
            urlText.setLayoutData(new GridData(4, 1, true, false));

            Control projectLabel = (Control) plabelCnstr.newInstance(new Object[] { dialogArea });
            plabelClass.getMethod("setText", new Class[] { String.class }).invoke(projectLabel, new Object[] { "Project Key" });
            projectLabel.setLayoutData(new GridData(1, 16777216, false, false));

            Control projectText = (Control) ptextCnstr.newInstance(new Object[] { dialogArea, Integer.valueOf(0) });
            projectText.setLayoutData(new GridData(4, 1, true, false));
            
            // DROP DOWN WITH QUERIES FROM TFS
            Control jqlLabel = (Control) plabelCnstr.newInstance(new Object[] { dialogArea });
            plabelClass.getMethod("setText", new Class[] { String.class }).invoke(jqlLabel, new Object[] { "Select a Query" });
            jqlLabel.setLayoutData(new GridData(1, 16777216, false, false));
            
            Combo jqlText = new Combo(dialogArea, 4);
            jqlText.setLayoutData(new GridData(4, 1, true, false));
            jqlText.add("None");
            jqlText.select(0);
            
            if(!username.isEmpty() && !password.isEmpty() && !url.isEmpty() && !projectKey.isEmpty()){
            	fillQueriesDropDown(jqlText,listQueries);
            }
            

            Control configureFieldsButton = (Control) pbuttonCnstr.newInstance(new Object[] { dialogArea, Integer.valueOf(32) });
            pbuttonClass.getMethod("setText", new Class[] { String.class }).invoke(configureFieldsButton,
                    new Object[] { "Use TFS requirements configuration" });
            pbuttonClass.getMethod("setSelection", new Class[] { Boolean.TYPE }).invoke(configureFieldsButton, new Object[] { Boolean.valueOf(true) });
            configureFieldsButton.setLayoutData(new GridData(1, 16777216, false, false));
            ((GridData) configureFieldsButton.getLayoutData()).horizontalSpan = 2;

            ptextClass.getMethod("setText", new Class[] { String.class }).invoke(usernameText, new Object[] { this.username });
            ppasswordClass.getMethod("setText", new Class[] { String.class }).invoke(passwordText, new Object[] { this.password });
            ptextClass.getMethod("setText", new Class[] { String.class }).invoke(urlText, new Object[] { this.url });
            ptextClass.getMethod("setText", new Class[] { String.class }).invoke(projectText, new Object[] { this.projectKey });

            dialog.addShellListener(new ShellListener() {
                public void shellIconified(ShellEvent e) {}

                public void shellDeiconified(ShellEvent e) {}

                public void shellDeactivated(ShellEvent e) {}

                public void shellClosed(ShellEvent event) {
                    try {
                        ConfigureTFSHandler.this.username = (String) ptextClass.getMethod("getText", new Class[0]).invoke(usernameText, new Object[0]);
                        ConfigureTFSHandler.this.password = (String) ppasswordClass.getMethod("getText", new Class[0]).invoke(passwordText, new Object[0]);
                        ConfigureTFSHandler.this.url = (String) ptextClass.getMethod("getText", new Class[0]).invoke(urlText, new Object[0]);
                        ConfigureTFSHandler.this.projectKey = (String) ptextClass.getMethod("getText", new Class[0]).invoke(projectText, new Object[0]);
                        ConfigureTFSHandler.this.useJIRAconfiguration = (Boolean) pbuttonClass.getMethod("getSelection", new Class[0]).invoke(configureFieldsButton, new Object[0]);
                        ConfigureTFSHandler.this.query_name = jqlText.getItem(jqlText.getSelectionIndex());
                        if(ConfigureTFSHandler.this.query_name.equals("None"))
                        	ConfigureTFSHandler.this.query_id = "";
                        else
                        	ConfigureTFSHandler.this.query_id = queries_info.get(ConfigureTFSHandler.this.query_name);
                    } catch (Exception e) {}
                }

                public void shellActivated(ShellEvent e) {}
            });
            dialogArea.layout();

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

            int returnCode = ((Integer) titleDialogClass.getMethod("getReturnCode", new Class[0]).invoke(dialog, new Object[0])).intValue();

            if (returnCode == 0) {
                store.setValue("usernamePreference", this.username);
                store.setValue("passwordPreference", this.password);
                store.setValue("urlPreference", this.url);
                store.setValue("projectkeyPreference", this.projectKey);
                store.setValue("queryidPreference", this.query_id);
                store.setValue("querynamePreference", this.query_name);
                if (this.useJIRAconfiguration) {
                    // hide all fields except name and description
                    List<String> visibleFields = new ArrayList<String>();
                    visibleFields.add("Name");
                    visibleFields.add("Description");
                    IPrototype prototype = API.getPrototypeLoader().loadPrototype();
                    if (prototype != null)
                        prototype.setApiRequirementsVisibility(visibleFields);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1";
    }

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
					JSONArray children = current.getJSONArray("children");
					for(int j = 0; j < children.length(); j++){
						String path = ((JSONObject)children.get(j)).getString("path");
						String id = ((JSONObject)children.get(j)).getString("id");
						queriesList.add(path);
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
