/*
 * Serves a mobile page that lists workflow work items in named groups, or, for a task-processing
 * request, a form built from a form file and an entity definition. doAjaxRequest answers "refresh"
 * with the grouped list and "acceptTask" by accepting a pending task. dataProcess and render
 * either list the items for a full page load or hand over to a FormPage. getFormPage turns the
 * form's tabs into a Form element of field elements, ordered by SortComparator and tagged by
 * getControl, and caches the page per formUID in a map that clones share.
 */
package ime.mobile.page;

import ime.core.services.WorkshopService;
import ime.mobile.MobileApp;
import ime.mobile.util.StringUtil;
import ime.mobile.util.XmlUtil;
import ime.workflow.instance.entity.WorkItem;
import ime.workflow.services.WorkflowService;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

public class TaskPage extends MobilePage {

	private static WorkflowService workflowService = new WorkflowService();

	private SAXReader reader = new SAXReader();

	/**
	 * Orders laid-out controls in reading order: rows from top to bottom, and left to right where
	 * two controls overlap vertically. Each compared element must carry numeric x, y and h
	 * attributes, or Double.valueOf throws.
	 */
	private class SortComparator implements Comparator<Element> {

		public int compare(Element o1, Element o2) {
			double x1 = Double.valueOf(o1.attributeValue("x"));
			double y1 = Double.valueOf(o1.attributeValue("y"));
			double h1 = Double.valueOf(o1.attributeValue("h"));
			double x2 = Double.valueOf(o2.attributeValue("x"));
			double y2 = Double.valueOf(o2.attributeValue("y"));
			double h2 = Double.valueOf(o2.attributeValue("h"));
			// Example: a at y=0 with h=20 and b at y=30 give 20 < 30, so a sorts first. With a at
			// y=10 and h=20 and b at y=15, the spans overlap, so x decides.
			if (y1 + h1 < y2) {
				return -1;
			} else if (y1 > y2 + h2) {
				return 1;
			} else if (x1 < x2) {
				return -1;
			} else if (x1 > x2) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Keyed by formUID. clone hands the same map to each copy, so a form page is built once and
	 * then reused by every clone.
	 */
	private Map<String, FormPage> formPageMap = new ConcurrentHashMap<String, FormPage>();

	/** This request's copy of the cached task form page. */
	private FormPage formPage;

	public TaskPage() {
		super();
	}

	public TaskPage(MobileApp mobileApp, Element pageXml) {
		super(mobileApp, pageXml);
		templatePath = mobileApp.getTemplateName() + "/TaskPage.vm";
	}

	@Override
	public JSONObject doAjaxRequest(String service, JSONObject args)
			throws Exception {
		// The servlet request comes inside the JSON arguments under "$request". Without it the
		// call fails before any service runs.
		request = (HttpServletRequest) args.get("$request");
		if (request == null) {
			throw new Exception("无效的请求");
		}
		if ("refresh".equals(service)) {
			// Same list-building steps as the listing branch of dataProcess, but returned as JSON
			// instead of being put in the template context.
			List<WorkItem> items = workflowService.getWorkingList(null,
					4, 0L, 0, 1000);
			Map<String, List<Map<String, Object>>> groups = groupChildren(items);
			List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
			Iterator<Map.Entry<String, List<Map<String, Object>>>> gIt = groups
					.entrySet().iterator();
			while (gIt.hasNext()) {
				Map.Entry<String, List<Map<String, Object>>> entry = gIt.next();
				// Each group becomes an entry with "name", the group key, and "works", its list of
				// item maps.
				Map<String, Object> task = new TreeMap<String, Object>();
				task.put("name", entry.getKey());
				task.put("works", entry.getValue());
				tasks.add(task);
			}
			JSONObject obj = new JSONObject();
			obj.put("tasks", tasks);
			return obj;

		} else if ("acceptTask".equals(service)) {
			// Both ids must be present and non-zero. A missing key and a zero value are rejected
			// with the same error.
			if (args.isNull("processInstanceId")
					|| args.isNull("pendingTaskId")) {
				throw new Exception("数据格式无效");
			}
			long pendingTaskId = args.getLong("pendingTaskId");
			long processInstanceId = args.getLong("processInstanceId");
			if (pendingTaskId == 0L || processInstanceId == 0L) {
				throw new Exception("数据格式无效");
			}
			WorkflowService workflowService = new WorkflowService();
			workflowService.acceptTask(processInstanceId, pendingTaskId);
			return new JSONObject();
		} else {
			throw new Exception("请求方式" + service + "不存在");
		}
	}

	/**
	 * Returns null unless the action parameter is "TaskProcess". That null makes dataProcess and
	 * render show the task list.
	 */
	private FormPage getFormPage(HttpServletRequest request) throws Exception {
		String action = request.getParameter("action");
		String formUID = request.getParameter("formUID");
		if ("TaskProcess".equals(action)) {
			// A cache hit skips all file and XML work. The cached page is shared, so callers clone
			// it before loading request data.
			if (formPageMap.containsKey(formUID)) {
				return formPageMap.get(formUID);
			}
			String entityUID = request.getParameter("entityUID");
			// The form file is read as UTF-8, and the reader is closed in finally even when
			// parsing throws.
			InputStreamReader in = new InputStreamReader(new FileInputStream(
					WorkshopService.getFormFile(formUID)), "UTF-8");
			Document doc;
			try {
				doc = reader.read(in);
			} finally {
				in.close();
			}
			Element formEl = doc.getRootElement();
			// 模板中定义的实体
			Element entityEl = XmlUtil.getEntityItemXml(entityUID);
			List<Element> formEls = new ArrayList<Element>();
			// Tabs are handled in document order. Sorting happens per tab, so fields keep their
			// tab grouping and are in reading order within each tab.
			List tabs = formEl.selectNodes("Window/TabNavigator/tab");
			Iterator it = tabs.iterator();
			while (it.hasNext()) {
				List<Element> tempEls = new ArrayList<Element>();
				Element tabEl = (Element) it.next();
				List child = tabEl.elements();
				Iterator it2 = child.iterator();
				while (it2.hasNext()) {
					Element el = (Element) it2.next();
					// Labels have no property to bind. Other controls are kept only if the entity
					// XML has a property whose uid equals their propertyUID.
					if ("Label".equalsIgnoreCase(el.getName())) {
						continue;
					}
					Element property = (Element) entityEl
							.selectSingleNode("property[@uid='"
									+ el.attributeValue("propertyUID") + "']");
					// 不添加type为coding（编码字段）、attachments、image的控件
					if (property != null
							&& !"coding".equals(property.attributeValue("type"))
							&& !"attachments".equals(property.attributeValue("type"))
							&& !"image".equals(property.attributeValue("type"))) {
						// Works on a detached copy, so the layout attributes added here and the
						// ones stripped below leave the element found in the entity XML unchanged.
						property = property.createCopy();
						property.addAttribute("x", el.attributeValue("x"));
						property.addAttribute("y", el.attributeValue("y"));
						// The control's height attribute is stored as h, the name SortComparator
						// reads.
						property.addAttribute("h", el.attributeValue("height"));
						if (property.attribute("uid") != null) {
							property.remove(property.attribute("uid"));
						}
						if (property.attribute("systemProperty") != null) {
							property.remove(property
									.attribute("systemProperty"));
						}
						if (property.attribute("editorPart") != null) {
							property.remove(property.attribute("editorPart"));
						}
						if (property.attribute("dbcreated") != null) {
							property.remove(property.attribute("dbcreated"));
						}
						tempEls.add(property);
					}
				}
				// Sorting needs the x, y and h attributes copied above.
				Collections.sort(tempEls, new SortComparator());
				formEls.addAll(tempEls);
			}

			Element form = DocumentHelper.createElement("Form");
			form.addAttribute("entityUID", entityUID);
			form.addAttribute("action", action);
			Iterator iterator = formEls.iterator();
			while (iterator.hasNext()) {
				Element el = (Element) iterator.next();
				// Renaming to "field" and tagging the control happen on a fresh copy. getControl
				// may also rewrite its type attribute.
				el = el.createCopy();
				el.setName("field");
				el.addAttribute("control", getControl(el));
				form.add(el);
			}
			FormPage page = new FormPage(mobileApp, form);
			formPageMap.put(formUID, page);
			return page;
		} else {
			return null;
		}
	}

	/**
	 * The copy shares the form page cache. Its own formPage field starts empty until dataProcess
	 * sets it.
	 */
	public MobilePage clone() {
		TaskPage newPage = new TaskPage();
		super.copy(newPage);
		newPage.formPageMap = formPageMap;
		return newPage;
	}

	public void dataProcess(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		super.dataProcess(request, response);
		FormPage formPage = getFormPage(request);
		if (formPage == null) {
			List<WorkItem> items = workflowService.getWorkingList(null,
					4, 0L, 0, 1000);
			Map<String, List<Map<String, Object>>> groups = groupChildren(items);
			List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
			Iterator<Map.Entry<String, List<Map<String, Object>>>> gIt = groups
					.entrySet().iterator();
			while (gIt.hasNext()) {
				Map.Entry<String, List<Map<String, Object>>> entry = gIt.next();
				Map<String, Object> task = new TreeMap<String, Object>();
				task.put("name", entry.getKey());
				task.put("works", entry.getValue());
				tasks.add(task);
			}
			context.put("tasks", tasks);
		} else {
			// A cloned page is used so that per-request data doesn't touch the cached instance. It
			// is also stored in the field for render.
			formPage = this.formPage = (FormPage) formPage.clone(); // this request's own copy and page data
			formPage.dataProcess(request, response);
		}
	}

	public void render(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		FormPage formPage = getFormPage(request);
		if (formPage != null) {
			// Uses the copy stored by dataProcess, not the cached page just looked up, so
			// dataProcess must run first on this instance.
			this.formPage.render(request, response);
		} else {
			super.render(request, response);
		}
	}

	/**
	 * 根据分组名称进行分组
	 */
	private Map<String, List<Map<String, Object>>> groupChildren(
			List<WorkItem> record) throws Exception {
		// LinkedHashMap keeps groups in the order their first item appears, and that order is what
		// the page shows.
		Map<String, List<Map<String, Object>>> group = new LinkedHashMap<String, List<Map<String, Object>>>();

		String workvalue = null;
		if (record == null || record.size() == 0) {
			return group;
		}
		for (int index = 0; index < record.size(); index++) {

			WorkItem child = record.get(index);
			Map<String, Object> map = new HashMap<String, Object>();

			// A non-zero pendingTaskId puts an item into the single waiting-for-acceptance group,
			// which holds only the ids needed to accept it. Any other item is grouped by its own
			// name.
			if (child.getPendingTaskId() != 0L) {// 接收任务
				map.put("processName", child.getProcessName());
				map.put("pendingTaskId", child.getPendingTaskId());
				map.put("processInstanceId", child.getProcessInstanceId());
				workvalue = "等待接收任务";// 等待接受任务作为该分类的key
			} else {
				map.put("workItemId", child.getId());
				map.put("id", child.getEntityId());
				map.put("processName", child.getProcessName());
				// Both UIDs are read from the JSON query of the item's action link. The link
				// appears to feed the later form request as formUID and entityUID.
				map.put("formUID", getDesiredUid(child.getAction(), "formUID"));
				map.put("entityUID",
						getDesiredUid(child.getAction(), "entityUID"));
				map.put("pendingTaskId", child.getPendingTaskId());

				workvalue = child.getName();
			}
			if (group.containsKey(workvalue)) {
				List<Map<String, Object>> childList = group.get(workvalue);
				childList.add(map);
			} else {
				List<Map<String, Object>> childList = new ArrayList<Map<String, Object>>();
				childList.add(map);
				group.put(workvalue, childList);
			}
		}
		// Removing the group and putting it back moves it to the end. Example: groups A, waiting,
		// B come out as A, B, waiting.
		String key = "等待接收任务";
		if (group.containsKey(key)) {
			List<Map<String, Object>> values = group.get(key);
			group.remove(key);
			group.put(key, values);
		}
		return group;
	}

	/**
	 * 获取URL中查询部分（JSON）的值
	 */
	private String getDesiredUid(String url, String type) throws Exception {
		// A link without the scheme or without "?" yields null.
		String scheme = "alink://";
		if (url.indexOf(scheme) == -1) {
			return null;
		}
		int queryIndex = url.indexOf("?");
		if (queryIndex == -1) {
			return null;
		}
		String val = url.substring(queryIndex + 1);
		JSONObject obj = new JSONObject(val);
		return obj.optString(type);
	}

	/**
	 * 根据属性类型获取控件名称
	 */
	private String getControl(Element xml) {
		String type = xml.attributeValue("type");
		// A property with a value provider is shown as a ComboBox whatever its declared type, and
		// its type attribute is changed to match.
		if (!StringUtil.isNull(xml.attributeValue("valueProvider"))) {
			xml.attribute("type").setValue("valueProvider");
			type = "valueProvider";
		}
		if ("string".equals(type)) {
			return "TextInput";
		} else if ("long".equals(type) || "double".equals(type)) {
			return "NumericStepper";
		} else if ("boolean".equals(type)) {
			return "CheckBox";
		} else if ("timestamp".equals(type)) {
			return "DateField";
		} else if ("relation".equals(type)) {
			return "EntityField";
		} else if ("principal".equals(type)) {
			return "PrincipalSelectField";
		} else if ("valueProvider".equals(type)) {
			return "ComboBox";
		} else if ("DetailQuery".equals(type)) {
			return "DetailQuery";
		} else {
			return "TextInput";
		}
	}
}
