package ime.workflow.definition.entity;

/**
 * Stand-in for the platform's process definition: the root element of a definition file.
 */
public class ProcessDefinition extends Node {
}
