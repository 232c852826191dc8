package ime.workflow.services;

import ime.core.workflow.WorkflowContext;
import ime.security.LoginSession;
import ime.workflow.definition.entity.Task;
import ime.workflow.instance.entity.WorkItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the platform's workflow engine. Its running state is kept in memory: a process
 * instance is an id, each task it reaches a WorkItem. A save with a WorkflowContext calls process:
 * the chosen submit of the task leads to the task its "to" names (a new work item) or, without
 * one, ends the process; the record gets WF_ProcessId, WF_ProcessName and WF_WorkItemId.
 */
public class WorkflowService {
	private static final Map<Long, WorkItem> items = new LinkedHashMap<Long, WorkItem>();
	private static long lastId;

	/**
	 * The open items of the logged-in principal and the pending ones of his group; filter, type and
	 * id are not used.
	 */
	public List<WorkItem> getWorkingList(String filter, int type, long id, int start, int size) throws Exception {
		Map<String, Object> login = loginInfo();
		List<WorkItem> list = new ArrayList<WorkItem>();
		synchronized (items) {
			for (WorkItem item : items.values()) {
				if (!item.isDone() && (item.getPendingTaskId() == 0L ? login.get("principalId").equals(item.getPrincipalId())
						: login.get("groupId").equals(item.getGroupId()))) {
					list.add(item);
				}
			}
		}
		return list.subList(Math.min(start, list.size()), Math.min(start + size, list.size()));
	}

	public void acceptTask(long processInstanceId, long pendingTaskId) throws Exception {
		Map<String, Object> login = loginInfo();
		synchronized (items) {
			WorkItem item = items.get(pendingTaskId);
			if (item == null || item.isDone() || item.getPendingTaskId() != pendingTaskId
					|| item.getProcessInstanceId() != processInstanceId || !login.get("groupId").equals(item.getGroupId())) {
				throw new Exception("待接收的任务不存在");
			}
			item.accept((Long) login.get("principalId"));
		}
	}

	public Map<String, Object> getWorkflowData(Long workItemId) throws Exception {
		WorkItem item;
		synchronized (items) {
			item = items.get(workItemId);
		}
		if (item == null) {
			throw new Exception("工作项不存在");
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("Task", item.getTask());
		data.put("WorkItem", item);
		return data;
	}

	/**
	 * Called by DynamicEntityService after saving the record (it has its id): "HumanStart" starts a
	 * process at the context's start task, "HumanSubmit" completes the context's work item.
	 */
	public void process(String entityName, Map<String, Object> entity, WorkflowContext ctx) throws Exception {
		Map<String, Object> login = loginInfo();
		synchronized (items) {
			Task task;
			Long processId;
			String processName;
			if ("HumanStart".equals(ctx.getMode())) {
				task = (Task) WorkflowDefinitionService.find(WorkflowDefinitionService.elements(true), "id", ctx.getHumanStartTaskId());
				processId = ++lastId;
				processName = ctx.getProcessName() == null || ctx.getProcessName().trim().length() == 0
						? task.getXml().getParent().attributeValue("name") : ctx.getProcessName();
			} else {
				WorkItem item = items.get(ctx.getWorkItemId());
				if (item == null || item.isDone() || item.getPendingTaskId() != 0L) {
					throw new Exception("工作项不存在或已处理");
				}
				item.setDone(true);
				item.setSubmitNote(ctx.getSubmitNote());
				task = item.getTask();
				processId = item.getProcessInstanceId();
				processName = item.getProcessName();
			}
			String to = null;
			for (Object o : task.getXml().selectNodes("formUI/submit_list/submit")) {
				if (((Element) o).attributeValue("name").equals(ctx.getSubmit())) {
					to = ((Element) o).attributeValue("to");
				}
			}
			entity.put("WF_ProcessId", processId);
			entity.put("WF_ProcessName", processName);
			if (to != null) {
				Task next = (Task) WorkflowDefinitionService.find(task.getXml().getParent().elements(), "uid", to);
				WorkItem item = new WorkItem(++lastId, next, processId, processName, (String) login.get("principalName"),
						(Long) entity.get("id"));
				items.put(item.getId(), item);
				entity.put("WF_WorkItemId", item.getId());
			}
		}
	}

	private static Map<String, Object> loginInfo() throws Exception {
		Map<String, Object> login = LoginSession.getLoginInfo();
		if (login == null) {
			throw new Exception("请先登录");
		}
		return login;
	}
}
