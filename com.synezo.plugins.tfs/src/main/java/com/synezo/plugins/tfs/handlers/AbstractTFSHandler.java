/*
 * Base for command handlers that call a Team Foundation Server REST API from the Eclipse UI.
 * execute checks the stored connection preferences, then runs the subclass's run(IProgressMonitor)
 * inside a modal progress dialog on a worker thread, and afterwards shows either the text left in
 * response or a connection warning. Subclasses and the helpers here report failure only through
 * the shared connectionProblem flag. connectToTFS builds a new authenticated Jersey client for
 * every call from the plugin preference store, and getFieldsFromTFS reads the project's work item
 * field names through that same request path.
 */
package com.synezo.plugins.tfs.handlers;

import com.synezo.plugins.tfs.Activator;

import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractTFSHandler extends AbstractHandler {
    /**
     * connectToTFS takes the verb as a plain String rather than this enum, and it also accepts
     * PATCH.
     */
    public enum HTTPMethod {GET, POST, PUT};
    /**
     * Text shown in the Results dialog after a successful run; subclasses set it from run on the
     * worker thread.
     */
    protected String response = "";
    /**
     * Set when preferences are missing or a request or parse fails; once true, execute shows the
     * warning instead of the results and returns "0".
     */
    protected boolean connectionProblem;

    /**
     * True only when username, password, URL and project key are all non-empty; the query
     * preferences are not checked here.
     */
    private boolean isTFSConfigured() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        String username = store.getString("usernamePreference");
        String password = store.getString("passwordPreference");
        String url = store.getString("urlPreference");
        String projectKey = store.getString("projectkeyPreference");
        if ((username == null || username.isEmpty()) || (password == null || password.isEmpty()) || (url == null || url.isEmpty())
                || (projectKey == null || projectKey.isEmpty()))
            return false;
        return true;
    }

    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Reset on every call so a failure from an earlier execution of the same handler instance
        // does not carry over.
        this.connectionProblem = false;
        if (!isTFSConfigured()) {
            this.connectionProblem = true;
        } else {
            try {
                RunnableThread op = new RunnableThread(this);
                ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
                // fork=true runs the operation off the UI thread and cancelable=true enables
                // Cancel; run blocks until the operation ends, so the flag and response read below
                // are final.
                dialog.run(true, true, op);
                if (!this.connectionProblem) {
                    MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Results", this.response);
                }
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (this.connectionProblem) {
            MessageDialog.openWarning(Display.getDefault().getActiveShell(), "TFS connection problem",
                    "Can't connect to your Team Foundation Server instance. Please verify the connection is configured correctly.");
            // Returns "0" for a missing configuration or a reported failure and "1" otherwise,
            // including when the dialog threw and the exception was only logged.
            return "0";
        }
        return "1";
    }

    /**
     * Sends one request to the URL preference with target appended, so target must carry the path
     * and query string. GET ignores data; POST and PUT send it as application/json and PATCH as
     * application/json-patch+json. Returns the parsed body, or null for an empty body or any
     * exception, which is logged.
     */
    public static JSONObject connectToTFS(String target, String method, String data) {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        
        String username = store.getString("usernamePreference");
        String password = store.getString("passwordPreference");
        String url = store.getString("urlPreference");
        
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // ClientBuilder finds its JAX-RS implementation through the thread's context class loader,
        // so the system loader is swapped in while the client is built; the original is restored
        // in the finally block.
        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
        
        Client client = ClientBuilder.newClient();
        // Jersey property that lets HttpURLConnection send PATCH, which it otherwise rejects as an
        // unknown method.
        client.property("jersey.config.client.httpUrlConnection.setMethodWorkaround", true);
        HttpAuthenticationFeature feature = HttpAuthenticationFeature.basic(username, password);
        client.register(feature);

        try {
            WebTarget webTarget = client.target(url + target);
            Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
            Response response = null;

            if (method.equals("GET"))
                response = invocationBuilder.get();
            else if (method.equals("POST"))
                response = invocationBuilder.post(Entity.entity(data, MediaType.APPLICATION_JSON_TYPE));
            else if (method.equals("PUT"))
                response = invocationBuilder.put(Entity.entity(data, MediaType.APPLICATION_JSON_TYPE));
            else if (method.equals("PATCH")) {
                response = invocationBuilder.method("PATCH", Entity.entity(data, "application/json-patch+json"));
            }
            String responses = response.readEntity(String.class);
            if (responses.isEmpty())
                return null;
            return new JSONObject(responses);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (client != null)
                client.close();
            // Restored on every path, including the early returns, so the calling thread keeps its
            // own class loader.
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    /**
     * Returns a map from each field's referenceName to its display name for the first work item
     * type the project lists; a repeated reference name keeps the last name. On a null response or
     * a JSON error it sets connectionProblem and returns whatever was collected, possibly empty.
     */
    protected Map<String, String> getFieldsFromTFS() {
        Map<String, String> customFields = new HashMap<String, String>();
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        String projectKey = store.getString("projectkeyPreference");
        JSONObject jsonResponse = connectToTFS(projectKey + "/_apis/wit/workitemtypes?api-version=1.0", "GET", null);
        if (jsonResponse != null) {
            try {
                // Only index 0 of value is read, so fields defined only on other work item types
                // are not included.
                JSONObject type = jsonResponse.getJSONArray("value").getJSONObject(0);
                JSONArray fields = type.getJSONArray("fieldInstances");
                for (int i = 0; i < fields.length(); i++) {
                    JSONObject field = fields.getJSONObject(i);
                    String name = field.getString("name");
                    String key = field.getString("referenceName");
                    customFields.put(key, name);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.connectionProblem = true;
            }
        } else {
            this.connectionProblem = true;
        }
        return customFields;
    }

    /**
     * Runs on the progress dialog's worker thread, so UI work must go through the display thread;
     * it sets response and connectionProblem for execute to read.
     */
    public abstract void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;

    /**
     * Adapter that lets the progress dialog call the handler's own run with its monitor.
     */
    private class RunnableThread implements IRunnableWithProgress {
        private AbstractTFSHandler handler;

        public RunnableThread(AbstractTFSHandler handler) {
            this.handler = handler;
        }

        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            this.handler.run(monitor);
        }
    }
    
    /**
     * Form-style URL encoding in UTF-8, so a space becomes '+' rather than %20.
     */
    protected String encode(String s) throws Exception {
        return URLEncoder.encode(s, StandardCharsets.UTF_8.toString());
    }
}
