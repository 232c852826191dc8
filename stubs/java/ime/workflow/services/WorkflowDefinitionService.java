package ime.workflow.services;

import ime.workflow.definition.entity.Node;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.Task;

import javax.persistence.EntityManager;

/** Stand-in. TODO: filled by the issue "Workflow". */
public class WorkflowDefinitionService {
	public Task getTaskWithName(String task, String definition) { throw new UnsupportedOperationException(); }
	public Node findNodeWithUID(String uid, EntityManager em) { throw new UnsupportedOperationException(); }
	public ProcessDefinition findProcessDefinitionWithUID(String uid, EntityManager em) { throw new UnsupportedOperationException(); }
}
