// Stand-in for the Synezo prototyping tool's API: a requirement that an integration hands over.
package com.synezo.prototyper.api.requirement;

public interface IRequirement {

	String getCode();

	String getApiIntegrationTool();

	String getApiIntegrationURL();

	String getFieldValue(String name);

	void setFieldValue(String name, String value);
}
