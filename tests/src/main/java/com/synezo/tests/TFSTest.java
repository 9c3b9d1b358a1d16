/*
 * Tests the plugin's configure, import and applyCustomFields commands. Each test writes connection
 * preferences, runs a command through the inherited execute, and checks the returned code ("1" on
 * success, "0" on failure), the recorded dialog messages, the stored preferences and the
 * prototype's state.
 */
package com.synezo.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.synezo.prototyper.api.requirement.IRequirement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.junit.Test;

public class TFSTest extends HandlerTest {

	private static final String PLUGIN = "com.synezo.plugins.tfs";
	private static final String COMMANDS = "com.synezo.plugins.tfs.commands.";

	/**
	 * Writes all six preferences in one call, with a trailing slash on the inherited url and an
	 * empty query name.
	 */
	private void configure(String password, String queryId) throws Exception {
		configure(PLUGIN, "usernamePreference", "admin", "passwordPreference", password, "urlPreference", url + "/",
				"projectkeyPreference", "Fabrikam", "queryidPreference", queryId, "querynamePreference", "");
	}

	/** Configures with the drop-down's item at index, noting the items and the one selected when the dialog opened. */
	private void configureWithQuery(int index, List<String> shown) throws Exception {
		// For each Combo in the dialog area, the callback records its items and then its current
		// text, so the last entry shows which query was preselected. It then selects the given
		// index before OK is pressed.
		execute(COMMANDS + "configure", shell -> {
			for (Control control : dialogArea(shell).getChildren()) {
				if (control instanceof Combo) {
					shown.addAll(List.of(((Combo) control).getItems()));
					shown.add(((Combo) control).getText());
					((Combo) control).select(index);
				}
			}
			fill("OK", "admin", "secret", url + "/", "Fabrikam").accept(shell);
		});
	}

	@Test
	public void configureListsTheSavedQueriesAndStoresTheChosenOne() throws Exception {
		configure("secret", "q-closed");
		// Visible fields are emptied first, so the check below shows they were set by the
		// configure command.
		prototype.setApiRequirementsVisibility(List.of());
		List<String> shown = new ArrayList<String>();
		configureWithQuery(1, shown);
		// The items are None, Active and Closed, and the trailing "Closed" shows that the saved id
		// q-closed was preselected. Index 1 is Active, so its id and name are stored.
		assertEquals(List.of("None", "Shared Queries/Active", "Shared Queries/Closed", "Shared Queries/Closed"), shown);
		assertEquals("q-active", preference(PLUGIN, "queryidPreference"));
		assertEquals("Shared Queries/Active", preference(PLUGIN, "querynamePreference"));
		assertEquals("Fabrikam", preference(PLUGIN, "projectkeyPreference"));
		assertEquals(List.of("Name", "Description"), prototype.getVisibleFields());

		// Index 0 ("None") stores an empty query id but keeps "None" as the name.
		configureWithQuery(0, new ArrayList<String>());
		assertEquals("", preference(PLUGIN, "queryidPreference"));
		assertEquals("None", preference(PLUGIN, "querynamePreference"));
	}

	@Test
	public void importsTheActiveAndNewWorkItemsOrThoseOfTheSavedQuery() throws Exception {
		configure("secret", "");
		// With no saved query, only requirements 1 and 2 are imported, and 2 has no description.
		assertEquals("1", execute(COMMANDS + "import", null));
		assertEquals(List.of("Results: Succesfully imported 2 requirements"), dialogs);
		IRequirement requirement = prototype.getRequirement("1");
		assertEquals("Search", requirement.getFieldValue("Name"));
		assertEquals("Find items", requirement.getFieldValue("Description"));
		assertEquals("TFS", requirement.getApiIntegrationTool());
		assertEquals(url + "/Fabrikam/_workitems?id=1", requirement.getApiIntegrationURL());
		assertNull(prototype.getRequirement("2").getFieldValue("Description"));
		assertNull(prototype.getRequirement("3"));

		// Switching to the saved query brings in requirement 3 but no fourth one.
		configure("secret", "q-closed");
		assertEquals("1", execute(COMMANDS + "import", null));
		assertEquals("Filter", prototype.getRequirement("3").getFieldValue("Name"));
		assertNull(prototype.getRequirement("4"));
	}

	@Test
	public void importWithoutAConnectionEndsInAWarning() throws Exception {
		// Both the bare configure and a wrong password return "0" and show the same connection
		// warning.
		configure(PLUGIN);
		assertEquals("0", execute(COMMANDS + "import", null));
		configure("wrong", "");
		assertEquals("0", execute(COMMANDS + "import", null));
		assertEquals(2, dialogs.size());
		assertEquals("TFS connection problem: Can't connect to your Team Foundation Server instance. Please verify the connection is configured correctly.",
				dialogs.get(0));
		assertEquals(dialogs.get(0), dialogs.get(1));

		// An unknown query id also ends in that same warning, as the third dialog.
		configure("secret", "q-deleted");
		assertEquals("0", execute(COMMANDS + "import", null));
		assertEquals(dialogs.get(0), dialogs.get(2));
	}

	@Test
	public void appliesTheFieldsOfTheProjectsFirstWorkItemTypeButKeepsThemOnAnError() throws Exception {
		configure("secret", "");
		// Custom fields are cleared first, so Priority must come from the command. A later failure
		// leaves it unchanged.
		prototype.setApiRequirementCustomFields(Map.of());
		assertEquals("1", execute(COMMANDS + "applyCustomFields", null));
		assertEquals(Map.of("Priority", true), prototype.getCustomFields());

		configure("wrong", "");
		assertEquals("0", execute(COMMANDS + "applyCustomFields", null));
		assertEquals(Map.of("Priority", true), prototype.getCustomFields());
	}
}
