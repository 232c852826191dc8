package ime.core.workflow;

/**
 * Stand-in for the platform's workflow context: what a save hands to the workflow engine
 * (ime.workflow.services.WorkflowService.process). Mode "HumanStart" starts the process at the
 * start task humanStartTaskId, "HumanSubmit" completes the work item workItemId; submit names the
 * chosen submit of the task's formUI.
 */
public class WorkflowContext {
	private String mode;
	private Long humanStartTaskId;
	private String processName;
	private String submit;
	private String submitNote;
	private Integer formState;
	private String formStateName;
	private Long processId;
	private Long workItemId;

	public String getMode() { return mode; }
	public void setMode(String mode) { this.mode = mode; }
	public Long getHumanStartTaskId() { return humanStartTaskId; }
	public void setHumanStartTaskId(Long id) { this.humanStartTaskId = id; }
	public String getProcessName() { return processName; }
	public void setProcessName(String name) { this.processName = name; }
	public String getSubmit() { return submit; }
	public void setSubmit(String submit) { this.submit = submit; }
	public String getSubmitNote() { return submitNote; }
	public void setSubmitNote(String note) { this.submitNote = note; }
	public void setFormState(Integer state) { this.formState = state; }
	public void setFormStateName(String name) { this.formStateName = name; }
	public void setProcessId(Long id) { this.processId = id; }
	public Long getWorkItemId() { return workItemId; }
	public void setWorkItemId(Long id) { this.workItemId = id; }
}
