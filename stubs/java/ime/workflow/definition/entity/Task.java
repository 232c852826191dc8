package ime.workflow.definition.entity;

/**
 * Stand-in for the platform's workflow task: a node with an id (attribute id, unique over all
 * definitions).
 */
public class Task extends Node {
	public Long getId() {
		return Long.valueOf(xml.attributeValue("id"));
	}
}
