/*
 * A mutable requirement handed to the prototype: a code, the integration tool name and URL, and
 * named field values, each written by a setter and read back through IRequirement's getters.
 */
package com.synezo.plugins.jira.model;

import com.synezo.prototyper.api.requirement.IRequirement;

import java.util.HashMap;
import java.util.Map;

public class JimRequirement implements IRequirement {

	private String code;
	private String apiIntegrationTool;
	private String apiIntegrationURL;
	/**
	 * A field name never set reads as null; setting the same name again replaces its value.
	 */
	private Map<String, String> fieldValues = new HashMap<String, String>();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getApiIntegrationTool() {
		return apiIntegrationTool;
	}

	public void setApiIntegrationTool(String apiIntegrationTool) {
		this.apiIntegrationTool = apiIntegrationTool;
	}

	public String getApiIntegrationURL() {
		return apiIntegrationURL;
	}

	public void setApiIntegrationURL(String apiIntegrationURL) {
		this.apiIntegrationURL = apiIntegrationURL;
	}

	public String getFieldValue(String name) {
		return fieldValues.get(name);
	}

	public void setFieldValue(String name, String value) {
		fieldValues.put(name, value);
	}
}
