package ime.workflow.definition.entity;

/** Stand-in. TODO: filled by the issue "Workflow". */
public class Task extends Node {
	public Long getId() { return null; }
}
