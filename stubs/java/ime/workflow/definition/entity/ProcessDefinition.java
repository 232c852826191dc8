package ime.workflow.definition.entity;

/** Stand-in. TODO: filled by the issue "Workflow". */
public class ProcessDefinition {
	public String getName() { return null; }
}
