// Stand-in for the Synezo prototyping tool: a prototype that keeps what the plug-ins hand over and prints it.
package com.synezo.evc;

import com.synezo.prototyper.api.IPrototype;
import com.synezo.prototyper.api.requirement.IRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Prototype implements IPrototype {

	private final Map<String, IRequirement> requirements = new LinkedHashMap<String, IRequirement>();
	private List<String> visibleFields = new ArrayList<String>();
	private Map<String, Boolean> customFields = new HashMap<String, Boolean>();

	public void setApiRequirementsVisibility(List<String> visibleFields) {
		this.visibleFields = visibleFields;
		System.out.println("Visible requirement fields: " + visibleFields);
	}

	public void setApiRequirementCustomFields(Map<String, Boolean> customFields) {
		this.customFields = customFields;
		System.out.println("Requirement custom fields: " + customFields);
	}

	public void updateApiRequirements(List<IRequirement> updates, List<String> fields) {
		System.out.println("Update of " + updates.size() + " requirements, fields " + fields);
		for (IRequirement update : updates) {
			IRequirement requirement = requirements.putIfAbsent(update.getCode(), update);
			String line = update.getCode() + " " + update.getApiIntegrationTool() + " " + update.getApiIntegrationURL();
			for (String field : fields) {
				if (requirement != null) requirement.setFieldValue(field, update.getFieldValue(field));
				line += " " + field + "=" + update.getFieldValue(field);
			}
			System.out.println(line);
		}
	}

	public IRequirement getRequirement(String code) {
		return requirements.get(code);
	}

	public List<String> getVisibleFields() {
		return visibleFields;
	}

	public Map<String, Boolean> getCustomFields() {
		return customFields;
	}
}
