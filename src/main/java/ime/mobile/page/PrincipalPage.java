/*
 * Builds a mobile page that lists principals under slash-joined department paths and stores one
 * chosen value into the session's page data. The constructor reads the target field name from the
 * page XML. dataProcess merges any stack_param JSON into the page data's "$entity$" map and loads
 * principals and their groups through Hibernate. It builds a group tree with getTree and
 * getChildren, then flattens it with treeToList into a path-sorted "departments" list for the
 * template. The "save" Ajax service later writes the chosen value into that same "$entity$" map
 * under the field, found again by the data key that dataProcess puts in the context.
 */
package ime.mobile.page;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.mobile.MobileApp;
import ime.mobile.PageData;
import ime.mobile.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONObject;

public class PrincipalPage extends MobilePage {
	/**
	 * Key under which the "save" service stores the chosen value in "$entity$". It is read from
	 * the page XML's field attribute and carried over by clone.
	 */
	private String field;
	
	/**
	 * Orders tree nodes by ascending "id"; both ids must be Long.
	 */
	private class ComparatorDep implements Comparator<Map<String,Object>> {
		public int compare(Map<String, Object> o1, Map<String, Object> o2) {
			return ((Long)o1.get("id")).compareTo((Long)(o2.get("id")));
		}
	}
	
	/**
	 * Leaves field unset; clone assigns it after copy.
	 */
	public PrincipalPage() {
	}
	
	public PrincipalPage(MobileApp mobileApp, Element pageXml) {
		super(mobileApp, pageXml);
		this.templatePath = mobileApp.getTemplateName() + "/PrincipalPage.vm";
		load();
	}
	
	private void load() {
		// A page built without XML keeps field null.
		if (pageXml == null) return;
		
		this.field = this.pageXml.attributeValue("field");
	}
	
	public JSONObject doAjaxRequest(String service,JSONObject args) throws Exception {
		this.request = (HttpServletRequest)args.get("$request");
		if (this.request == null) { throw new Exception("无效的请求"); }
		
		// dataProcess adds "$entity$" only when stack_param was sent; save starts an empty one
		// otherwise.
		if ("save".equals(service)) {
			// A missing data key or page data that is no longer in the session ends the call with
			// an empty result and no change.
			String key = args.optString(PageData.DATAKEY);
			if (StringUtil.isNull(key)) return new JSONObject();
			PageData pageData = PageData.getPageData(request.getSession(),key);
			if (pageData == null) return new JSONObject();
			
			String value = args.optString("value");
			@SuppressWarnings("unchecked")
			Map<String,Object> entity = (Map<String,Object>)pageData.getData().get("$entity$");
			if (entity == null) {
				entity = new HashMap<String,Object>();
				pageData.getData().put("$entity$", entity);
			}
			// Overwrites any value already stored under field, including one merged in from
			// stack_param.
			entity.put(field, value);
		}
		
		return new JSONObject();
	}
	
	public MobilePage clone() {
		// The copy is built through the no-arg constructor, so field must be assigned here for the
		// copy's save service to write to the same key.
		PrincipalPage newPage = new PrincipalPage();
		copy(newPage);
		newPage.field = field;
		return newPage;
	}
	
	@SuppressWarnings("unchecked")
	public void dataProcess(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super.dataProcess(request, response);
		
		PageData pageData = this.getPageData();
		
		String stack = request.getParameter("stack_param");
		// stack_param is a JSON object. Its entries are merged into an existing "$entity$" map,
		// with incoming keys winning, or the map is created from them.
		if (!StringUtil.isNull(stack)) {
			if (pageData.getData().containsKey("$entity$")) {
				Map<String,Object> entity = (Map<String,Object>)pageData.getData().get("$entity$");
				entity.putAll((new JSONObject(stack)).getMap());
			} else {
				pageData.getData().put("$entity$",(new JSONObject(stack)).getMap());
			}
		}
		// Exposes the data key so the template can send it back to the "save" service.
		context.put(PageData.DATAKEY, pageData.getKey());
		
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			Session hsession = ctx.getHibernateSession();
			Query query = null;
			List list = null;
			
			Map<Long,List<Map<String,Object>>> principals = new HashMap<Long, List<Map<String,Object>>>();
			Map<Long,Map<String,Object>> gm = new HashMap<Long, Map<String,Object>>();
			
			// Leaves out principals with state 2 and those whose group id is below 6. Ordering by
			// parent id makes the first row carry the smallest parent id among these groups.
			query = hsession.createQuery("select p.id, p.name, p.loginId, p.group.id, p.group.name, p.group.parent.id from Principal p where p.state != :rmstate and p.group.id >= :gorup_id order by p.group.parent.id");
			query.setParameter("rmstate", 2);
			query.setParameter("gorup_id", 6L);
			list = query.list();
			
			long root = 6L;
			// With no rows, groups stays empty and departments ends up empty.
			if (!list.isEmpty()) root = (Long)(((Object[])list.get(0))[5]);
			for (Object entry : list) {
				Object[] record = (Object[])entry;
				Map<String,Object> principal = new HashMap<String,Object>();
				principal.put("id", record[0]);
				principal.put("name", record[1]);
				principal.put("loginId", record[2]);
				principal.put("group_id", record[3]);
				
				Long group_id = (Long)record[3];
				if (principals.containsKey(group_id)) {
					List<Map<String,Object>> ls = principals.get(group_id);
					ls.add(principal);
				} else {
					List<Map<String,Object>> ls = new ArrayList<Map<String,Object>>();
					ls.add(principal);
					principals.put(group_id, ls);
				}
				
				// Each group is recorded once, from the first principal row that names it.
				if (!gm.containsKey(group_id)) {
					Map<String,Object> group = new HashMap<String, Object>();
					group.put("id", record[3]);
					group.put("name", record[4]);
					group.put("ml_parent", record[5]);
					gm.put(group_id, group);
				}
			}
			
			List<Map<String,Object>> groups = new ArrayList<Map<String,Object>>(gm.values());
			// Parent groups with no principals of their own join too, up to the groups below 6, so
			// their subgroups reach the tree; the root is then the smallest parent id of them all.
			query = hsession.createQuery("select g.id, g.name, g.parent.id from Group g where g.id = :id");
			// The loop reads groups.size() on every pass, so ancestors appended inside it are
			// checked in turn. Example: a principal in group 9 with parent 8, and group 8 with
			// parent 5. Root starts at 8 and group 8 is fetched and appended. Its parent 5 is
			// below 6, so nothing is fetched, but root drops to 5, making 8 the top node and 9 its
			// child.
			for (int i = 0; i < groups.size(); i++) {
				Long parent = (Long)groups.get(i).get("ml_parent");
				if (parent >= 6L && !gm.containsKey(parent)) {
					Object[] record = (Object[])query.setParameter("id", parent).uniqueResult();
					// A parent id with no Group row is skipped; its subgroups reach the tree only
					// if that id ends up as the root.
					if (record != null) {
						Map<String,Object> group = new HashMap<String, Object>();
						group.put("id", record[0]);
						group.put("name", record[1]);
						group.put("ml_parent", record[2]);
						gm.put(parent, group);
						groups.add(group);
					}
				}
				root = Math.min(root, parent);
			}
			//构造机构树
			List<Map<String,Object>> tree = getTree(groups, root);
			// Only top-level nodes are sorted; child order follows HashMap iteration. With equal
			// paths, this order decides which group's principals come first.
			Collections.sort(tree, new ComparatorDep());
			// A TreeMap keeps paths in string order, so a parent path such as "A" sorts before
			// "A/B".
			Map<String,List<Map<String,Object>>> ps = new TreeMap<String, List<Map<String,Object>>>();
			//机构树转换成链表
			for (Map<String,Object> map : tree) {
				// A top-level path is just the group name. A group without principals gets no
				// entry but still passes its path down.
				String path = map.get("name").toString();
				// The first group seen for a path keeps it. A later group with the same path adds
				// its principals to it.
				if (!ps.containsKey(path)) {
					List<Map<String,Object>> pList = null;
					if (principals.containsKey(map.get("id"))) {
						pList = principals.get(map.get("id"));
					}
					if (pList != null) ps.put(path,pList);
				} else if (principals.containsKey(map.get("id"))) {
					// addAll writes into the list held in principals, so the first group's own
					// list grows too.
					ps.get(path).addAll(principals.get(map.get("id")));
				}
				treeToList((List<Map<String,Object>>)map.get("child"), path, principals, ps);
			}
			
			// Each entry becomes a map of name (the path) and users (its principals), in path
			// order.
			List<Map<String,Object>> departments = new ArrayList<Map<String,Object>>();
			for (Iterator<Map.Entry<String, List<Map<String,Object>>>> iterator = ps.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, List<Map<String,Object>>> entry = iterator.next();
				Map<String,Object> user = new HashMap<String, Object>();
				user.put("name",entry.getKey());
				user.put("users",entry.getValue());
				departments.add(user);
			}
			context.put("departments", departments);
		} catch (Exception e) {
			throw e;
		} finally {
			// The Hibernate context is closed whether the queries succeed or throw.
			EntityManagerUtil.closeSession(ctx); 
		} 
		
	}
	
	/**
	 * Depth-first walk that gives each child the path parent + "/" + name. It records the child's
	 * principals by the same first-wins, merge-later rule as the top level.
	 */
	private void treeToList(List<Map<String,Object>> list, String path, Map<Long,List<Map<String,Object>>> principals, Map<String,List<Map<String,Object>>> ps) {
		for (Map<String,Object> map : list) {
			StringBuilder sb = new StringBuilder();
			sb.append(path).append("/").append(map.get("name"));
			if (!ps.containsKey(sb.toString())) {
				List<Map<String,Object>> pList = null;
				if (principals.containsKey(map.get("id"))) {
					pList = principals.get(map.get("id"));
				}
				if (pList != null) ps.put(sb.toString(),pList);
			} else if (principals.containsKey(map.get("id"))) {
				ps.get(sb.toString()).addAll(principals.get(map.get("id")));
			}
			treeToList((List<Map<String,Object>>)map.get("child"), sb.toString(), principals, ps);
		}
	}
	
	/**
	 * Top-level nodes are the groups whose ml_parent equals root. Each gets a new node with id,
	 * name and a "child" list that getChildren fills.
	 */
	public List<Map<String,Object>> getTree(List<Map<String,Object>> list, long root) {
		List<Map<String,Object>> relist = new ArrayList<Map<String,Object>>();
		for (Map<String,Object> map : list) {
			if (((Long)(map.get("ml_parent"))).longValue() == root) {
				Map<String,Object> re = new HashMap<String, Object>();
				List<Map<String,Object>> children = new ArrayList<Map<String,Object>>();
				re.put("id", map.get("id"));
				re.put("name", map.get("name"));
				re.put("child", children);
				getChildren(map,list,children);
				relist.add(re);
			}
		}
		return relist;
	}
	
	/**
	 * Scans the whole list once per node and matches ml_parent to the node's id with equals, so
	 * both must be Long. Each match is filled recursively.
	 */
	private void getChildren(Map<String,Object> entity, List<Map<String,Object>> list, List<Map<String,Object>> children) {
		for (Map<String,Object> map : list) {
			if (((Long)(map.get("ml_parent"))).equals(entity.get("id"))) {
				Map<String,Object> re = new HashMap<String, Object>();
				List<Map<String,Object>> subChildren = new ArrayList<Map<String,Object>>();
				re.put("id", map.get("id"));
				re.put("name", map.get("name"));
				re.put("child", subChildren);
				children.add(re);
				getChildren(map,list,subChildren);
			}
		}
	}
	
}
