package ime.workflow.definition.entity;

/**
 * Stand-in for the platform's start task: the task a new record starts its process with.
 * getFormUI gives its formUI element as XML text (formUI/submit_list/submit).
 */
public class HumanStartTask extends Task {
	public String getFormUI() {
		return xml.element("formUI").asXML();
	}
}
