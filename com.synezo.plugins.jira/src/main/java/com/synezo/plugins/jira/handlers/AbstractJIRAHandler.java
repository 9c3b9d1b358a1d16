/*
 * Provides the shared base for command handlers that talk to the issue tracker's REST API over
 * HTTP with basic authentication. execute first checks that the connection preferences are set. It
 * then runs the subclass's run method on a worker thread inside a cancellable progress dialog, and
 * afterwards shows a warning or the response text depending on what run recorded. Subclasses
 * report their outcome through the fields response, connectionProblem, exceptionText and
 * exceptionResult. execute resets the last three before each run and reads all of them after it.
 * connectToJIRA and getFieldsFromJIRA are the helpers that run uses to fetch JSON.
 */
package com.synezo.plugins.jira.handlers;

import com.synezo.plugins.jira.Activator;

import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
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
import org.json.JSONObject;

public abstract class AbstractJIRAHandler extends AbstractHandler {

	/**
	 * connectToJIRA dispatches only these three verbs, each to the matching Jersey invocation
	 * call.
	 */
	public static enum HTTPMethod {GET, POST, PUT};

	/**
	 * Text shown in the Results dialog after a successful run; subclasses set it inside run.
	 */
	protected String response = "";
	/**
	 * Set when settings are missing, a request throws, or a request returns an empty body; execute
	 * then shows the connection warning instead of results.
	 */
	protected boolean connectionProblem;
	protected String exceptionText = "";
	/**
	 * A non-null value means a step failed with this exception; execute shows it together with
	 * exceptionText, and it is reported ahead of connectionProblem.
	 */
	protected Exception exceptionResult = null;

	/**
	 * Returns true only when username, password, URL and project key are all non-empty; the import
	 * query preference is not checked here.
	 */
	private boolean isJIRAConfigured() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		String username = store.getString("usernamePreference");
		String password = store.getString("passwordPreference");
		String url = store.getString("urlPreference");
		String projectKey = store.getString("projectkeyPreference");
		if (username == null || username.isEmpty() || password == null || password.isEmpty() || url == null || url.isEmpty() || 
				projectKey == null || projectKey.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Clears state left by a previous run, because the same handler instance keeps these
		// fields between executions.
		exceptionText = "";
		exceptionResult = null;
		connectionProblem = false;

		if(!isJIRAConfigured()) {
			connectionProblem = true;
		} else {
			try {
				RunnableThread op = new RunnableThread(this);
				// run(true, true, op) forks the work onto a non-UI thread and allows cancelling;
				// the call blocks until run returns, so the fields read below are final.
				new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(true, true, op);
				// The results message is shown only when run recorded neither kind of failure.
				if (!connectionProblem && exceptionResult == null) {
					MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Results", response);
				}
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// "0" means failure and "1" success; a run that sets both failure kinds shows only the
		// integration error.
		if (exceptionResult != null) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), "JIRA integration error", exceptionText+"\n\n"+exceptionResult.toString());
			return "0";
		} else if (connectionProblem) {
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), "JIRA connection problem", "Can't connect to your JIRA instance. Please verify the connection is " +
					"configured correctly.");
			return "0";
		} else {
			return "1";
		}
	}

	/**
	 * Sends one request to the configured base URL plus target and parses the body as a JSON
	 * object; data is sent only for POST and PUT. For example, base URL U and target
	 * "/rest/api/2/search?jql=x" request "U/rest/api/2/search?jql=x". It returns null and sets
	 * connectionProblem when the body is empty or any exception occurs, including a body that is
	 * not a JSON object.
	 */
	protected JSONObject connectToJIRA(String target, HTTPMethod method, String data) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		String username = store.getString("usernamePreference");
		String password = store.getString("passwordPreference");
		String url = store.getString("urlPreference");

		// The context class loader is switched to the system loader while the JAX-RS client is
		// built and used, and restored in finally so the calling thread is left unchanged.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

		Client client = ClientBuilder.newClient();
		// Every request carries basic authentication built from the stored username and password.
		HttpAuthenticationFeature feature = HttpAuthenticationFeature.basic(username, password);
		client.register(feature);

		try {
			WebTarget webTarget = client.target(url + target);
			Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON_TYPE);
			Response response = null;
			if (method == HTTPMethod.GET) {
				response = invocationBuilder.get();
			} else if (method == HTTPMethod.POST){
				response = invocationBuilder.post(Entity.entity(data, MediaType.APPLICATION_JSON_TYPE));
			} else if (method == HTTPMethod.PUT) {
				response = invocationBuilder.put(Entity.entity(data, MediaType.APPLICATION_JSON_TYPE));
			}
			// Only the body is examined; any non-empty body goes to the JSON parser whatever the
			// HTTP status.
			String responses = response.readEntity(String.class);
			if (responses.isEmpty()) {
				connectionProblem = true;
				return null;
			}

			JSONObject jsonResponse = new JSONObject(responses);

			return jsonResponse;
		} catch (Exception e) {
			e.printStackTrace();
			connectionProblem = true;
			return null;
		} finally {
			// Closing in finally releases the client on every path, including the early null
			// returns.
			if (client != null) client.close();
			Thread.currentThread().setContextClassLoader(cl);
		}
	}

	/**
	 * Maps each field key to its display name, reading only the first issue type of the first
	 * project in the createmeta reply for the stored project key. A failed request yields an empty
	 * map. A missing or malformed JSON part records "Custom fields error" with the exception and
	 * returns the fields added before the failure.
	 */
	protected Map<String, String> getFieldsFromJIRA() {
		Map<String, String> customFields = new HashMap<String, String>();

		String projectKey = Activator.getDefault().getPreferenceStore().getString("projectkeyPreference");
		// The expand parameter asks the server to include field definitions inside each issue
		// type, which the loop below reads.
		JSONObject jsonResponse = connectToJIRA("/rest/api/2/issue/createmeta?projectKeys=" + projectKey + "&expand=projects.issuetypes.fields", 
				HTTPMethod.GET, null);
		if (jsonResponse != null) {
			try {
				JSONObject project = jsonResponse.getJSONArray("projects").getJSONObject(0);
				JSONObject issue = project.getJSONArray("issuetypes").getJSONObject(0);
				JSONObject fields = issue.getJSONObject("fields");
				Iterator<String> keys = fields.keys();
				while(keys.hasNext()) {
					String keyValue = keys.next();
					JSONObject field = fields.getJSONObject(keyValue);
					String name = field.getString("name");
					String key = field.getString("key");
					customFields.put(key, name);
				}
			} catch (Exception e) {
				e.printStackTrace();
				exceptionText = "Custom fields error";
				exceptionResult = e;
			}
		}

		return customFields;
	}

	/**
	 * URL-encodes s as UTF-8 for a query string; for example, a space becomes "+".
	 */
	protected String encode(String s) throws Exception {
		return URLEncoder.encode(s, StandardCharsets.UTF_8.toString());
	}

	/**
	 * Runs on the progress dialog's worker thread; implementations set response and the failure
	 * fields that execute reads afterwards.
	 */
	public abstract void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;

	/**
	 * Adapter that lets the progress dialog call the handler's abstract run method.
	 */
	private class RunnableThread implements IRunnableWithProgress {
		private AbstractJIRAHandler handler;

		public RunnableThread(AbstractJIRAHandler handler) {
			this.handler = handler;
		}

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			handler.run(monitor);
		}
	}
}
