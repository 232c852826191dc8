package ime.workflow.instance.entity;

/** Stand-in. TODO: filled by the issue "Workflow". */
public class WorkItem {
	public Long getId() { return null; }
	public String getName() { return null; }
	public String getProcessName() { return null; }
	public String getPrevWorkerName() { return null; }
	public String getSubmitNote() { return null; }
	public long getPendingTaskId() { return 0L; }
	public Long getProcessInstanceId() { return null; }
	public Long getEntityId() { return null; }
	public String getAction() { return null; }
}
