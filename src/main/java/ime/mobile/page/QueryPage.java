/*
 * Drives a mobile list page over one entity. The constructor reads the page XML once; dataProcess
 * then fills the template context with rows, paging data, actions and flags, and render draws the
 * page. In the default on mode, rows come from an XmlQuery built from the Query/xmlQuery element.
 * Its filter values come from an optional condition sub-page plus constant values from the query's
 * where expressions, and convertResultSet and getRecordObject turn the result into per-entity
 * maps. In off mode, rows come from a child list kept in the session PageData under $children$,
 * which is loaded by HQL from the parent entity and edited in place by the del ajax service.
 */
package ime.mobile.page;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.query.XmlQuery;
import ime.core.services.DynamicEntityService;
import ime.core.utils.NumberUtil;
import ime.mobile.MobileApp;
import ime.mobile.MobileUI;
import ime.mobile.PageData;
import ime.mobile.util.StringUtil;
import ime.mobile.util.XmlUtil;
import ime.server.expression.ExpressionParser;
import ime.server.expression.ExpressionResult;
import ime.server.expression.ValueProviderFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONObject;

public class QueryPage extends MobilePage {

	private static Logger logger = Logger.getLogger(QueryPage.class);
	/**
	 * Shared by every instance; getCondition uses it to evaluate the right-hand constant
	 * expressions of the query's where clauses.
	 */
	private static ExpressionParser _expParser = new ExpressionParser(new ValueProviderFilter(null));
	/**
	 * Used by getRecordObject to turn Date column values into second-precision text; it is an
	 * instance field, so each page and each clone has its own formatter.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Created lazily by getConditionPage from conditionEl; clone does not copy it, so each clone
	 * builds its own on first use.
	 */
	private QueryPageCondition conditionPage = null;
	/**
	 * Offset of the first row to fetch, reset from the startNo request value on each query call or
	 * dataProcess call; a value of 0 also makes query count the total again.
	 */
	private int startNo = 0;
	/**
	 * Rows per page, taken from the pageSize attribute; a missing or non-numeric value falls back
	 * to 10.
	 */
	private int size = 10;

	/**
	 * NewAction and ItemAction elements as maps, each with an optional nested link map;
	 * dataProcess writes a datakey into that link map on every call, which is why clone copies
	 * both levels.
	 */
	private Map<String, Object> newAction;
	private Map<String, Object> itemAction;

	private boolean hasNewAction = false;
	private boolean hasItemAction = false;
	private boolean hasItemTemplate = false;

	private boolean canDelete = false;

	/**
	 * Velocity source evaluated once per row by the query ajax service; load sets it only when the
	 * ItemTemplate text is not rejected by StringUtil.isNull.
	 */
	private String itemTemplate;
	/**
	 * Row key the template shows as the label, derived from defaultField: for a field named owner,
	 * type relation gives owner_label, type principal gives owner_name, and any other type keeps
	 * owner. It stays null when the entity or the property is not found.
	 */
	private String labelField;

	/**
	 * Query/Condition element; getConditionPage builds a condition sub-page only when this element
	 * has child elements.
	 */
	private Element conditionEl;

	/**
	 * Leaves every field at its default; clone uses it and then copies the state over itself.
	 */
	public QueryPage() {
	}

	/**
	 * Picks the QueryPage.vm template under the app's template name and reads the page
	 * configuration right away.
	 */
	public QueryPage(MobileApp mobileApp, Element pageXml) {
		super(mobileApp, pageXml);
		this.templatePath = mobileApp.getTemplateName() + "/QueryPage.vm";
		load();
	}

	/**
	 * Reads all page-level settings from pageXml into fields. When there is no pageXml it returns
	 * at once, leaving the defaults: 10 rows, no actions, no item template and no delete.
	 */
	@SuppressWarnings("unchecked")
	private void load() {
		if (pageXml == null) {
			return;
		}
		try {
			// Integer.valueOf throws on non-numeric text, and the catch turns that into the
			// default of 10.
			this.size = Integer.valueOf(pageXml.attributeValue("pageSize", "10"));
		} catch (Exception e) {
			this.size = 10;
		}
		String euid = pageXml.attributeValue("entityUID");
		if (!StringUtil.isNull(euid)) {
			try {
				// Looks up the entity definition to learn the type of defaultField; any failure is
				// only logged, so the page still loads but without labelField.
				Element entityXml = XmlUtil.getEntityItemXml(euid);
				if (entityXml != null) {
					String defaultField = pageXml.attributeValue("defaultField");
					Element property = (Element) entityXml.selectSingleNode("property[@name=\""
							+ defaultField + "\"]");
					if (property != null) {
						if ("relation".equals(property.attributeValue("type"))) {
							this.labelField = defaultField + "_label";
						} else if ("principal".equals(property.attributeValue("type"))) {
							this.labelField = defaultField + "_name";
						} else {
							this.labelField = defaultField;
						}
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		this.conditionEl = (Element) pageXml.selectSingleNode("Query/Condition");

		Element newActionEl = (Element) pageXml.selectSingleNode("NewAction");
		if (newActionEl != null) {
			// The Link child is stored under the key link, which is the key that dataProcess and
			// copyAction look for.
			Map<String, Object> actionMap = XmlUtil.toMap(newActionEl);
			Element linkEl = newActionEl.element("Link");
			if (linkEl != null) {
				Map<String, Object> map = XmlUtil.toMap(linkEl);
				actionMap.put("link", map);
			}
			this.newAction = actionMap;
		}
		// Because the flag tracks the element itself, newAction is non-null exactly when
		// hasNewAction is true; the same holds for itemAction below.
		this.hasNewAction = newActionEl != null;

		Element itemActionEl = (Element) pageXml.selectSingleNode("ItemAction");
		if (itemActionEl != null) {
			Map<String, Object> actionMap = XmlUtil.toMap(itemActionEl);
			Element linkEl = itemActionEl.element("Link");
			if (linkEl != null) {
				Map<String, Object> map = XmlUtil.toMap(linkEl);
				actionMap.put("link", map);
			}
			this.itemAction = actionMap;
		}
		this.hasItemAction = itemActionEl != null;

		Element itEl = pageXml.element("ItemTemplate");
		String itValue = null;
		if (itEl == null) {
			itValue = null;
		} else {
			itValue = itEl.getStringValue();
		}
		// An absent element and text rejected by StringUtil.isNull both leave itemTemplate null
		// and the flag false.
		if (!StringUtil.isNull(itValue)) {
			this.hasItemTemplate = true;
			this.itemTemplate = itEl.getStringValue();
		} else {
			this.hasItemTemplate = false;
		}
		// Deletion stays off unless the attribute is exactly the string true.
		if ("true".equals(this.pageXml.attributeValue("canDelete"))) {
			this.canDelete = true;
		}
	}

	/**
	 * Builds a fresh page for reuse. copy handles inherited state, and the action maps are copied
	 * deeply enough that datakey writes into a link map do not reach this page. conditionEl and
	 * itemTemplate are shared; conditionPage and startNo are not copied, so the clone starts at
	 * offset 0 and builds its own condition page.
	 */
	@Override
	public MobilePage clone() {
		QueryPage newPage = new QueryPage();
		copy(newPage);
		newPage.newAction = copyAction(this.newAction);
		newPage.itemAction = copyAction(this.itemAction);
		newPage.hasNewAction = this.hasNewAction;
		newPage.hasItemAction = this.hasItemAction;
		newPage.hasItemTemplate = this.hasItemTemplate;
		newPage.canDelete = this.canDelete;

		newPage.itemTemplate = this.itemTemplate;

		newPage.conditionEl = this.conditionEl;
		newPage.labelField = this.labelField;
		newPage.size = this.size;
		return newPage;
	}

	/**
	 * A copy of an action map and of its link map, which dataProcess writes the datakey into.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> copyAction(Map<String, Object> action) {
		if (action == null) {
			return null;
		}
		Map<String, Object> copy = new HashMap<String, Object>(action);
		// Only the link map is copied again; all other values stay shared between the two maps.
		if (action.get("link") != null) {
			copy.put("link", new HashMap<String, Object>((Map<String, Object>) action.get("link")));
		}
		return copy;
	}

	/**
	 * Serves the query and del services for AJAX calls. args must carry the servlet request under
	 * $request, which is kept in this.request for helpers such as isQueryFilter. Any other service
	 * name returns an empty object.
	 */
	@Override
	public JSONObject doAjaxRequest(String service, JSONObject args) throws Exception {

		this.request = (HttpServletRequest) args.get("$request");

		if (this.request == null) {
			throw new Exception("无效的请求");
		}
		if ("query".equals(service)) {
			String datakey = args.optString(PageData.DATAKEY);
			// In off mode the list lives in the session rather than in the database, so a query
			// request gets an empty object back.
			if ("off".equals(args.optString("_mode_"))) {
				return new JSONObject();
			}

			// The paging offset comes from args and defaults to 0; an offset of 0 also makes query
			// count the total again.
			String value = args.optString("startNo");
			if (!StringUtil.isNull(value)) {
				startNo = NumberUtil.toInt(value);
			} else {
				startNo = 0;
			}
			PageData pageData = PageData.getPageData(this.request.getSession(),
					datakey);
			JSONObject queryJson = new JSONObject();
			// Points the condition page at the PageData that dataProcess stored under
			// $conditionPage$, so this call and the page render use the same key.
			QueryPageCondition conditionPage = getConditionPage();
			if (conditionPage != null) {
				if (pageData.getData().containsKey("$conditionPage$")) {
					PageData condPageData = (PageData) pageData.getData().get(
							"$conditionPage$");
					conditionPage.setDataKey(condPageData.getKey());
				}
			}
			Map<String, Object> result = null;
			if (conditionPage == null) {
				// datakey is passed so that query caches the total in that page's attributes
				// across paging calls.
				result = query(new HashMap<String, String>(), startNo, size, datakey);
			} else {
				result = query(
						superaddition(conditionPage.getConditionForm(request)),
						startNo, size, datakey);
			}
			// Each row's entity map receives its rendered HTML under _ItemTemplateHtml. One
			// Velocity context is reused, with entity replaced for each row.
			if (hasItemTemplate) {
				long total = ((Number) result.get("total")).longValue();
				if (total > 0) {
					// Rows are keyed by entity name, as built by getRecordObject, so this picks
					// the column map of the page's own entity.
					String entityName = pageXml.attributeValue("entityName");
					VelocityContext context = MobileUI.getTemplateEngine().newContext();
					List<Map<String, Map<String, Object>>> list = (List<Map<String, Map<String, Object>>>) result
							.get("list");
					for (Map<String, Map<String, Object>> map : list) {
						Map<String, Object> entity = map.get(entityName);
						context.put("entity", entity);
						String itemTemplateHtml = MobileUI.getTemplateEngine().evaluate(
								context, this.itemTemplate);
						entity.put("_ItemTemplateHtml", itemTemplateHtml);
					}
				}
			}
			queryJson.put("result", result);
			return queryJson;
		} else if ("del".equals(service)) {
			String datakey = args.optString(PageData.DATAKEY);
			String mode = args.optString("_mode_");
			String id = args.optString("id");
			// All three of datakey, mode and id are required, and the page must allow deletion
			// before anything is touched.
			if (StringUtil.isNull(datakey) || StringUtil.isNull(mode)
					|| StringUtil.isNull(id)) {
				throw new Exception("数据格式不准确");
			}
			if (!this.canDelete) {
				throw new Exception("该页面不允许删除");
			}
			if ("off".equals(mode)) {
				// The off-mode datakey has the form parentKey_suffix, and only the part before the
				// underscore finds the PageData that holds $children$. For example, abc_1 looks up
				// abc, while a_b_c splits into three parts and is rejected.
				String[] split = datakey.split("_");
				if (split.length == 2) {
					PageData pageData = PageData.getPageData(
							this.request.getSession(), split[0]);
					List<Map<String, Map<String, Object>>> children = (List<Map<String, Map<String, Object>>>) pageData
							.getData().get("$children$");
					if (children != null) {
						for (Map<String, Map<String, Object>> map : children) {
							Collection<Map<String, Object>> values = map.values();
							boolean isFind = false;
							// Each child row maps entity names to column maps; the first column
							// map whose id matches decides what happens to the row, and then the
							// inner loop stops.
							for (Map<String, Object> map2 : values) {
								if (!id.equals(StringUtil.getValue(map2.get("id")))) {
									continue;
								}
								// unsaved rows (id 0) are dropped, saved rows are only flagged
								if (NumberUtil.toLong(id) == 0L) {
									isFind = true;
								} else {
									map2.put("$delete$", true);
								}
								break;
							}
							if (isFind) {
								// Removal follows the inner loop and is directly followed by
								// break, so the outer iteration does not continue over the changed
								// list.
								children.remove(map);
								break;
							}
						}
						// Returns the remaining children, including rows that are only flagged
						// $delete$, so the total counts those rows too.
						JSONObject queryJson = new JSONObject();
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("total", children.size());
						map.put("list", children);
						queryJson.put("result", map);
						return queryJson;
					} else {
						throw new Exception("服务器异常");
					}
				} else {
					throw new Exception("数据格式不准确");
				}
			} else {
				// In on mode the entity is removed from storage by its numeric id, and
				// Long.valueOf throws on a non-numeric id. The method then falls through to the
				// empty response.
				DynamicEntityService.removeEntity(Long.valueOf(id),
						this.pageXml.attributeValue("entityName"), null);
			}
		}
		return new JSONObject();
	}

	/**
	 * True when the request asks for the condition (filter) view instead of the list; this.request
	 * must be set first.
	 */
	private boolean isQueryFilter() {
		String action = this.request.getParameter("action");
		if ("QueryFilter".equals(action)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the condition page once, and only when Query/Condition has at least one child
	 * element; otherwise it returns null on every call.
	 */
	private QueryPageCondition getConditionPage() {
		if (this.conditionPage == null && this.conditionEl != null
				&& this.conditionEl.elements().size() > 0) {
			this.conditionPage = new QueryPageCondition(mobileApp, this.conditionEl);
		}
		return this.conditionPage;
	}

	/**
	 * Creates a new PageData as a child of the one under key, registers it in the parent's data
	 * under its own key, and returns that new key. dataProcess uses it to give the NewAction form
	 * a fresh data slot on every render.
	 */
	private String getFormPageDataKey(String key, HttpServletRequest request) {
		PageData pageData = PageData.getPageData(request.getSession(), key);
		PageData pageData2 = PageData.create(request.getSession());
		pageData2.setParent(pageData);
		pageData.getData().put(pageData2.getKey(), pageData2);
		return pageData2.getKey();
	}

	/**
	 * Prepares the template context for one request. When the filter view is requested and a
	 * condition page exists, it hands the request to the condition page and skips the list.
	 * Otherwise it fills in the rows, paging data, actions and flags for render.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void dataProcess(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		super.dataProcess(request, response);
		// A missing _mode_ counts as on; only the value off switches to the session child list.
		String mode = getPageParameter("_mode_");
		if (StringUtil.isNull(mode)) {
			mode = "on";
		}
		PageData pageData = getPageData();

		QueryPageCondition conditionPage = getConditionPage();
		// The condition page's PageData is created once and kept under $conditionPage$, so later
		// calls, including the query ajax service, find it again.
		if ("off".equals(mode) == false && isQueryFilter() && conditionPage != null) {
			if (pageData.getData().containsKey("$conditionPage$")) {
				PageData condPageData = (PageData) pageData.getData().get(
						"$conditionPage$");
				conditionPage.setDataKey(condPageData.getKey());
			} else {
				PageData condPageData = PageData.create(request.getSession());
				conditionPage.setDataKey(condPageData.getKey());
				pageData.getData().put("$conditionPage$", condPageData);
			}
			conditionPage.dataProcess(request, response);
			return;
		} else {
			if (pageData.getData().containsKey("$conditionPage$")) {
				PageData condPageData = (PageData) pageData.getData().get(
						"$conditionPage$");
				conditionPage.setDataKey(condPageData.getKey());
			}
		}

		pageData.getData().put("$entityName$", pageXml.attributeValue("entityName"));

		this.context.put("_mode_", mode);

		this.context.put(PageData.DATAKEY, pageData.getKey());

		// stack_param carries a JSON object whose fields are merged into the parent page's
		// $entity$ map, or become that map if none exists. This step requires the page to have a
		// parent PageData.
		String stack = request.getParameter("stack_param");
		if (!StringUtil.isNull(stack)) {
			Map<String, Object> entity = (Map<String, Object>) pageData.getParent()
					.getData().get("$entity$");
			if (entity == null) {
				pageData.getParent().getData()
						.put("$entity$", new JSONObject(stack).getMap());
			} else {
				entity.putAll(new JSONObject(stack).getMap());
			}
		}
		this.context.put("canDelete", this.canDelete);
		this.context.put("labelField", labelField);
		String value = request.getParameter("startNo");
		if (StringUtil.isNull(value)) {
			startNo = 0;
		} else {
			startNo = NumberUtil.toInt(value);
		}
		// Reads the field rather than calling getConditionPage; the earlier call has already set
		// the field whenever the condition element has children.
		this.context.put("hasConditionPage", this.conditionPage != null);

		try {
			this.context.put("pageSize", this.size);
			// In on mode the rows come from the database query, called without a datakey.
			if (!"off".equals(mode)) {
				Map<String, Object> result;
				if (this.conditionPage == null) {
					result = query(new HashMap<String, String>(), startNo, this.size,
							null);
				} else {
					result = query(
							superaddition(this.conditionPage.getConditionForm(request)),
							startNo, this.size, null);
				}
				this.context.put("count", result.get("total"));
				this.context.put("data", result.get("list"));
			} else {
				// Off mode works on a copy of the session list; the rows inside the copy are still
				// the same map objects.
				List<Map<String, Map<String, Object>>> children = new ArrayList<Map<String, Map<String, Object>>>();
				List<Map<String, Map<String, Object>>> _children = (List<Map<String, Map<String, Object>>>) pageData
						.getData().get("$children$");
				if (_children != null) {
					children.addAll(_children);
				} else {
					// When no list is in the session yet and the page has a parent, child rows are
					// loaded from the database by their relation to the parent entity.
					if (pageData.getParent() != null) {
						Element formPageXml = null;
						Element itemActionEl = (Element) this.pageXml
								.selectSingleNode("ItemAction");
						if (itemActionEl != null) {
							Element linkEl = itemActionEl.element("Link");
							if (linkEl != null) {
								// Finds the FormPage whose uid equals the ItemAction link's form
								// attribute; each loaded row carries that element under $pageXml$.
								formPageXml = (Element) this.mobileApp
										.getAppXml()
										.selectSingleNode(
												"FormPage[@uid=\""
														+ linkEl.attributeValue("form")
														+ "\"]");
							}
						}
						PageData parentPageData = pageData.getParent();
						Map<String, Object> entity = (Map<String, Object>) parentPageData
								.getData().get("$entity$");
						String id = entity != null && entity.get("id") != null ? entity.get("id")
								.toString() : null;
						String relationField = (String) pageData.getData().get(
								"$relationField.name$");
						String entityName = pageXml.attributeValue("entityName");

						// Without a parent entity no query runs, and both count and data reflect
						// an empty list.
						if (entity != null) {
							StringBuilder sb = new StringBuilder();
							// For entity Order and relation field customer this builds: from Order
							// where customer_id = :parentId. The relation field name is read from
							// the session data under $relationField.name$.
							sb.append("from ").append(entityName).append(" where ")
									.append(relationField).append("_id = :parentId");
							List list = query(sb.toString(), "parentId",
									NumberUtil.toLong(id));
							if (list != null) {
								for (Object object : list) {
									Map<String, Map<String, Object>> row = new HashMap<String, Map<String, Object>>();
									// Each result map is copied and loses its $type$ key, then is
									// wrapped under the entity name, which gives the same row
									// shape that getRecordObject produces.
									Map<String, Object> child = new HashMap<String, Object>(
											(Map<String, Object>) object);
									child.remove("$type$");
									row.put(entityName, child);
									if (formPageXml != null) {
										Map<String, Object> xmlMap = new HashMap<String, Object>();
										xmlMap.put("pageXml", formPageXml);
										row.put("$pageXml$", xmlMap);
									}
									children.add(row);
								}
								// The list is cached only when the query found rows, because query
								// returns null for an empty result; an empty result is therefore
								// queried again on the next call.
								pageData.getData().put("$children$", children);
							}
						}
					}
				}
				this.context.put("count", children.size());
				this.context.put("data", children);
			}
		} catch (Exception e) {
			// Errors while building rows are only logged; count and data may then be missing, but
			// actions and flags are still filled in below.
			logger.error(e.getMessage(), e);
		}

		// The NewAction link gets a new child data key on every call, while ItemAction links reuse
		// this page's own key.
		if (this.hasNewAction) {
			if (this.newAction.containsKey("link")) {
				Map<String, Object> linkMap = (Map<String, Object>) this.newAction
						.get("link");
				linkMap.put("datakey", getFormPageDataKey(pageData.getKey(), request));
			}
		}
		this.context.put("NewAction", this.newAction);
		this.context.put("hasNewAction", this.hasNewAction);

		if (this.hasItemAction) {
			if (this.itemAction.containsKey("link")) {
				Map<String, Object> linkMap = (Map<String, Object>) this.itemAction
						.get("link");
				linkMap.put("datakey", pageData.getKey());
			}
		}
		this.context.put("ItemAction", this.itemAction);
		this.context.put("hasItemAction", this.hasItemAction);

		this.context.put("ItemTemplate", this.itemTemplate);
		this.context.put("hasItemTemplate", this.hasItemTemplate);
	}

	/**
	 * Draws the condition page instead of the list under the same test dataProcess uses. It reads
	 * the conditionPage field directly, so the condition page appears only if dataProcess has
	 * already created it.
	 */
	@Override
	public void render(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		this.request = request;
		String mode = getPageParameter("_mode_");
		if (StringUtil.isNull(mode)) {
			mode = "on";
		}
		if (!"off".equals(mode) && isQueryFilter() && this.conditionPage != null) {

			this.conditionPage.render(request, response);
			return;
		}
		super.render(request, response);
	}

	/**
	 * Expands picker values in the condition form. For each Query/Condition/Input whose name is in
	 * the form and whose control is EntityField or PrincipalSelectField, the JSON value is split
	 * into extra keys. For example, owner set to {"id":"5","label":"Sales"} adds owner_id=5, plus
	 * owner_label=Sales for EntityField or owner_name=Sales for PrincipalSelectField. The form is
	 * changed in place, and after a parse error it is returned with only the keys added so far.
	 */
	private Map<String, String> superaddition(Map<String, String> conditionForm) {
		try {
			List fieldList = this.pageXml
					.selectNodes("Query/Condition/Input");
			for (int i = 0; i < fieldList.size(); i++) {
				Element xml = (Element) fieldList.get(i);
				String name = xml.attributeValue("name");
				if ("EntityField".equals(xml.attributeValue("control"))) {
					if (conditionForm.containsKey(name)) {
						String value = conditionForm.get(name);
						JSONObject json = new JSONObject(value);
						conditionForm.put(name + "_id", json.optString("id"));
						conditionForm.put(name + "_label", json.optString("label"));
					}
				} else if ("PrincipalSelectField".equals(xml.attributeValue("control"))) {
					if (conditionForm.containsKey(name)) {
						String value = conditionForm.get(name);
						JSONObject json = new JSONObject(value);
						conditionForm.put(name + "_id", json.optString("id"));
						conditionForm.put(name + "_name", json.optString("label"));
					}
				}
			}
			return conditionForm;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return conditionForm;
	}

	/**
	 * Runs the configured Query/xmlQuery for one page of rows and returns a map holding total and
	 * list. Without that element the result is an empty list with total 0. The session context is
	 * closed in finally whether or not the query succeeds.
	 */
	private Map<String, Object> query(Map<String, String> conditionForm, int startNo,
			int size, String datakey) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		Element queryXml = (Element) this.pageXml.selectSingleNode("Query/xmlQuery");
		if (queryXml != null) {
			SessionContext ctx = null;
			try {
				ctx = EntityManagerUtil.currentContext();
				EntityManager em = ctx.getEntityManager();
				XmlQuery xmlQuery = XmlQuery.newInstance(em, queryXml, null,
						getCondition(queryXml, conditionForm));
				long total = 0;
				// the total is only counted for the first page and cached for later pages
				if (startNo == 0) {
					total = xmlQuery.getResultCount(ctx);
					// Cached as the total attribute of the page that datakey selects, so later
					// pages of the same query reuse it.
					setPageAttribute("total", total, datakey);
				} else {
					total = (Long) getPageAttribute("total", datakey);
				}
				// A zero total skips fetching rows entirely and returns an empty list.
				if (total > 0) {
					@SuppressWarnings("unchecked")
					List<Object> resultSet = xmlQuery.getResultList(ctx, startNo,
							size);
					if (!resultSet.isEmpty()) {
						// convertResultSet needs a head XML string at position 0 to map the
						// columns, so one is inserted unless the query already returned it.
						if (!(resultSet.get(0) instanceof String && ((String) resultSet.get(0)).indexOf("<head>") == 0)) {
							resultSet.add(0, xmlQuery.getHeadXml());
						}
					}
					map.put("total", total);
					map.put("list", convertResultSet(resultSet));
				} else {
					map.put("total", 0);
					map.put("list", new ArrayList<Map<String, Object>>());
				}
			} catch (Exception e) {
				throw e;
			} finally {
				EntityManagerUtil.closeSession(ctx);
			}
		} else {
			map.put("total", 0);
			map.put("list", new ArrayList<Map<String, Object>>());
		}
		return map;
	}

	/**
	 * Runs an HQL query in the current context, returns null instead of an empty list, and closes
	 * the context afterwards.
	 */
	@SuppressWarnings("unchecked")
	private List query(String hql) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			Session hsession = ctx.getHibernateSession();
			Query query = hsession.createQuery(hql);
			List list = query.list();
			return list.isEmpty() ? null : list;
		} catch (Exception e) {
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Like the single-argument form but binds one named parameter; dataProcess relies on the null
	 * result to avoid caching an empty child list.
	 */
	@SuppressWarnings("unchecked")
	private List query(String hql, String paramName, Object paramValue) throws Exception {
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			Session hsession = ctx.getHibernateSession();
			Query query = hsession.createQuery(hql);
			query.setParameter(paramName, paramValue);
			List list = query.list();
			return list.isEmpty() ? null : list;
		} catch (Exception e) {
			throw e;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * Adds fixed values from the query's where expressions to the condition form and returns null
	 * for a null form. For each exp with rightType val, the right expression is evaluated; on
	 * success (state 0) with a non-empty value it is stored under the exp's uid, or under
	 * leftEntity_leftField when there is no uid. For example, Order and status with a value of 3
	 * give Order_status=3. The second operand (rightType2 and right2) uses the same keys with 2
	 * appended, such as Order_status2. These values overwrite any form entries with the same key.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> getCondition(Element queryXml,
			Map<String, String> conditionForm) throws Exception {
		if (conditionForm == null) {
			return null;
		}
		List xmlList = queryXml.selectNodes("where//exp");
		for (int i = 0; i < xmlList.size(); i++) {
			Element xml = (Element) xmlList.get(i);
			if ("val".equals(xml.attributeValue("rightType"))) {
				String right = xml.attributeValue("right");
				Object value = null;
				ExpressionResult expResult = _expParser.calculate(right);
				if (expResult.getState() == 0) {
					value = expResult.getValue();
				}
				if (!StringUtil.isNull(value)) {
					if (xml.attribute("uid") != null) {
						conditionForm.put(xml.attributeValue("uid"),
								String.valueOf(value));
					} else {
						String left = xml.attributeValue("leftEntity") + "_"
								+ xml.attributeValue("leftField");
						conditionForm.put(left, String.valueOf(value));
					}
				}
			}
			if ("val".equals(xml.attributeValue("rightType2"))) {
				String right = xml.attributeValue("right2");
				Object value = null;
				ExpressionResult expResult = _expParser.calculate(right);
				if (expResult.getState() == 0) {
					value = expResult.getValue();
				}
				if (!StringUtil.isNull(value)) {
					if (xml.attribute("uid") != null) {
						conditionForm.put(xml.attributeValue("uid") + "2",
								String.valueOf(value));
					} else {
						String left = xml.attributeValue("leftEntity") + "_"
								+ xml.attributeValue("leftField") + "2";
						conditionForm.put(left, String.valueOf(value));
					}
				}
			}
		}
		return conditionForm;
	}

	/**
	 * Turns raw query rows into maps keyed by group name. A leading string that starts with <head>
	 * is parsed as the column description and is not treated as a row. Rows that are not arrays
	 * are wrapped into one-element arrays, so getRecordObject can index every row the same way.
	 */
	private List<Map<String, Map<String, Object>>> convertResultSet(
			List<?> resultSet) throws Exception {
		Element recordSetHeadXml = null;
		List<Map<String, Map<String, Object>>> result = new ArrayList<Map<String, Map<String, Object>>>();
		if ((resultSet == null) || (resultSet.size() == 0))
			return result;
		int startIndex = 0;
		if ((resultSet.get(0) instanceof String)
				&& (((String) resultSet.get(0)).indexOf("<head>") == 0)) {
			recordSetHeadXml = DocumentHelper.parseText(
					(String) resultSet.get(0)).getRootElement();
			startIndex = 1;
		}
		for (int i = startIndex; i < resultSet.size(); i++) {
			if (resultSet.get(i) instanceof Object[]) {
				result.add(getRecordObject((Object[]) resultSet.get(i), recordSetHeadXml));
			} else {
				Object[] record = new Object[1];
				record[0] = resultSet.get(i);
				result.add(getRecordObject(record, recordSetHeadXml));
			}
		}
		return result;
	}

	/**
	 * Walks the head XML children in order and consumes record columns left to right with one
	 * shared index, so the head must list columns in exactly the order the query returns them.
	 * Entity children fill a map under the entity's name, other children fill a map under other,
	 * and field children fill a map under field.
	 */
	private Map<String, Map<String, Object>> getRecordObject(Object[] record,
			Element headXml) throws Exception {
		int index = 0;
		Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
		@SuppressWarnings("unchecked")
		List<Element> xmlList = headXml.elements();
		for (int i = 0; i < xmlList.size(); i++) {
			Element xml = xmlList.get(i);
			@SuppressWarnings("unchecked")
			List<Element> fieldList = xml.elements("field");
			if (xml.getName().equals("Entity")) {
				Element entityXml = XmlUtil.getEntityItemXml(xml
						.attributeValue("uid"));
				for (int j = 0; j < fieldList.size(); j++) {
					Element fieldXml = fieldList.get(j);
					Element propXml = (Element) entityXml
							.selectSingleNode("property[@uid = '"
									+ fieldXml.attributeValue("uid") + "']");
					// When the entity definition has no property with this uid, the field
					// element's own name attribute is used instead.
					if (propXml == null) {
						propXml = fieldXml;
					}
					// Relation fields take two columns, the id and then the label. For a property
					// customer at index i, record[i] goes to customer_id and record[i+1] to
					// customer_label, and the index moves on by 2.
					if ("relation".equals(fieldXml.attributeValue("type"))) {
						Map<String, Object> entityValue = result.get(entityXml
								.attributeValue("name"));
						if (entityValue == null) {
							entityValue = new HashMap<String, Object>();
							result.put(entityXml.attributeValue("name"),
									entityValue);
						}
						String name = propXml.attributeValue("name") + "_id";
						entityValue.put(name, record[index]);
						index++;

						name = propXml.attributeValue("name") + "_label";
						entityValue.put(name, record[index]);
						index++;
					} else if ("principal".equals(fieldXml
							.attributeValue("type"))) {
						// Principal fields likewise take two columns, stored under name_id and
						// name_name.
						Map<String, Object> entityValue = result.get(entityXml
								.attributeValue("name"));
						if (entityValue == null) {
							entityValue = new HashMap<String, Object>();
							result.put(entityXml.attributeValue("name"),
									entityValue);
						}
						String name = propXml.attributeValue("name") + "_id";
						entityValue.put(name, record[index]);
						index++;

						name = propXml.attributeValue("name") + "_name";
						entityValue.put(name, record[index]);
						index++;
					} else {
						Map<String, Object> entityValue = result.get(entityXml
								.attributeValue("name"));
						if (entityValue == null) {
							entityValue = new HashMap<String, Object>();
							result.put(entityXml.attributeValue("name"),
									entityValue);
						}
						// Plain fields take one column; dates become text through format, and all
						// other values pass through unchanged.
						String name = propXml.attributeValue("name");
						entityValue.put(
								name,
								record[index] instanceof Date ? format
										.format((Date) record[index])
										: record[index]);
						index++;
					}
				}
			} else if ("other".equals(xml.getName())) {
				// Each field of an other group takes one column and is stored under its alias.
				for (int j = 0; j < fieldList.size(); j++) {
					Map<String, Object> entityValue = result.get("other");
					if (entityValue == null) {
						entityValue = new HashMap<String, Object>();
						result.put("other", entityValue);
					}
					Element fieldXml = fieldList.get(j);
					String name = fieldXml.attributeValue("alias");
					entityValue.put(
							name,
							record[index] instanceof Date ? format
									.format((Date) record[index])
									: record[index]);
					index++;
				}
			} else if ("field".equals(xml.getName())) {
				// A field element is itself one column, stored under its alias when one exists and
				// under its name otherwise.
				Map<String, Object> entityValue = result.get("field");
				if (entityValue == null) {
					entityValue = new HashMap<String, Object>();
					result.put("field", entityValue);
				}
				Attribute alias = xml.attribute("alias");
				String name;
				if (alias != null) {
					name = alias.getValue();
				} else {
					name = xml.attributeValue("name");
				}
				entityValue.put(
						name,
						record[index] instanceof Date ? format
								.format((Date) record[index])
								: record[index]);
				index++;
			}
		}
		return result;
	}
}
