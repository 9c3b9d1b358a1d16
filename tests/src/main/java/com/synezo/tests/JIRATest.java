/*
 * Tests the JIRA plug-in's configure, import and applyCustomFields commands against the local
 * server, checking the stored preferences, the noted message dialogs and the shared prototype
 * after each command.
 */
package com.synezo.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synezo.prototyper.api.requirement.IRequirement;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JIRATest extends HandlerTest {

	private static final String PLUGIN = "com.synezo.plugins.jira";
	private static final String COMMANDS = "com.synezo.plugins.jira.commands.";

	/**
	 * All five connection settings, pointing at the running server with user admin and project
	 * DEMO.
	 */
	private void configure(String password, String jql) throws Exception {
		configure(PLUGIN, "usernamePreference", "admin", "passwordPreference", password, "urlPreference", url,
				"projectkeyPreference", "DEMO", "importJQLPreference", jql);
	}

	@Test
	public void configureSavesTheConnectionOnOKOnly() throws Exception {
		configure(PLUGIN);
		prototype.setApiRequirementsVisibility(List.of());
		// Text fields fill in dialog order: user, password, URL, project key, JQL; Cancel must
		// store nothing and leave the visibility list empty.
		execute(COMMANDS + "configure", fill("Cancel", "admin", "secret", url, "DEMO", "project = DEMO"));
		assertEquals("", preference(PLUGIN, "usernamePreference"));
		assertEquals(List.of(), prototype.getVisibleFields());

		execute(COMMANDS + "configure", fill("OK", "admin", "secret", url, "DEMO", "project = DEMO"));
		assertEquals("admin", preference(PLUGIN, "usernamePreference"));
		assertEquals("secret", preference(PLUGIN, "passwordPreference"));
		assertEquals(url, preference(PLUGIN, "urlPreference"));
		assertEquals("DEMO", preference(PLUGIN, "projectkeyPreference"));
		assertEquals("project = DEMO", preference(PLUGIN, "importJQLPreference"));
		assertEquals(List.of("Name", "Description"), prototype.getVisibleFields());
	}

	@Test
	public void importsTheIssuesThatTheJQLSelectsPageByPage() throws Exception {
		configure("secret", "project = DEMO");
		// Pages hold at most two issues, so DEMO-3 only arrives if the second page, startAt 2, is
		// fetched; "1" is the success result, and OTHER-1 must stay out.
		assertEquals("1", execute(COMMANDS + "import", null));
		assertEquals(List.of("Results: Succesfully imported 3 requirements"), dialogs);
		IRequirement requirement = prototype.getRequirement("DEMO-1");
		assertEquals("Log in", requirement.getFieldValue("Name"));
		// The expected description ends before DEMO-1's blank line; DEMO-2's null description is
		// expected as empty.
		assertEquals("Users log in.", requirement.getFieldValue("Description"));
		assertEquals("JIRA", requirement.getApiIntegrationTool());
		assertEquals(url + "/browse/DEMO-1", requirement.getApiIntegrationURL());
		assertEquals("", prototype.getRequirement("DEMO-2").getFieldValue("Description"));
		assertEquals("Reset password", prototype.getRequirement("DEMO-3").getFieldValue("Name"));
		assertNull(prototype.getRequirement("OTHER-1"));
	}

	@Test
	public void importErrorsEndInAWarning() throws Exception {
		configure(PLUGIN);
		assertEquals("0", execute(COMMANDS + "import", null));
		configure("wrong", "project = DEMO");
		assertEquals("0", execute(COMMANDS + "import", null));
		// The cleared settings and the wrong password must both give the same connection-problem
		// line.
		assertEquals(2, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).startsWith("JIRA connection problem: "));
		assertEquals(dialogs.get(0), dialogs.get(1));

		dialogs.clear();
		// ORDER BY makes the server's clause pattern fail, so the search gets a 400, expected as
		// an integration error naming the search target.
		configure("secret", "project = DEMO ORDER BY key");
		assertEquals("0", execute(COMMANDS + "import", null));
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).startsWith("JIRA integration error: Import connect to JIRA error. Target: /rest/api/2/search?jql=project"));
	}

	@Test
	public void appliesTheFieldsOfTheProjectsFirstIssueType() throws Exception {
		configure("secret", "");
		prototype.setApiRequirementCustomFields(Map.of());
		// DEMO's first issue type, Story, supplies Summary and Story Points, each mapped to true;
		// Bug's Environment must not appear.
		assertEquals("1", execute(COMMANDS + "applyCustomFields", null));
		assertEquals(Map.of("Summary", true, "Story Points", true), prototype.getCustomFields());
	}

	@Test
	public void applyErrorsKeepTheCustomFields() throws Exception {
		prototype.setApiRequirementCustomFields(Map.of("Summary", true));
		configure("wrong", "");
		assertEquals("0", execute(COMMANDS + "applyCustomFields", null));
		// OTHER has no issue types in the data, so createmeta lists no projects; neither failure
		// may replace the custom fields.
		configure(PLUGIN, "usernamePreference", "admin", "passwordPreference", "secret", "urlPreference", url, "projectkeyPreference", "OTHER");
		assertEquals("0", execute(COMMANDS + "applyCustomFields", null));
		assertEquals(Map.of("Summary", true), prototype.getCustomFields());
		assertEquals(2, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).startsWith("JIRA connection problem: "));
		assertTrue(dialogs.get(1), dialogs.get(1).startsWith("JIRA integration error: Custom fields error"));
	}
}
