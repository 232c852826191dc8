/*
 * Drives the customer query page over real HTTP and checks each rendered count, row id list and
 * link against customers read directly through Hibernate. The db helper repeats the page's own
 * amount and sign-date conditions, so the database side and the page agree only while those bounds
 * match the page definition. Every list or paging request carries a datakey scraped from the first
 * page's QueryFilter link. The filter form has a second datakey of its own, which save and the
 * clear call use. Tests that insert customers remove them in finally blocks so that later counts
 * stay stable.
 */
package ime.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.services.DynamicEntityService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Browse records, filter records, delete a record, on the demo page query_customer
 * (pageSize 5). Other tests add customers too, so expected rows are read from the database.
 */
public class QueryJobsTest extends WebTestBase {
	private static final String PAGE = "/crm/query_customer.mxpt";

	@Test
	public void browse() throws Exception {
		String html = get(PAGE);
		assertEquals(200, status);
		// With no extra condition, the count covers every customer the page's own conditions
		// admit, so the page total must equal it.
		assertEquals(count(""), shown(html));
		// db at startNo 0 returns the first five ids in ascending order, so the page must list its
		// rows sorted by id.
		assertEquals(db("select id", " order by id", 0), ids(html));
		String key = find(html, "QueryFilter&_datakey_=([-0-9a-f]{36})");
		long first = ids(html).get(0);
		// The edit link's datakey is the list datakey and the row id joined by an underscore.
		assertTrue(html.contains("<a href=\"/crm/form_customer.mxpt?action=edit&parentQueryPageUID=query_customer&_mode_=on&_datakey_="
				+ key + "_" + first + "&id=" + first + "\">"));
		assertTrue(html.contains("href=\"?startNo=5&_datakey_=" + key + "\""));
		// Following the pager link under the same datakey must yield the ids db returns from
		// offset 5.
		assertEquals(db("select id", " order by id", 5), ids(get(PAGE + "?startNo=5&_datakey_=" + key)));
		// pages rendered at once link their rows under their own datakey
		for (String page : getAtOnce(PAGE, 10)) {
			String own = find(page, "QueryFilter&_datakey_=([-0-9a-f]{36})");
			// Each row link ends in "_<rowId>&id=", so group 1 captures only the datakey part.
			Matcher m = Pattern.compile("_datakey_=([-0-9a-f]{36})_\\d+&id=").matcher(page);
			// Checking for a match before the loop fails the page when it has no row link at all,
			// a case the do-while alone would let pass.
			assertTrue(page, m.find());
			do {
				assertEquals(own, m.group(1));
			} while (m.find());
		}
		// a query of one text column
		assertTrue(get("/crm/query_contact.mxpt").contains("刘一"));

		// The ajax query at startNo 5 must start with the same row the second HTML page showed.
		List<Map<String, Object>> list = list(query(key, 5));
		assertEquals(db("select id", " order by id", 5).get(0), list.get(0).get("id"));
		Map<String, Object> row = list.get(0);
		// The item template puts the row's name in bold, followed by a fixed label and the level
		// from the same row map.
		assertTrue(row.toString(), ((String) row.get("_ItemTemplateHtml")).startsWith("<b>" + row.get("name") + "</b> 等级 "
				+ row.get("level")));
	}

	@Test
	public void filter() throws Exception {
		String key = find(get(PAGE), "QueryFilter&_datakey_=([-0-9a-f]{36})");
		String form = get(PAGE + "?action=QueryFilter&_datakey_=" + key);
		// The filter form saves under its own datakey, which differs from the list key captured
		// above.
		String cond = find(form, "saveSOA.call\\(\\{_datakey_: \"([-0-9a-f]{36})\"");
		assertTrue(form.contains("<option value=\"2.0\">普通</option>"));
		// A link to a page with a twelve-hex-character name carries the filter datakey.
		assertTrue(form, Pattern.compile("<a href=\"/crm/[0-9a-f]{12}.mxpt\\?_datakey_=" + cond + "\"").matcher(form).find());
		// The back link returns to the list under the list key.
		assertTrue(form.contains("location.href = \"?_datakey_=" + key + "\""));

		// The name is matched as a substring and the level as 2.0, so the expected count uses name
		// like %value% and level equal to the long 2.
		save(form, cond, new JSONObject().put("Customer_name", "华").put("level", "2.0"));
		String html = get(PAGE + "?_datakey_=" + key);
		assertEquals(count(" and name like :v0 and level = :v1", "%华%", 2L), shown(html));
		assertTrue(html.contains("<b>华强机械</b>"));
		form = get(PAGE + "?action=QueryFilter&_datakey_=" + key);
		// Reopening the form shows the saved name value again.
		assertTrue(form.contains("<input name=\"Customer_name\" value=\"华\">"));

		// query_clear goes to the filter form's own page id with the filter datakey; afterwards
		// the list shows the unfiltered total again.
		ajax(find(form, "\"_mpage_\":\"([0-9a-f]{12})\""), "query_clear", "{\"_datakey_\":\"" + cond + "\"}");
		assertEquals(count(""), shown(get(PAGE + "?_datakey_=" + key)));
	}

	@Test
	public void delete() throws Exception {
		// Amount 1 and a sign date after the lower bound put the new row inside the page's
		// conditions, so the page can delete it.
		long id = insert(1, "2026-01-01");
		String key = find(get(PAGE), "QueryFilter&_datakey_=([-0-9a-f]{36})");
		String args = "{\"_datakey_\":\"" + key + "\",\"_mode_\":\"on\"";
		assertTrue(ajax("query_customer", "del", args + ",\"id\":" + id + "}").has("result"));
		assertTrue(db("select id", " and id = :v0", 0, id).isEmpty());
		// Without an id the call is rejected with an error message instead of a result.
		assertEquals("数据格式不准确", ajax("query_customer", "del", args + "}").get("error"));
		// a page without canDelete deletes nothing
		assertEquals("该页面不允许删除", ajax("query_leave", "del", args + ",\"id\":1}").get("error"));
		// The Leave row with id 1 still loads after the refused call.
		assertNotNull(DynamicEntityService.getEntity(1L, "Leave"));
	}

	/** The total is counted on the first page and kept in the page data for later pages. */
	@Test
	public void totalCountedOnFirstPage() throws Exception {
		String key = find(get(PAGE), "QueryFilter&_datakey_=([-0-9a-f]{36})");
		long total = count("");
		// The row is inserted after the first page was rendered, so the total stored for this
		// datakey is one short.
		long id = insert(1, "2026-01-01");
		try {
			// A later page reuses the total saved at first render and does not count the new row.
			assertEquals(total, shown(get(PAGE + "?startNo=5&_datakey_=" + key)));
			assertEquals(total, query(key, 5).get("total"));
			// Requesting the first page again recounts and includes the extra row.
			assertEquals(total + 1, shown(get(PAGE + "?_datakey_=" + key)));
		} finally {
			DynamicEntityService.removeEntity(id, "Customer", null);
		}
	}

	/**
	 * The page's val exps: amount between 0 and 100000*100 (by leftEntity_leftField, the bound
	 * under "...2") and signDate from 2000-01-01 (by uid).
	 */
	@Test
	public void valConditionsByUidAndByField() throws Exception {
		long before = shown(get(PAGE));
		// Amount 2e7 exceeds the 1e7 upper bound and the second row's sign date falls before the
		// lower bound, so only the third row passes, hence before + 1.
		long[] ids = { insert(2e7, "2026-01-01"), insert(1, "1999-01-01"), insert(1, "2026-01-01") };
		try {
			assertEquals(before + 1, shown(get(PAGE)));
		} finally {
			for (long id : ids) {
				DynamicEntityService.removeEntity(id, "Customer", null);
			}
		}
	}

	/** EntityField and PrincipalSelectField values become name_id conditions; rows carry both columns. */
	@Test
	public void relationAndPrincipalConditions() throws Exception {
		String key = find(get(PAGE), "QueryFilter&_datakey_=([-0-9a-f]{36})");
		String form = get(PAGE + "?action=QueryFilter&_datakey_=" + key);
		// Relation and principal values are posted as JSON text holding an id and a label.
		save(form, find(form, "saveSOA.call\\(\\{_datakey_: \"([-0-9a-f]{36})\""), new JSONObject()
				.put("industry", "{\"id\":2,\"label\":\"金融\"}").put("owner", "{\"id\":3,\"label\":\"李四\"}"));
		JSONObject result = query(key, 0);
		// Each chosen value becomes an equality on its _id column, here industry 2 and owner 3.
		long total = count(" and industry_id = :v0 and owner_id = :v1", 2L, 3L);
		assertTrue(total > 0);
		assertEquals(total, result.get("total"));
		// Each row carries the id column and a display column; the owner's display value is read
		// from owner_name, not owner_label.
		for (Map<String, Object> row : list(result)) {
			assertEquals(2L, row.get("industry_id"));
			assertEquals("金融", row.get("industry_label"));
			assertEquals(3L, row.get("owner_id"));
			assertEquals("李四", row.get("owner_name"));
		}
	}

	/**
	 * Posts query_save to the page id named in the form's own script, with the filter datakey and
	 * the value object sent as a JSON string.
	 */
	private static void save(String form, String cond, JSONObject value) throws Exception {
		ajax(find(form, "\"_mpage_\":\"([0-9a-f]{12})\""), "query_save",
				new JSONObject().put("_datakey_", cond).put("value", value.toString()).toString());
	}

	/**
	 * The ajax answer nests the payload twice under "result"; the inner map, which holds total and
	 * list, is wrapped again as a JSONObject.
	 */
	private static JSONObject query(String key, int startNo) throws Exception {
		JSONObject answer = ajax("query_customer", "query", "{\"_datakey_\":\"" + key + "\",\"startNo\":" + startNo + "}");
		return new JSONObject((Map<?, ?>) ((Map<?, ?>) answer.get("result")).get("result"));
	}

	/**
	 * Each list entry is a map keyed by entity name; only the Customer part is kept, in list
	 * order.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(JSONObject result) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Object o : (List<?>) result.get("list")) {
			rows.add((Map<String, Object>) ((Map<?, ?>) o).get("Customer"));
		}
		return rows;
	}

	/**
	 * Returns group 1 of the first match; if nothing matches, the assertion fails with the whole
	 * html as its message.
	 */
	private static String find(String html, String regex) {
		Matcher m = Pattern.compile(regex).matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	/**
	 * Reads the total from the count span in the page's summary text.
	 */
	private static long shown(String html) {
		return Long.parseLong(find(html, "共 <span id=\"count\">(\\d+)</span> 条"));
	}

	/**
	 * Collects row ids in document order from the li ids, giving an empty list when the page has
	 * no rows.
	 */
	private static List<Long> ids(String html) {
		List<Long> ids = new ArrayList<Long>();
		Matcher m = Pattern.compile("<li id=\"row_(\\d+)\">").matcher(html);
		while (m.find()) {
			ids.add(Long.valueOf(m.group(1)));
		}
		return ids;
	}

	/** One page (5 rows) of customers the demo page's own conditions let through, and more. */
	private static List<?> db(String select, String more, int startNo, Object... values) {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			// The fixed conditions use amount 0 to 1e7 and sign date from the start of 2000; more
			// is appended after them, so it must begin with " and" or " order by".
			Query<?> q = ctx.getHibernateSession().createQuery(select
					+ " from Customer where amount between :min and :max and signDate >= :from" + more);
			q.setParameter("min", 0d).setParameter("max", 1e7).setParameter("from", Timestamp.valueOf("2000-01-01 00:00:00"));
			// Extra values bind to v0, v1 and so on, in argument order, matching the names used in
			// more.
			for (int i = 0; i < values.length; i++) {
				q.setParameter("v" + i, values[i]);
			}
			// At most five rows, the page size, are returned from startNo; a count query yields a
			// single row.
			return q.setFirstResult(startNo).setMaxResults(5).list();
		} finally {
			// The session is closed even when the query throws.
			EntityManagerUtil.closeSession(ctx);
		}
	}

	private static long count(String more, Object... values) {
		// count(" and industry_id = :v0 and owner_id = :v1", 2L, 3L) binds v0 to 2 and v1 to 3 and
		// reads the single count row as a long.
		return ((Number) db("select count(*)", more, 0, values).get(0)).longValue();
	}

	/**
	 * Saves a Customer as a map entity with a fixed name and level 2, commits it and returns the
	 * generated id; callers remove the row themselves.
	 */
	private static long insert(double amount, String signDate) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", "测试客户");
		row.put("amount", amount);
		row.put("level", 2L);
		row.put("signDate", Timestamp.valueOf(signDate + " 00:00:00"));
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			Session session = ctx.getHibernateSession();
			Transaction tx = session.beginTransaction();
			// The entity name is passed explicitly because the row is a plain map.
			long id = (Long) session.save("Customer", row);
			tx.commit();
			return id;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
