package ime.workflow.definition.entity;

/** Stand-in. TODO: filled by the issue "Workflow". */
public class Node {
}
