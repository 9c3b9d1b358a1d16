/*
 * Fetches the project's work item field names from the server and marks each one as a visible
 * custom requirement field in the loaded prototype, on the progress dialog's worker thread.
 */
package com.synezo.plugins.tfs.handlers;

import com.synezo.prototyper.api.API;
import com.synezo.prototyper.api.IPrototype;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class ApplyTFSCustomFieldsHandler extends AbstractTFSHandler {
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        monitor.beginTask("Retrieving fields from JIRA...", 1);
        Map<String, String> tfsCustomFields = getFieldsFromTFS();
        Map<String, Boolean> customFieldsVisibility = new HashMap<String, Boolean>();
        // Keys are display names, so reference names sharing one name collapse into a single
        // entry.
        for (String fieldName : tfsCustomFields.values()) {
            customFieldsVisibility.put(fieldName, true);
        }
        try {
            IPrototype prototype = API.getPrototypeLoader().loadPrototype();
            // Skipped after a failed fetch, so an empty or partial field set never replaces the
            // prototype's current one.
            if (!this.connectionProblem)
                prototype.setApiRequirementCustomFields(customFieldsVisibility);
        } catch (Exception e) {
            e.printStackTrace();
        }
        monitor.done();
    }
}
