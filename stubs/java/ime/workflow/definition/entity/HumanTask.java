package ime.workflow.definition.entity;

/** Stand-in. TODO: filled by the issue "Workflow". */
public class HumanTask extends Task {
	public String getFormUI() { return null; }
}
