package ime.workflow.definition.entity;

/** Stand-in. TODO: filled by the issue "Workflow". */
public class HumanStartTask extends Task {
	public String getFormUI() { return null; }
}
