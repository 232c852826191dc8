package ime.core.workflow;

/**
 * Stand-in for the platform's workflow context. TODO: filled by the issue "Workflow".
 */
public class WorkflowContext {
	public void setMode(String mode) {}
	public void setHumanStartTaskId(Long id) {}
	public void setProcessName(String name) {}
	public void setSubmit(String submit) {}
	public void setSubmitNote(String note) {}
	public void setFormState(Integer state) {}
	public void setFormStateName(String name) {}
	public void setProcessId(Long id) {}
	public void setWorkItemId(Long id) {}
}
