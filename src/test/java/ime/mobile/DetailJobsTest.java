/*
 * Covers master-detail editing: contacts added, edited or removed in off mode under a customer
 * form live in session page data and reach the store only when the customer is saved. masterDetail
 * drives this through pages and ajax services. The other tests feed hand-built PageData trees to
 * DynamicEntityUtil's getFamilyChildren, convertFamilyChildren and findPageDataEntity. The helpers
 * pull datakeys out of rendered HTML and read rows back through a Hibernate session.
 */
package ime.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.mobile.util.DynamicEntityUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.junit.Test;

/**
 * Master-detail rows, then the rules it rests on.
 */
public class DetailJobsTest extends WebTestBase {

	private static String find(String regex, String html) {
		Matcher m = Pattern.compile(regex).matcher(html);
		// Fails with the HTML as the message when nothing matches; otherwise returns the first
		// group of the first match.
		assertTrue(html, m.find());
		return m.group(1);
	}

	/** The rows of that entity matching the HQL condition, in id order. */
	private static List<?> rows(String hql, Object value) {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			// value binds to :v and the id ordering is appended, so the HQL passed in must not
			// order by itself; the session context is closed even when the query fails.
			return ctx.getHibernateSession().createQuery(hql + " order by id").setParameter("v", value).list();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/** The datakey of the contact list of a customer form. */
	private static String listKey(String form) {
		// The off-mode contact list link carries its own datakey, distinct from the form's.
		return find("go\\('/crm/query_contact.mxpt', '([-0-9a-f]{36})', '&_mode_=off'\\)", form);
	}

	/** The contact list of a customer form in off mode (the form's values as stack_param). */
	private static String detail(String form, String stack) throws Exception {
		return get("/crm/query_contact.mxpt?_mode_=off&_datakey_=" + listKey(form) + "&stack_param=" + URLEncoder.encode(stack, "UTF-8"));
	}

	/** Adds a contact row to the open contact list through its NewAction form; the form's datakey. */
	private static String addContact(String list, String name) throws Exception {
		String datakey = find("action=create&[^\"]*_datakey_=([-0-9a-f]{36})", list);
		// The new row's form is opened before the create call, as a browser would; the empty id
		// marks the row as new.
		assertTrue(get("/crm/form_contact.mxpt?action=create&parentQueryPageUID=query_contact&_mode_=off&_datakey_=" + datakey)
				.contains("保存"));
		ajax("form_contact", "create", "{\"_datakey_\":\"" + datakey + "\",\"_mode_\":\"off\",\"parentQueryPageUID\":\"query_contact\","
				+ "\"id\":\"\",\"name\":\"" + name + "\",\"phone\":\"139\"}");
		return datakey;
	}

	@Test
	public void masterDetail() throws Exception {
		login("zhangsan", "123456");
		String key = find("action=create&[^\"]*_datakey_=([-0-9a-f]{36})", get("/crm/query_customer.mxpt"));
		String form = get("/crm/form_customer.mxpt?action=create&parentQueryPageUID=query_customer&_datakey_=" + key);
		// nanoTime keeps the customer name unique, so the queries below match only this record.
		String name = "detail-" + System.nanoTime();
		String stack = "{\"name\":\"" + name + "\"}";
		String list = detail(form, stack);
		String listKey = listKey(form);
		addContact(list, "甲");
		// Each add works on a freshly rendered list page.
		addContact(detail(form, stack), "乙");
		String formKey = addContact(detail(form, stack), "丙");
		list = detail(form, stack);
		assertTrue(list, list.contains(">甲</a>") && list.contains(">乙</a>") && list.contains(">丙</a>"));
		// An unsaved row's temporary id is $ followed by a UUID.
		String tempId = find("id=(\\$[-0-9a-f]{36})\">丙</a>", list);
		// an unsaved row leaves the page data
		ajax("query_contact", "del", "{\"_datakey_\":\"" + listKey + "_" + tempId + "\",\"_mode_\":\"off\",\"id\":\"" + tempId + "\"}");
		assertFalse(detail(form, stack).contains(">丙</a>"));
		// its form, opened again, shows what was typed
		assertTrue(get("/crm/form_contact.mxpt?action=create&parentQueryPageUID=query_contact&_mode_=off&id=" + tempId
				+ "&_datakey_=" + formKey).contains("name=\"name\" value=\"丙\""));

		// Saving the customer in on mode writes it with its pending contacts: two remain because
		// the third was removed, each carrying the customer's name as customer_label.
		ajax("form_customer", "create", "{\"_datakey_\":\"" + key + "\",\"_mode_\":\"on\",\"parentQueryPageUID\":\"query_customer\",\"name\":\"" + name + "\"}");
		Map<?, ?> parent = (Map<?, ?>) rows("from Customer where name = :v", name).get(0);
		List<?> children = rows("from Contact where customer_id = :v", parent.get("id"));
		assertEquals(2, children.size());
		Map<?, ?> a = (Map<?, ?>) children.get(0), b = (Map<?, ?>) children.get(1);
		assertEquals(Arrays.asList("甲", name, "乙", name),
				Arrays.asList(a.get("name"), a.get("customer_label"), b.get("name"), b.get("customer_label")));

		Object id = parent.get("id");
		// An existing record's form takes key_id as its datakey.
		form = get("/crm/form_customer.mxpt?action=edit&parentQueryPageUID=query_customer&id=" + id + "&_datakey_=" + key + "_" + id);
		list = detail(form, stack);
		assertTrue(list, list.contains("&id=" + a.get("id") + "\">甲</a>") && list.contains("&id=" + b.get("id") + "\">乙</a>"));
		listKey = listKey(form);
		String rowKey = listKey + "_" + a.get("id");
		assertTrue(get("/crm/form_contact.mxpt?action=edit&parentQueryPageUID=query_contact&_mode_=off&id=" + a.get("id")
				+ "&_datakey_=" + rowKey).contains("name=\"name\" value=\"甲\""));
		// Like the delete below, this edit changes only page data until the parent is saved.
		ajax("form_contact", "edit", "{\"_datakey_\":\"" + rowKey + "\",\"_mode_\":\"off\",\"parentQueryPageUID\":\"query_contact\","
				+ "\"id\":\"" + a.get("id") + "\",\"name\":\"甲改\",\"phone\":\"138\"}");
		// a saved row is only marked until the parent is saved
		ajax("query_contact", "del", "{\"_datakey_\":\"" + listKey + "_" + b.get("id") + "\",\"_mode_\":\"off\",\"id\":\"" + b.get("id") + "\"}");
		assertFalse(detail(form, stack).contains(">乙</a>"));
		// Still two stored rows after the off-mode edit and delete.
		assertEquals(2, rows("from Contact where customer_id = :v", id).size());

		// The parent's edit applies both changes: the edited contact keeps its id with the new
		// name and phone, and the marked one is deleted.
		ajax("form_customer", "edit", "{\"_datakey_\":\"" + key + "_" + id + "\",\"_mode_\":\"on\",\"parentQueryPageUID\":\"query_customer\","
				+ "\"id\":\"" + id + "\",\"name\":\"" + name + "\"}");
		children = rows("from Contact where customer_id = :v", id);
		assertEquals(1, children.size());
		Map<?, ?> c = (Map<?, ?>) children.get(0);
		assertEquals(Arrays.asList(a.get("id"), "甲改", "138", name),
				Arrays.asList(c.get("id"), c.get("name"), c.get("phone"), c.get("customer_label")));
		assertTrue(rows("from Contact where id = :v", b.get("id")).isEmpty());
		// a row form under page data the session no longer holds reads the record, if there is one
		String stale = "/crm/form_contact.mxpt?action=edit&parentQueryPageUID=query_contact&_mode_=off&_datakey_=";
		assertTrue(get(stale + UUID.randomUUID() + "_1&id=" + a.get("id")).contains("name=\"name\" value=\"甲改\""));
		// Random datakeys are not in the session; a deleted id must give a 500 page that is not a
		// NullPointerException trace.
		String gone = get(stale + UUID.randomUUID() + "_1&id=" + b.get("id"));
		assertEquals(500, status);
		assertFalse(gone, gone.contains("NullPointerException"));

		// A row delete whose datakey lacks the _id suffix is rejected as badly formed data.
		assertEquals("数据格式不准确", ajax("query_contact", "del", "{\"_datakey_\":\"" + listKey + "\",\"_mode_\":\"off\",\"id\":\"1\"}").get("error"));
	}

	private static Map<String, Object> map(Object... pairs) {
		// Arguments alternate key and value.
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Uses the name as key; with a parent, links both ways and stores the child in the parent's
	 * data under its name.
	 */
	private static PageData pageData(PageData parent, String name, Object... pairs) {
		PageData pd = new PageData();
		pd.setKey(name);
		pd.setData(map(pairs));
		if (parent != null) {
			pd.setParent(parent);
			parent.getData().put(name, pd);
		}
		return pd;
	}

	/** A row of a detail list: the entity and the XML of the form that edits it. */
	private static Map<String, Map<String, Object>> row(Map<String, Object> entity) {
		Map<String, Map<String, Object>> row = new HashMap<String, Map<String, Object>>();
		row.put("Contact", entity);
		// The row's form XML comes from the loaded crm app, so that app must load here.
		row.put("$pageXml$", map("pageXml", MobileUI.getMobileApp("crm").getAppXml().selectSingleNode("FormPage[@uid='form_contact']")));
		return row;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void familyChildren() throws Exception {
		PageData form = pageData(null, "form", "$PROP_ENTITYNAME$", "Customer");
		List<Object> rows = new ArrayList<Object>();
		pageData(form, "contacts$customer", "$entityName$", "Contact", "$children$", rows);
		List<Map<String, Object>> nested = new ArrayList<Map<String, Object>>(Arrays.asList(
				map("id", "$t3", "name", "孙"), map("id", 9L, "name", "未改")));
		Map<String, Object> children = map("Contact$Contact$sub$contact", nested);
		// Six rows: new with a temporary id, modified with a text id, unchanged, marked for
		// delete, new with nested children, and one with no $pageXml$.
		rows.add(row(map("id", "$t1", "name", "新", "$modified$", true)));
		rows.add(row(map("id", "5", "name", "改", "$modified$", true)));
		rows.add(row(map("id", 6L, "name", "旧")));
		rows.add(row(map("id", 7L, "name", "删", "$delete$", true)));
		rows.add(row(map("id", "$t2", "name", "父", "$modified$", true, "$children", children)));
		rows.add(map("Contact", map("id", "$t4")));

		// Keys read parent entity$child entity$field. A new row's link fields point at the $parent
		// placeholder and a modified saved row's are null, while the row without $pageXml$ is left
		// out, which leaves five.
		Map<String, Object> family = DynamicEntityUtil.getFamilyChildren(form, "$parent");
		List<Map<String, Object>> list = (List<Map<String, Object>>) family.get("Customer$Contact$contacts$customer");
		assertEquals(5, list.size());
		assertEquals(map("id", "$t1", "name", "新", "$modified$", true,
				"contacts$customer_id", "$parent.id", "contacts$customer_label", "$parent.label"), list.get(0));
		assertEquals(map("id", "5", "name", "改", "$modified$", true, "contacts$customer_id", null, "contacts$customer_label", null), list.get(1));
		assertSame(children, list.get(4).get("$children"));

		Map<String, Object> result = new HashMap<String, Object>();
		// Keys gain a $level$ prefix and the $modified$ and $children marks are stripped. The
		// unchanged rows are dropped, and nested children move up a level, so the $2$ list holds
		// only its new row.
		DynamicEntityUtil.convertFamilyChildren(family, 1, result);
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> e : (List<Map<String, Object>>) result.get("$1$Customer$Contact$contacts$customer")) {
			names.add((String) e.get("name"));
			assertFalse(e.containsKey("$modified$") || e.containsKey("$children"));
		}
		assertEquals(Arrays.asList("新", "改", "删", "父"), names);
		assertEquals(Arrays.asList(map("id", "$t3", "name", "孙")), result.get("$2$Contact$Contact$sub$contact"));
	}

	@Test
	public void findPageDataEntity() {
		PageData root = pageData(null, "root");
		PageData child = pageData(root, "child");
		Map<String, Map<String, Object>> a = new HashMap<String, Map<String, Object>>();
		a.put("Contact", map("id", "$x"));
		child.getData().put("$children$", new ArrayList<Object>(Arrays.asList(a)));
		Map<String, Map<String, Object>> b = new HashMap<String, Map<String, Object>>();
		b.put("Contact", map("id", 5L));
		pageData(child, "grandchild", "$children$", new ArrayList<Object>(Arrays.asList(b)));

		// The search covers the $children$ lists of the whole tree below the root and compares ids
		// as text, so "5" finds id 5L and an unknown id gives null.
		assertSame(a, DynamicEntityUtil.findPageDataEntity("$x", root));
		assertSame(b, DynamicEntityUtil.findPageDataEntity("5", root));
		assertNull(DynamicEntityUtil.findPageDataEntity("6", root));
	}
}
