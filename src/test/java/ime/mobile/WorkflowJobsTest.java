/*
 * Walks the demo leave workflow over HTTP and checks the Leave row's workflow columns through
 * Hibernate after each step. The applicant starts a leave, the approver processes it, and an admin
 * accepts and completes the filing task. startLeave and processTask scrape the page id and datakey
 * from the rendered form and post its ajax call. startLeave logs in itself, but processTask uses
 * whoever is logged in. Reasons carry System.nanoTime so each test finds its own row. The last
 * tests call private TaskPage methods by reflection to check work-item grouping and reading a UID
 * from an action string.
 */
package ime.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.mobile.page.TaskPage;
import ime.workflow.definition.entity.HumanTask;
import ime.workflow.instance.entity.WorkItem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Start a workflow, task list, process a task (the demo leave process: Zhang San applies,
 * Li Si approves, the head office group files), then the rules they rest on.
 */
public class WorkflowJobsTest extends WebTestBase {

	/**
	 * Takes the regex first, the reverse of the query test's helper, and returns group 1 of the
	 * first match, failing with the html as its message.
	 */
	private static String find(String regex, String html) {
		Matcher m = Pattern.compile(regex).matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	/** The Leave row of that reason, read from the database. */
	private static Map<?, ?> leave(String reason) {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			// uniqueResult returns null when no row has the reason and throws when there are
			// several, which is why reasons are made unique.
			return (Map<?, ?>) ctx.getHibernateSession().createQuery("from Leave where reason = :r")
					.setParameter("r", reason).uniqueResult();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/** Zhang San opens the new leave form from the leave list and saves it with that submit. */
	private static JSONObject startLeave(String reason, String submit) throws Exception {
		login("zhangsan", "123456");
		String html = get("/crm/form_leave.mxpt?action=CreateTask&parentQueryPageUID=query_leave");
		// The datakey is the first 36-character key after "_datakey_", with any non-hex characters
		// in between, so both quoted and attribute forms match.
		String datakey = find("_datakey_[^0-9a-f]*([-0-9a-f]{36})", html);
		return ajax("form_leave", "CreateTask", "{\"_datakey_\":\"" + datakey + "\",\"parentQueryPageUID\":\"query_leave\","
				+ "\"reason\":\"" + reason + "\",\"days\":\"2\",\"task_submit\":\"" + submit + "\"}");
	}

	/** The logged-in principal opens the task form of that record and saves it with that submit. */
	private static JSONObject processTask(Object id, String submit) throws Exception {
		// Nothing logs in here: the caller's current session decides whose task is processed.
		String html = get("/crm/task.mxpt?action=TaskProcess&formUID=form-leave&entityUID=ent-leave&id=" + id);
		// The form's page id comes from its embedded TaskProcess ajax call.
		String page = find("\"_service_\":\"TaskProcess\",\"_mapp_\":\"crm\",\"_mpage_\":\"([0-9a-f]+)\"", html);
		String datakey = find("_datakey_[^0-9a-f]*([-0-9a-f]{36})", html);
		return ajax(page, "TaskProcess", "{\"_datakey_\":\"" + datakey + "\",\"id\":\"" + id
				+ "\",\"days\":\"3\",\"task_submit\":\"" + submit + "\"}");
	}

	@Test
	public void startWorkflow() throws Exception {
		login("zhangsan", "123456");
		String html = get("/crm/form_leave.mxpt?action=CreateTask&parentQueryPageUID=query_leave");
		assertTrue(html, html.contains("请假流程:填写请假单"));
		assertTrue(html.contains("提交"));
		// forms read their task's submits at the same time
		for (String page : getAtOnce("/crm/form_leave.mxpt?action=CreateTask&parentQueryPageUID=query_leave", 10)) {
			assertTrue(page, page.contains("请假流程:填写请假单") && page.contains("提交"));
		}

		String reason = "start-" + System.nanoTime();
		assertTrue(startLeave(reason, "提交").has("result"));
		Map<?, ?> row = leave(reason);
		// After the submit the row is in state 1 with the pending-approval name and has both a
		// process id and a work item id.
		assertEquals(1L, row.get("WF_State"));
		assertEquals("待审批", row.get("WF_StateName"));
		assertEquals("请假流程", row.get("WF_ProcessName"));
		assertTrue(row.get("WF_ProcessId") != null && row.get("WF_WorkItemId") != null);

		login("lisi", "123456");
		html = get("/crm/task.mxpt");
		assertTrue(html, html.contains("<h2>部门审批</h2>"));
		// The approver's task list links to the task form of this record.
		assertTrue(html.contains("/crm/task.mxpt?action=TaskProcess&formUID=form-leave&entityUID=ent-leave&id=" + row.get("id") + "\""));
	}

	@Test
	public void taskList() throws Exception {
		String reason = "list-" + System.nanoTime();
		startLeave(reason, "提交");
		Object id = leave(reason).get("id");
		login("lisi", "123456");
		processTask(id, "同意");

		login("admin", "admin123");
		String html = get("/crm/task.mxpt");
		// greedy: the last accept button, the newest pending item (this one)
		Matcher m = Pattern.compile("<h2>等待接收任务</h2>.*accept\\((\\d+), (\\d+)\\)", Pattern.DOTALL).matcher(html);
		assertTrue(html, m.find());
		JSONObject answer = ajax("task", "acceptTask", "{\"processInstanceId\":" + m.group(1) + ",\"pendingTaskId\":" + m.group(2) + "}");
		assertTrue(answer.toString(), answer.has("result"));
		// Accepting the same pending task a second time fails because it is no longer pending.
		assertEquals("待接收的任务不存在", ajax("task", "acceptTask", "{\"processInstanceId\":" + m.group(1)
				+ ",\"pendingTaskId\":" + m.group(2) + "}").get("error"));
		String tasks = ajax("task", "refresh", "{}").toString();
		assertTrue(tasks, tasks.contains("\"name\":\"人事备案\""));
		// The id must be followed by a comma or brace, so that id 12, for example, does not match
		// inside 123.
		assertTrue(tasks.matches(".*\"id\":" + id + "[,}].*"));

		assertTrue(processTask(id, "备案").has("result"));
		assertEquals("已备案", leave(reason).get("WF_StateName"));
		// After filing, the refreshed list no longer contains the record.
		assertFalse(ajax("task", "refresh", "{}").toString().matches(".*\"id\":" + id + "[,}].*"));
	}

	@Test
	public void processTask() throws Exception {
		String reason = "process-" + System.nanoTime();
		startLeave(reason + "-other", "提交");
		startLeave(reason, "提交");
		Map<?, ?> row = leave(reason);
		login("lisi", "123456");
		// Opening another record's form first checks that the next form shows this record's reason
		// and not the earlier one's.
		String form = "/crm/task.mxpt?action=TaskProcess&formUID=form-leave&entityUID=ent-leave&id=";
		get(form + leave(reason + "-other").get("id"));
		String html = get(form + row.get("id"));
		assertTrue(html, html.contains("<h2>部门审批</h2>"));
		assertTrue(html.contains("name=\"reason\" value=\"" + reason + "\""));
		assertTrue(html.contains("张三"));
		assertTrue(html.contains("同意") && html.contains("驳回"));

		assertTrue(processTask(row.get("id"), "同意").has("result"));
		Map<?, ?> after = leave(reason);
		assertEquals(2L, after.get("WF_State"));
		assertEquals("待备案", after.get("WF_StateName"));
		// Approval moves the row to a new work item, so the id stored on the row changes.
		assertFalse(row.get("WF_WorkItemId").equals(after.get("WF_WorkItemId")));
	}

	@Test
	public void submitChoiceMissing() throws Exception {
		String reason = "start-none-" + System.nanoTime();
		// An empty submit is refused before anything is saved, so no row exists afterwards.
		assertEquals("请先选择提交方式", startLeave(reason, "").get("error"));
		assertNull(leave(reason));
		startLeave(reason, "提交");
		login("lisi", "123456");
		// An unknown submit label gets the same error and leaves the state unchanged.
		assertEquals("请先选择提交方式", processTask(leave(reason).get("id"), "无此提交").get("error"));
		assertEquals("待审批", leave(reason).get("WF_StateName"));
	}

	@Test
	public void acceptTaskBadIds() throws Exception {
		login("admin", "admin123");
		// A missing id or an id of zero is rejected with the same message in each case.
		assertEquals("数据格式无效", ajax("task", "acceptTask", "{}").get("error"));
		assertEquals("数据格式无效", ajax("task", "acceptTask", "{\"processInstanceId\":1}").get("error"));
		assertEquals("数据格式无效", ajax("task", "acceptTask", "{\"processInstanceId\":0,\"pendingTaskId\":5}").get("error"));
		assertEquals("数据格式无效", ajax("task", "acceptTask", "{\"processInstanceId\":5,\"pendingTaskId\":0}").get("error"));
	}

	/**
	 * Builds a WorkItem from HumanTask XML without a database; who is a groupId or principalId
	 * attribute.
	 */
	private static WorkItem item(long id, String task, String who) throws Exception {
		HumanTask t = new HumanTask();
		t.setXml(DocumentHelper.parseText("<HumanTask name=\"" + task + "\" " + who
				+ " formUID=\"form-leave\" entityUID=\"ent-leave\"/>").getRootElement());
		// The assertions below read 7 back as processInstanceId and id * 10 as the record id.
		return new WorkItem(id, t, 7L, "请假流程", "张三", id * 10);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void groupChildrenPendingLast() throws Exception {
		// groupChildren is private, so it is called by reflection.
		Method group = TaskPage.class.getDeclaredMethod("groupChildren", List.class);
		group.setAccessible(true);
		List<WorkItem> items = new ArrayList<WorkItem>(Arrays.asList(item(1, "人事备案", "groupId=\"6\""),
				item(2, "部门审批", "principalId=\"3\""), item(3, "人事备案", "principalId=\"1\""),
				item(4, "部门审批", "groupId=\"6\"")));
		Map<String, List<Map<String, Object>>> groups = (Map<String, List<Map<String, Object>>>) group.invoke(new TaskPage(), items);
		// Items with a principalId are grouped under their task name in first-seen order (item 2's
		// name, then item 3's). Items with a groupId go to the pending group, which comes last.
		assertEquals(Arrays.asList("部门审批", "人事备案", "等待接收任务"), new ArrayList<String>(groups.keySet()));
		assertEquals(2, groups.get("等待接收任务").size());
		// Pending entries keep input order, so index 1 is item 4, with pendingTaskId 4 and no
		// workItemId.
		Map<String, Object> pending = groups.get("等待接收任务").get(1);
		assertEquals(4L, pending.get("pendingTaskId"));
		assertEquals(7L, pending.get("processInstanceId"));
		assertNull(pending.get("workItemId"));
		Map<String, Object> work = groups.get("部门审批").get(0);
		assertEquals(2L, work.get("workItemId"));
		// Item 2's entry holds workItemId 2 and record id 20 (2 * 10), plus the task's form and
		// entity UIDs.
		assertEquals(20L, work.get("id"));
		assertEquals("form-leave", work.get("formUID"));
		assertEquals("ent-leave", work.get("entityUID"));
		// An empty list yields an empty map.
		assertTrue(((Map<?, ?>) group.invoke(new TaskPage(), new ArrayList<WorkItem>())).isEmpty());
	}

	@Test
	public void desiredUid() throws Exception {
		Method uid = TaskPage.class.getDeclaredMethod("getDesiredUid", String.class, String.class);
		uid.setAccessible(true);
		TaskPage page = new TaskPage();
		// The JSON after "?" in an alink action carries the UIDs.
		String action = "alink://TaskProcess?{\"formUID\":\"form-leave\",\"entityUID\":\"ent-leave\"}";
		assertEquals("form-leave", uid.invoke(page, action, "formUID"));
		// A key missing from the JSON gives an empty string.
		assertEquals("", uid.invoke(page, action, "other"));
		// Another scheme, or an action with no "?" part, gives null.
		assertNull(uid.invoke(page, action.replace("alink", "http"), "formUID"));
		assertNull(uid.invoke(page, "alink://TaskProcess", "formUID"));
	}
}
