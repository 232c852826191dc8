package ime.workflow.instance.entity;

import ime.workflow.definition.entity.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the platform's work item: one task of a running process to be done, kept in memory
 * by ime.workflow.services.WorkflowService. A task for a group (attribute groupId) gives a pending
 * item (pendingTaskId = its id) until one of the group accepts it; a task for a principal
 * (principalId) gives that principal's item.
 */
public class WorkItem {
	private Long id;
	private Task task;
	private Long processInstanceId;
	private String processName;
	private String prevWorkerName;
	private String submitNote;
	private Long entityId;
	private Long principalId;
	private long pendingTaskId;
	private boolean done;

	public WorkItem(Long id, Task task, Long processInstanceId, String processName, String prevWorkerName,
			Long entityId) {
		this.id = id;
		this.task = task;
		this.processInstanceId = processInstanceId;
		this.processName = processName;
		this.prevWorkerName = prevWorkerName;
		this.entityId = entityId;
		String principal = task.getXml().attributeValue("principalId");
		this.principalId = principal == null ? null : Long.valueOf(principal);
		this.pendingTaskId = principal == null ? id : 0L;
	}

	public Long getId() {
		return id;
	}

	public Task getTask() {
		return task;
	}

	public String getName() {
		return task.getName();
	}

	public String getProcessName() {
		return processName;
	}

	public String getPrevWorkerName() {
		return prevWorkerName;
	}

	public String getSubmitNote() {
		return submitNote;
	}

	/** The note given with the submit that completed this item. */
	public void setSubmitNote(String submitNote) {
		this.submitNote = submitNote;
	}

	public long getPendingTaskId() {
		return pendingTaskId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public Long getEntityId() {
		return entityId;
	}

	/**
	 * "alink://TaskProcess?{"formUID":..,"entityUID":..}" from the task's attributes.
	 */
	public String getAction() throws JSONException {
		JSONObject query = new JSONObject();
		query.put("formUID", task.getXml().attributeValue("formUID"));
		query.put("entityUID", task.getXml().attributeValue("entityUID"));
		return "alink://TaskProcess?" + query.toString();
	}

	public Long getPrincipalId() {
		return principalId;
	}

	/** The group that may accept a pending item. */
	public Long getGroupId() {
		return Long.valueOf(task.getXml().attributeValue("groupId"));
	}

	/** A member of the group takes the pending item: it becomes his. */
	public void accept(Long principalId) {
		this.principalId = principalId;
		this.pendingTaskId = 0L;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}
}
