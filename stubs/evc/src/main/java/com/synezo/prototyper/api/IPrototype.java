// Stand-in for the Synezo prototyping tool's API: the open prototype, as the plug-ins use it.
package com.synezo.prototyper.api;

import com.synezo.prototyper.api.requirement.IRequirement;

import java.util.List;
import java.util.Map;

public interface IPrototype {

	void setApiRequirementsVisibility(List<String> visibleFields);

	void setApiRequirementCustomFields(Map<String, Boolean> customFields);

	void updateApiRequirements(List<IRequirement> requirements, List<String> fields);
}
