/*
 * Drives the customer form end to end: creating and editing a record with typed fields, and
 * picking an industry and a person through picker pages that write into the form's page data. It
 * also covers a related record shown read only, and per-user permission on edit links. The rest
 * call DynamicEntityUtil, FormPage and PrincipalPage directly for value conversion, entity maps,
 * field filling, system fields, dictionaries, XPath quoting and the department tree. Records are
 * read back through a Hibernate session and DynamicEntityService.
 */
package ime.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.services.DynamicEntityService;
import ime.mobile.page.FormPage;
import ime.mobile.page.PrincipalPage;
import ime.mobile.util.DynamicEntityUtil;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Create, view, edit a record, pick a related record, pick a person, see a related record,
 * permission on a link, then the rules they rest on.
 */
public class FormJobsTest extends WebTestBase {

	/**
	 * Prefix of each customer-form URL opened from the customer list; tests append the action and
	 * its parameters.
	 */
	private static final String FORM = "/crm/form_customer.mxpt?parentQueryPageUID=query_customer&action=";

	private static String find(String regex, String html) {
		Matcher m = Pattern.compile(regex).matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	/** The uid of the n-th picker (0 industry, 1 owner) of a customer form. */
	private static String picker(String html, int n) {
		// Steps through go('/crm/...') calls in page order, so n = 1 returns the second; fewer
		// matches fail the test.
		Matcher m = Pattern.compile("go\\('/crm/(\\w+)\\.mxpt'").matcher(html);
		for (int i = 0; i <= n; i++) {
			assertTrue(html, m.find());
		}
		return m.group(1);
	}

	/** The stored Customer of that name, read back through the store. */
	private static Map<String, Object> customer(String name) throws Exception {
		SessionContext ctx = EntityManagerUtil.currentContext();
		Long id;
		try {
			// max(id) takes the newest record when a name was used before.
			id = (Long) ctx.getHibernateSession().createQuery("select max(id) from Customer where name = :n")
					.setParameter("n", name).uniqueResult();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
		return DynamicEntityService.getEntity(id, "Customer");
	}

	/** A new-customer form opened from the list's NewAction; its datakey. */
	private static String newForm() throws Exception {
		String list = get("/crm/query_customer.mxpt");
		return find("action=create&[^\"]*_datakey_=([-0-9a-f]{36})", list);
	}

	private static JSONObject save(String service, String datakey, String fields) throws Exception {
		// Splices the fixed header fields into the given JSON by dropping its opening brace, so
		// fields must start with "{".
		return ajax("form_customer", service, "{\"_datakey_\":\"" + datakey + "\",\"_mode_\":\"on\","
				+ "\"parentQueryPageUID\":\"query_customer\"," + fields.substring(1));
	}

	@Test
	public void createViewEdit() throws Exception {
		login("admin", "admin123");
		String key = newForm();
		String html = get(FORM + "create&_datakey_=" + key);
		assertTrue(html, html.contains("<h1>新建实体</h1>"));
		// Level options carry decimal values and region options carry codes.
		assertTrue(html.contains("<option value=\"2.0\">普通</option>"));
		assertTrue(html.contains("<option value=\"south\">华南</option>"));
		assertTrue(html.contains("<button type=\"submit\">保存</button>"));
		String name = "create-" + System.nanoTime();
		// Every value goes as text: numbers, a date, dictionary values, a boolean, and both
		// pickers as JSON {id, label}.
		assertTrue(save("create", key, "{\"id\":\"\",\"name\":\"" + name + "\",\"amount\":\"12.5\",\"signDate\":\"2026-03-04\","
				+ "\"level\":\"2.0\",\"region\":\"south\",\"vip\":\"true\",\"industry\":\"{\\\"id\\\":2,\\\"label\\\":\\\"金融\\\"}\","
				+ "\"owner\":\"{\\\"id\\\":3,\\\"label\\\":\\\"李四\\\"}\"}").has("result"));

		Map<String, Object> row = customer(name);
		// The store holds typed values: amount as a double, the date as a midnight Timestamp,
		// level as a long and vip as a boolean. Each picker is split into _id and _label (_name
		// for the person), and the creator fields are filled from the logged-in admin.
		assertEquals(12.5, row.get("amount"));
		assertEquals(Timestamp.valueOf("2026-03-04 00:00:00"), row.get("signDate"));
		assertEquals(2L, row.get("level"));
		assertEquals("south", row.get("region"));
		assertEquals(true, row.get("vip"));
		assertEquals(Arrays.asList(2L, "金融", 3L, "李四"),
				Arrays.asList(row.get("industry_id"), row.get("industry_label"), row.get("owner_id"), row.get("owner_name")));
		assertEquals(Arrays.asList(1L, "管理员"), Arrays.asList(row.get("FM_CreatePrinId"), row.get("FM_CreatePrinName")));
		assertTrue(row.get("FM_CreateTime") instanceof Timestamp);

		Object id = row.get("id");
		// An existing record's datakey is the key with _id appended.
		html = get(FORM + "edit&id=" + id + "&_datakey_=" + key + "_" + id);
		assertTrue(html, html.contains("<h1>编辑实体</h1>"));
		assertTrue(html.contains("type=\"date\" name=\"signDate\" value=\"2026-03-04\""));
		// level shows as the integer 2 in data-value, not as the option's decimal.
		assertTrue(html.contains("name=\"level\" data-value=\"2\""));
		assertTrue(html.contains("name=\"vip\" checked"));
		assertTrue(html.contains("name=\"industry\" value=\"{&quot;id&quot;:2,&quot;label&quot;:&quot;金融&quot;}\""));
		assertTrue(html.contains("name=\"owner\" value=\"{&quot;id&quot;:3,&quot;label&quot;:&quot;李四&quot;}\""));

		// The text "null" and an empty date clear those columns, while level, absent from the
		// request, keeps its stored value.
		assertTrue(save("edit", key + "_" + id, "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"amount\":\"null\","
				+ "\"signDate\":\"\",\"vip\":\"false\"}").has("result"));
		row = customer(name);
		assertEquals(Arrays.asList(null, null, false, 2L),
				Arrays.asList(row.get("amount"), row.get("signDate"), row.get("vip"), row.get("level")));
		// An edit with an empty id is refused as an unclear record.
		assertEquals("记录不明确", save("edit", key + "_" + id, "{\"id\":\"\",\"name\":\"x\"}").get("error"));

		// view needs no datakey; the fields are disabled and there is no save button.
		html = get("/crm/form_customer.mxpt?action=view&id=" + id);
		assertTrue(html, html.contains("<h1>查看实体</h1>"));
		assertTrue(html.contains("value=\"" + name + "\" disabled>"));
		assertFalse(html.contains("保存"));
		// no action: a plain view
		assertTrue(get("/crm/form_customer.mxpt").contains("<h1>查看</h1>"));
	}

	@Test
	public void pickRelated() throws Exception {
		login("admin", "admin123");
		String key = newForm();
		String html = get(FORM + "create&_datakey_=" + key);
		String picker = picker(html, 0);
		// stack_param carries the form's typed values, which come back into the form after the
		// choice.
		html = get("/crm/" + picker + ".mxpt?_datakey_=" + key + "&stack_param=%7B%22name%22%3A%22stacked%22%7D");
		assertTrue(html, html.contains("<h1>行业</h1>"));
		assertTrue(html.contains("data-id=\"10\" onclick=\"return choose(this)\">建筑</a>"));
		assertFalse(html.contains(">通信</a>"));
		long total = Long.parseLong(find("<span id=\"count\">(\\d+)</span>", html));

		// name filters the list, and startNo 10 returns a page whose first row has id 11 with
		// total unchanged.
		Map<?, ?> query = query(picker, "{\"name\":\"金\"}");
		assertEquals(1L, query.get("total"));
		assertEquals("金融", ((Map<?, ?>) ((List<?>) query.get("result")).get(0)).get("name"));
		query = query(picker, "{\"startNo\":\"10\"}");
		assertEquals(total, query.get("total"));
		assertEquals(11L, ((Map<?, ?>) ((List<?>) query.get("result")).get(0)).get("id"));

		// save writes the choice into the form's page data under the shared datakey.
		ajax(picker, "save", "{\"_datakey_\":\"" + key + "\",\"value\":\"{\\\"id\\\":5,\\\"label\\\":\\\"零售\\\"}\"}");
		html = get(FORM + "create&_datakey_=" + key);
		assertTrue(html, html.contains("name=\"name\" value=\"stacked\""));
		assertTrue(html.contains("name=\"industry\" value=\"{&quot;id&quot;:5,&quot;label&quot;:&quot;零售&quot;}\""));
		String name = "related-" + System.nanoTime();
		// The JSON pair is stored split into industry_id and industry_label.
		save("create", key, "{\"name\":\"" + name + "\",\"industry\":\"{\\\"id\\\":5,\\\"label\\\":\\\"零售\\\"}\"}");
		assertEquals(Arrays.asList(5L, "零售"), Arrays.asList(customer(name).get("industry_id"), customer(name).get("industry_label")));

		// a picker opened with no stack_param still takes the choice
		assertTrue(pickWithoutStack(picker, "教育").contains("name=\"industry\" value=\"{&quot;id&quot;:3,&quot;label&quot;:&quot;教育&quot;}\""));
		// a picker page that names no labelField lists by name
		assertTrue(get("/lite/industry.mxpt").contains(">建筑</a>"));
	}

	/** A new form's picker, opened with no stack_param, saves {id 3, label}; the form then. */
	private static String pickWithoutStack(String picker, String label) throws Exception {
		// A fresh new form each time, so earlier choices do not carry over.
		String key = newForm();
		get("/crm/" + picker + ".mxpt?_datakey_=" + key);
		ajax(picker, "save", "{\"_datakey_\":\"" + key + "\",\"value\":\"{\\\"id\\\":3,\\\"label\\\":\\\"" + label + "\\\"}\"}");
		return get(FORM + "create&_datakey_=" + key);
	}

	private static Map<?, ?> query(String picker, String params) throws Exception {
		// Two maps deep: the ajax result holds query, which holds total and the result rows.
		return (Map<?, ?>) ((Map<?, ?>) ajax(picker, "query", params).get("result")).get("query");
	}

	@Test
	public void pickPerson() throws Exception {
		login("admin", "admin123");
		String key = newForm();
		String html = get(FORM + "create&_datakey_=" + key);
		String picker = picker(html, 1);
		html = get("/crm/" + picker + ".mxpt?_datakey_=" + key + "&stack_param=%7B%7D");
		// departments by path in path order, each with its principals; a removed principal is left out;
		// 市场部 has none of its own
		assertTrue(html, html.replaceAll("\\s+", "").contains("<h2>总部</h2><ul><li><ahref=\"#\"data-id=\"1\"onclick=\"returnchoose(this)\">管理员</a></li></ul>"
				+ "<h2>总部/市场部/推广组</h2><ul><li><ahref=\"#\"data-id=\"5\"onclick=\"returnchoose(this)\">赵六</a></li></ul>"
				+ "<h2>总部/技术部</h2><ul><li><ahref=\"#\"data-id=\"3\"onclick=\"returnchoose(this)\">李四</a></li></ul>"
				+ "<h2>总部/销售部</h2><ul><li><ahref=\"#\"data-id=\"2\"onclick=\"returnchoose(this)\">张三</a></li></ul>"));
		assertFalse(html.contains("王五"));

		ajax(picker, "save", "{\"_datakey_\":\"" + key + "\",\"value\":\"{\\\"id\\\":2,\\\"label\\\":\\\"张三\\\"}\"}");
		html = get(FORM + "create&_datakey_=" + key);
		assertTrue(html, html.contains("name=\"owner\" value=\"{&quot;id&quot;:2,&quot;label&quot;:&quot;张三&quot;}\""));
		String name = "person-" + System.nanoTime();
		save("create", key, "{\"name\":\"" + name + "\",\"owner\":\"{\\\"id\\\":2,\\\"label\\\":\\\"张三\\\"}\"}");
		// The person pair is stored as owner_id and owner_name.
		assertEquals(Arrays.asList(2L, "张三"), Arrays.asList(customer(name).get("owner_id"), customer(name).get("owner_name")));

		// a picker opened with no stack_param still takes the choice
		assertTrue(pickWithoutStack(picker, "李四").contains("name=\"owner\" value=\"{&quot;id&quot;:3,&quot;label&quot;:&quot;李四&quot;}\""));
	}

	@Test
	public void relatedRecord() throws Exception {
		login("admin", "admin123");
		// field names the customer field whose related record is shown, and value carries that
		// record's id; the page uses the related form file's layout, read only.
		String html = get("/crm/form_customer.mxpt?field=industry&value=%7B%22id%22%3A1%7D");
		assertTrue(html, html.contains("<h1>查看</h1>"));
		// the form file's layout: code above name, no remark
		assertTrue(html.indexOf("name=\"code\" value=\"I01\" disabled") < html.indexOf("name=\"name\" value=\"制造\" disabled"));
		assertTrue(html.contains("name=\"name\" value=\"制造\" disabled"));
		assertFalse(html.contains("remark"));
		assertFalse(html.contains("保存"));
	}

	@Test
	public void linkPermission() throws Exception {
		// The customer edit link, under a datakey the session need not hold.
		String edit = FORM + "edit&id=1&_datakey_=p_1";
		// The first user may create but not edit, the second user and admin may edit, so the save
		// button follows the edit link's permission.
		login("zhangsan", "123456");
		assertFalse(get(edit).contains("保存"));
		assertTrue(get(FORM + "create").contains("保存"));
		// the Link is the one under the parent query page, which asks no permission
		assertTrue(get("/crm/form_contact.mxpt?parentQueryPageUID=query_contact&action=edit&id=1&_datakey_=c_1").contains("保存"));
		login("lisi", "123456");
		assertTrue(get(edit).contains("保存"));
		login("admin", "admin123");
		assertTrue(get(edit).contains("保存"));
	}

	/** A field element as the form XML holds it. */
	private static List<Element> fields(String xml) throws Exception {
		List<Element> list = new ArrayList<Element>();
		// The wrapping root lets several sibling field elements parse as one document.
		for (Object o : DocumentHelper.parseText("<f>" + xml + "</f>").getRootElement().elements()) {
			list.add((Element) o);
		}
		return list;
	}

	@Test
	public void convertValue() throws Exception {
		// null, empty, blank and the text "null" convert to null for both controls.
		for (String blank : new String[] { null, "", "  ", "null" }) {
			assertNull(DynamicEntityUtil.convertValue(blank, "DateField"));
			assertNull(DynamicEntityUtil.convertValue(blank, "TextInput"));
		}
		// A CheckBox is true only for "1" or "true", so "on" gives false.
		assertEquals(true, DynamicEntityUtil.convertValue("1", "CheckBox"));
		assertEquals(true, DynamicEntityUtil.convertValue("true", "CheckBox"));
		assertEquals(false, DynamicEntityUtil.convertValue("on", "CheckBox"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Dates become epoch milliseconds in the local zone: DateField keeps only the day, and
		// DateTimeEntry needs both date and time, giving null for a date alone.
		assertEquals(f.parse("2026-03-04 00:00:00").getTime(), DynamicEntityUtil.convertValue("2026-03-04", "DateField"));
		// a date field keeps the date of a text with time
		assertEquals(f.parse("2026-03-04 00:00:00").getTime(), DynamicEntityUtil.convertValue("2026-03-04 10:20:30", "DateField"));
		assertEquals(f.parse("2026-03-04 10:20:30").getTime(), DynamicEntityUtil.convertValue("2026-03-04 10:20:30", "DateTimeEntry"));
		assertNull(DynamicEntityUtil.convertValue("2026-03-04", "DateTimeEntry"));
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 9);
		today.set(Calendar.MINUTE, 30);
		today.set(Calendar.SECOND, 0);
		// TimeEntry puts the time on today's date; the check compares whole seconds because the
		// calendar's milliseconds are not zeroed.
		long time = (Long) DynamicEntityUtil.convertValue("09:30", "TimeEntry");
		assertEquals(today.getTimeInMillis() / 1000, time / 1000);
		assertEquals("abc", DynamicEntityUtil.convertValue("abc", "TextInput"));

		// requests convert dates at the same time
		final long expected = f.parse("2026-03-04 10:20:30").getTime();
		// Four threads convert 500 times each and collect any wrong value or exception, so
		// conversion must give the same result when called from several threads at once.
		final List<Object> wrong = Collections.synchronizedList(new ArrayList<Object>());
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int n = 0; n < 500; n++) {
					try {
						Object value = DynamicEntityUtil.convertValue("2026-03-04 10:20:30", "DateTimeEntry");
						if (!Long.valueOf(expected).equals(value)) {
							wrong.add(value);
						}
					} catch (Exception e) {
						wrong.add(e);
					}
				}
			});
			threads[i].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		assertEquals(new ArrayList<Object>(), wrong);
	}

	@Test
	public void convertEntityMap() throws Exception {
		List<Element> fields = fields("<field name='d' control='DateField'/><field name='e' control='EntityField'/>"
				+ "<field name='p' control='PrincipalSelectField'/><field name='q' control='EntityField'/>"
				+ "<field name='FM_CreatePrinId' control='TextInput'/><field name='WF_State' control='TextInput'/>"
				+ "<field name='t' control='TextInput'/><field name='missing' control='TextInput'/>");
		// Expected values: an empty date becomes the text "null", and the pickers split into
		// _id/_label and _id/_name. The empty picker {} keeps the q_id and q_label sent alongside
		// it. The system fields are dropped, a field absent from the args is left out, and every
		// value comes back as a string.
		JSONObject args = new JSONObject("{\"d\":\"\",\"e\":\"{\\\"id\\\":7,\\\"label\\\":\\\"L\\\"}\","
				+ "\"p\":\"{\\\"id\\\":2,\\\"label\\\":\\\"张三\\\"}\",\"q\":\"{}\",\"q_id\":\"4\",\"q_label\":\"old\","
				+ "\"FM_CreatePrinId\":\"9\",\"WF_State\":\"1\",\"t\":\"x\"}");
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("d", "null");
		expected.put("e_id", "7");
		expected.put("e_label", "L");
		expected.put("p_id", "2");
		expected.put("p_name", "张三");
		expected.put("q_id", "4");
		expected.put("q_label", "old");
		expected.put("t", "x");
		assertEquals(expected, DynamicEntityUtil.convertEntityMap(fields, args));
		// The JSON object's map gives the same result as the JSONObject itself.
		assertEquals(new HashMap<String, Object>(expected), DynamicEntityUtil.convertEntityMap(fields, args.getMap()));
	}

	@Test
	public void setValue() throws Exception {
		List<Element> fields = fields("<field name='d' control='DateField'/><field name='t' control='TimeEntry'/>"
				+ "<field name='b' control='DateField'/><field name='e' control='EntityField'/>"
				+ "<field name='p' control='PrincipalSelectField'/><field name='n' control='TextInput' value='old'/>"
				+ "<field name='k' control='TextInput' value='kept'/><field name='dt' control='DateTimeEntry'/>");
		Map<String, Object> entity = new HashMap<String, Object>();
		entity.put("d", Timestamp.valueOf("2026-03-04 10:20:30"));
		entity.put("t", Timestamp.valueOf("2026-03-04 10:20:30"));
		entity.put("b", "bad");
		entity.put("e_id", 7L);
		entity.put("e_label", "L");
		entity.put("p_id", 2L);
		entity.put("p_name", "张三");
		entity.put("n", null);
		entity.put("dt", Timestamp.valueOf("2026-03-04 10:20:30"));
		// Fills each value attribute from the entity: dates as yyyy-MM-dd, times as HH:mm and
		// date-times in full. A non-date value in a date field and a null both give empty, pickers
		// give JSON {id, label}, and a field with no entry keeps its value.
		DynamicEntityUtil.setValue(entity, fields);
		List<String> values = new ArrayList<String>();
		for (Element el : fields) {
			values.add(el.attributeValue("value"));
		}
		assertEquals(Arrays.asList("2026-03-04", "10:20", "", "{\"id\":7,\"label\":\"L\"}", "{\"id\":2,\"label\":\"张三\"}", "", "kept",
				"2026-03-04 10:20:30"), values);

		// From a JSONObject, a JSON null leaves the field's value as it was, while a text replaces
		// it.
		DynamicEntityUtil.setValue(new JSONObject("{\"n\":\"new\",\"k\":null}"), fields);
		assertEquals("new", fields.get(5).attributeValue("value"));
		assertEquals("kept", fields.get(6).attributeValue("value"));
	}

	@Test
	public void systemFieldsAndDictionaries() throws Exception {
		// Names are matched regardless of case, and only listed FM_ names count, so FM_Other is
		// not a system field.
		for (String f : new String[] { "domainId", "FM_CreatePrinId", "fm_updatetime", "WF_State", "WF_WorkItemId" }) {
			assertTrue(f, DynamicEntityUtil.isSystemField(f));
		}
		assertFalse(DynamicEntityUtil.isSystemField("name"));
		assertFalse(DynamicEntityUtil.isSystemField("FM_Other"));

		// Entries come as ordered value/label maps: CustomerLevel values are doubles, and Region
		// values are codes.
		List<Map<String, Object>> levels = DynamicEntityUtil.getValueProvider("level", "CustomerLevel");
		assertEquals(1.0, levels.get(0).get("value"));
		assertEquals("重要", levels.get(0).get("label"));
		List<Map<String, Object>> regions = DynamicEntityUtil.getValueProvider("region", "Region");
		assertEquals("north", regions.get(0).get("value"));
		assertEquals("华南", regions.get(1).get("label"));
	}

	@Test
	public void quoteXPath() throws Exception {
		// Private and static, so it is reached by reflection and invoked with a null target.
		Method quote = FormPage.class.getDeclaredMethod("quoteXPath", String.class);
		quote.setAccessible(true);
		// A value with one kind of quote is wrapped in the other; one with both must still select
		// exactly the matching Link in a parsed document.
		assertEquals("\"a'b\"", quote.invoke(null, "a'b"));
		assertEquals("'a\"b'", quote.invoke(null, "a\"b"));
		Document doc = DocumentHelper.parseText("<q><Link formAction='x' id='1'/><Link formAction=\"a&quot;b'c\" id='2'/></q>");
		String both = (String) quote.invoke(null, "a\"b'c");
		assertEquals("2", ((Element) doc.selectSingleNode("//Link[@formAction=" + both + "]")).attributeValue("id"));
	}

	@Test
	public void departmentTree() {
		List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		// Each pair is {id, parent id}: 6 under 5, 7 and 8 under 6, 9 under 7.
		long[][] links = { { 6, 5 }, { 7, 6 }, { 9, 7 }, { 8, 6 } };
		for (long[] link : links) {
			Map<String, Object> g = new HashMap<String, Object>();
			g.put("id", link[0]);
			g.put("name", "g" + link[0]);
			g.put("ml_parent", link[1]);
			groups.add(g);
		}
		// Starting from 5, getTree returns its children as roots with their own children nested
		// under child, siblings kept in input order: one root 6 holding 7 and 8, with 9 under 7.
		List<Map<String, Object>> tree = new PrincipalPage().getTree(groups, 5L);
		assertEquals(1, tree.size());
		List<?> children = (List<?>) tree.get(0).get("child");
		assertEquals(Arrays.asList(7L, 8L), Arrays.asList(((Map<?, ?>) children.get(0)).get("id"), ((Map<?, ?>) children.get(1)).get("id")));
		Map<?, ?> grandchild = (Map<?, ?>) ((List<?>) ((Map<?, ?>) children.get(0)).get("child")).get(0);
		assertEquals(Arrays.asList(9L, "g9"), Arrays.asList(grandchild.get("id"), grandchild.get("name")));
	}
}
