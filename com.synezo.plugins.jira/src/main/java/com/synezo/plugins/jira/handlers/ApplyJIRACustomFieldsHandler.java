/*
 * Fetches the project's field names from the tracker and marks every one visible in the loaded
 * prototype's requirement custom fields. It runs as the base handler's progress-dialog work.
 */
package com.synezo.plugins.jira.handlers;

import com.synezo.prototyper.api.API;
import com.synezo.prototyper.api.IPrototype;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class ApplyJIRACustomFieldsHandler extends AbstractJIRAHandler {

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.beginTask("Retrieving fields from JIRA...", 1);
		Map<String, String> jiraCustomFields = getFieldsFromJIRA();

		Map<String, Boolean> customFieldsVisibility = new HashMap<String, Boolean>();
		// Only display names (the map values) are kept, each set to true; duplicate names collapse
		// into one entry.
		for(String fieldName : jiraCustomFields.values()) {
			customFieldsVisibility.put(fieldName, true);
		}

		IPrototype prototype;
		try {
			prototype = API.getPrototypeLoader().loadPrototype();
			// The prototype is changed only when the fetch recorded no connection problem and no
			// exception, so a failed fetch leaves its settings as they were.
			if (!connectionProblem && exceptionResult == null) prototype.setApiRequirementCustomFields(customFieldsVisibility);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		monitor.done();
	}

}
