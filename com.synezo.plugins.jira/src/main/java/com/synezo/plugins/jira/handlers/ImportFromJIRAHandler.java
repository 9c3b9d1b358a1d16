/*
 * Imports issues matching the stored query as requirements of the loaded prototype.
 * getRequirementsFromJIRA pages through the search endpoint and turns each issue's key, browse
 * link, summary and description into a requirement object. run then hands the list to the
 * prototype on the UI thread, updating only the Name and Description fields. The count imported
 * becomes the response text that the base handler shows on success.
 */
package com.synezo.plugins.jira.handlers;

import com.synezo.plugins.jira.Activator;
import com.synezo.plugins.jira.model.JimRequirement;
import com.synezo.prototyper.api.API;
import com.synezo.prototyper.api.IPrototype;
import com.synezo.prototyper.api.requirement.IRequirement;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportFromJIRAHandler extends AbstractJIRAHandler {

	/**
	 * Count used in the response; it stays 0 unless the prototype update is reached.
	 */
	private int requirementsImported;

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Importing requirements from JIRA...", 1);
		requirementsImported = 0;
		try {
			final List<IRequirement> requirements = getRequirementsFromJIRA();

			final IPrototype prototype = API.getPrototypeLoader().loadPrototype();
			// Nothing is applied if any page request failed, even when earlier pages were fetched.
			if (prototype != null && !connectionProblem) {
				// syncExec runs the update on the UI thread and waits for it, since run itself
				// executes on the progress dialog's worker thread.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						List<String> fieldsToUpdate = new ArrayList<String>();
						fieldsToUpdate.add("Name");
						fieldsToUpdate.add("Description");
						prototype.updateApiRequirements(requirements, fieldsToUpdate);
					}
				});
				requirementsImported = requirements.size();
			}

		} catch (Exception e) {
			exceptionText = "Import error";
			exceptionResult = e;
		}

		// Built on every path, but execute shows it only when no failure was recorded.
		response = "Succesfully imported " + requirementsImported + " requirements";
		monitor.done();
	}

	/**
	 * Requests pages until startAt plus maxResults reaches total, or until a request or its
	 * parsing fails. The first request omits maxResults so the server picks the page size, and
	 * later requests repeat the size it reported. Example: total 120 with maxResults 50 requests
	 * startAt 0, 50 and 100; at 100, 150 is not below 120, so the loop ends. On a failure it
	 * returns the issues collected so far.
	 */
	private List<IRequirement> getRequirementsFromJIRA() throws Exception {
		List<IRequirement> requirements = new ArrayList<IRequirement>();

		String jql = Activator.getDefault().getPreferenceStore().getString("importJQLPreference");
		// Encoded once, before the loop, and reused in every page's target.
		jql = encode(jql);

		boolean allIssuesRetrieved = false;
		int startAt = 0;
		int maxResults = -1;

		while (!allIssuesRetrieved) {
			String target = "/rest/api/2/search?jql="+jql;
			target += "&startAt=" + startAt;
			if (maxResults != -1) target += "&maxResults=" + maxResults;
			JSONObject jsonResponse = connectToJIRA(target, HTTPMethod.GET, null);
			if (jsonResponse != null) {
				try {
					//Get next expected issue
					int total = jsonResponse.getInt("total");
					maxResults = jsonResponse.getInt("maxResults");
					// startAt is taken from the server's reply rather than the value sent, so the
					// next offset follows the page actually returned.
					startAt = jsonResponse.getInt("startAt");
					if (startAt + maxResults < total) {
						startAt += maxResults;
					} else {
						allIssuesRetrieved = true;
					}

					//Create list of requirements
					JSONArray issues = jsonResponse.getJSONArray("issues");
					for (int i = 0; i < issues.length(); i++) {
						JSONObject issue = issues.getJSONObject(i);
						String jiraKey = issue.getString("key");
						// Each requirement links to the issue's browse page under the configured
						// base URL.
						String issueURL = Activator.getDefault().getPreferenceStore().getString("urlPreference")+"/browse/"+jiraKey;
						JimRequirement requirement = new JimRequirement();
						requirement.setCode(jiraKey);
						requirement.setApiIntegrationTool("JIRA");
						requirement.setApiIntegrationURL(issueURL);
						JSONObject fields = issue.getJSONObject("fields");
						Iterator<String> keys = fields.keys();
						while(keys.hasNext()) {
							String fieldKey = keys.next();
							// JSON null becomes an empty string, and other values use their JSON
							// text form; only summary and description are kept.
							String fieldValue = fields.isNull(fieldKey) ? "" : fields.get(fieldKey).toString();
							if (fieldKey.equals("summary")) {
								requirement.setFieldValue("Name", fieldValue);
							} else if (fieldKey.equals("description")) {
								//Drop the trailing "Visualized in: " section and the two characters before it
								if (fieldValue.contains("Visualized in: ")) {
									// Example: "abc\n\nVisualized in: x" has the marker at index
									// 5, so the cut is at 5 - 2 = 3 and "abc" remains; Math.max
									// keeps the end index at 0 or above when the marker is within
									// the first two characters.
									fieldValue = fieldValue.substring(0, Math.max(0, fieldValue.indexOf("Visualized in: ")-2));
								}
								requirement.setFieldValue("Description", fieldValue);
							}
						}
						requirements.add(requirement);
					}
				} catch(Exception e) {
					// A malformed page records its target with the error and stops paging, keeping
					// requirements from earlier pages.
					exceptionText = "Import connect to JIRA error. Target: "+target;
					exceptionResult = e;
					allIssuesRetrieved = true;
				}
			} else {
				// A failed or empty request ends paging, and run then skips the prototype update.
				connectionProblem = true;
				allIssuesRetrieved = true;
			}
		}

		return requirements;
	}
}
