package ime.workflow.definition.entity;

/**
 * Stand-in for the platform's human task: done by one principal (attribute principalId) or by one
 * of a group (groupId). getFormUI gives its formUI element as XML text (formUI/submit_list/submit).
 */
public class HumanTask extends Task {
	public String getFormUI() {
		return xml.element("formUI").asXML();
	}
}
