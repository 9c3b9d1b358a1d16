/*
 * Imports work items from the server into the prototype as requirements, on the progress dialog's
 * worker thread. getRequirementsFromTFS runs either the stored saved query with GET or a fixed
 * WIQL query for Active or New items with POST, then fetches each returned item on its own for its
 * title and description. run passes the list to the prototype on the UI thread and leaves a count
 * message in response for execute to show.
 */
package com.synezo.plugins.tfs.handlers;

import com.synezo.plugins.tfs.Activator;
import com.synezo.plugins.tfs.model.JimRequirement;
import com.synezo.prototyper.api.API;
import com.synezo.prototyper.api.IPrototype;
import com.synezo.prototyper.api.requirement.IRequirement;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONObject;

public class ImportFromTFSHandler extends AbstractTFSHandler {
    /**
     * Count reported in response; stays 0 when the prototype is missing or the fetch failed.
     */
    private int requirementsImported;

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        monitor.beginTask("Importing requirements from TFS...", 1);
        this.requirementsImported = 0;
        try {
            final List<IRequirement> requirements = getRequirementsFromTFS();
            final IPrototype prototype = API.getPrototypeLoader().loadPrototype();
            if (prototype != null && !this.connectionProblem) {
                // The prototype is updated on the UI thread because run is on a worker thread;
                // syncExec waits, so the count below is set after the update.
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        List<String> fieldsToUpdate = new ArrayList<String>();
                        fieldsToUpdate.add("Name");
                        fieldsToUpdate.add("Description");
                        prototype.updateApiRequirements(requirements, fieldsToUpdate);
                    }
                });
                this.requirementsImported = requirements.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.connectionProblem = true;
        }
        // Set even after a failure, but execute shows it only when connectionProblem is false.
        this.response = "Succesfully imported " + this.requirementsImported + " requirements";
        monitor.done();
    }

    private List<IRequirement> getRequirementsFromTFS() throws Exception {
        List<IRequirement> requirements = new ArrayList<IRequirement>();

        boolean allIssuesRetrieved = false;
        // -1 means no maxResults parameter is added; nothing changes it, and both branches below
        // end the loop, so the body runs once.
        int maxResults = -1;
        while (!allIssuesRetrieved) {
            String projectKey = Activator.getDefault().getPreferenceStore().getString("projectkeyPreference");
            String query_id = Activator.getDefault().getPreferenceStore().getString("queryidPreference");
            String target = projectKey+"/_apis/wit/wiql?api-version=1.0";
            String data = "{\"query\": \"Select [System.Id], [System.Title], [System.Description] From WorkItems Where [System.State] = 'Active' OR [System.State] = 'New' \"}";
            // A stored query id switches to running that saved query by id with GET, and the WIQL
            // text in data is then not sent.
            if(!query_id.isEmpty())
            	target = projectKey +"/_apis/wit/wiql/" + query_id + "?api-version=1.0";
            if (maxResults != -1)
                target = target + "&maxResults=" + maxResults;
            JSONObject jsonResponse;
            if(!query_id.isEmpty())
            	jsonResponse = connectToTFS(target, "GET", null);
            else
            	jsonResponse = connectToTFS(target, "POST", data);
            if (jsonResponse != null) {
            	JSONArray items = jsonResponse.getJSONArray("workItems");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    JimRequirement requirement = new JimRequirement();
                    String id = item.getString("id");
                	// One request per work item; a null result here makes the next line throw,
                	// which run catches and reports as a connection problem.
                	JSONObject json_req = connectToTFS("/_apis/wit/workitems?ids=" + id + "&api-version=1.0", "GET", null);
                	JSONObject fields = json_req.getJSONArray("value").getJSONObject(0).getJSONObject("fields");
                    requirement.setCode(id);
                    requirement.setFieldValue("Name", fields.getString("System.Title"));
                    // Description may be absent on a work item, while a missing title throws.
                    if (fields.has("System.Description"))
                        requirement.setFieldValue("Description", fields.getString("System.Description"));
                    requirement.setApiIntegrationTool("TFS");
                    String url = Activator.getDefault().getPreferenceStore().getString("urlPreference");
                    // Link to the item's page in the server web UI, built from the URL and project
                    // key preferences.
                    requirement.setApiIntegrationURL(url + projectKey + "/_workitems?id=" + id);
                    requirements.add(requirement);
                }
                allIssuesRetrieved = true;
            } else {
                this.connectionProblem = true;
                allIssuesRetrieved = true;
            }
        }
        return requirements;
    }
}
