package ime.workflow.services;

import ime.workflow.instance.entity.WorkItem;

import java.util.List;
import java.util.Map;

/** Stand-in. TODO: filled by the issue "Workflow". */
public class WorkflowService {
	public List<WorkItem> getWorkingList(String filter, int type, long id, int start, int size) { throw new UnsupportedOperationException(); }
	public void acceptTask(long processInstanceId, long pendingTaskId) { throw new UnsupportedOperationException(); }
	public Map<String, Object> getWorkflowData(Long workItemId) { throw new UnsupportedOperationException(); }
}
