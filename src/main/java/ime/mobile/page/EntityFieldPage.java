/*
 * Lists the records of one entity that is named in the page XML, showing each record's id and one
 * label column, with an optional substring filter and paging. It also stores a picked value in
 * session page data under "$entity$". The constructor reads the configuration through load.
 * dataProcess fills the Velocity context with the first result page. doAjaxRequest answers the
 * "query" service with JSON and the "save" service by writing into page data. Both paths overwrite
 * startNo from the request before they query.
 */
package ime.mobile.page;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.mobile.MobileApp;
import ime.mobile.PageData;
import ime.mobile.util.StringUtil;
import ime.mobile.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.hibernate.Query;
import org.hibernate.Session;
import org.json.JSONObject;

public class EntityFieldPage extends MobilePage {

    private static Logger logger = Logger.getLogger(EntityFieldPage.class);

    /**
     * Random per instance, but clone copies it, so every clone renders the same "pageUUID" into
     * the template.
     */
    private String pageUUID = UUID.randomUUID().toString();

    /**
     * startNo is reset on each query or dataProcess from the "startNo" parameter. size is the page
     * size from the "pageSize" attribute.
     */
    private int startNo = 0, size = 10;

    /**
     * labelField is the HQL column, the request parameter name that carries the filter text, and
     * the key of the label in each result map.
     */
    private String entityName, title, field, labelField = "name";

    public EntityFieldPage() {
    }

    public EntityFieldPage(MobileApp mobileApp, Element pageXml) {
        super(mobileApp, pageXml);
        this.templatePath = mobileApp.getTemplateName() + "/EntityFieldPage.vm";
        this.load();
    }

    /**
     * Looks up the entity's XML by the page's entityUID and takes its name and label. Any failure
     * is logged and not thrown, so the fields keep their prior values.
     */
    @SuppressWarnings("unchecked")
    private void load() {
        if (this.pageXml == null) {
            return;
        }
        try {
            this.field = pageXml.attributeValue("field");
            Element entityXml = XmlUtil.getEntityItemXml(pageXml
                    .attributeValue("entityUID"));
            this.entityName = entityXml.attributeValue("name");

            this.labelField = pageXml.attributeValue("labelField", this.labelField);
            this.title = entityXml.attributeValue("label");

            try {
                // pageSize="20" gives 20, a missing attribute gives 10, and "abc" falls into the
                // catch and also gives 10.
                this.size = Integer.valueOf(pageXml.attributeValue("pageSize", "10"));
            } catch (Exception e) {
                this.size = 10;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public JSONObject doAjaxRequest(String service, JSONObject args)
            throws Exception {
        // The request is needed for the session lookup in the "save" branch.
        request = (HttpServletRequest) args.get("$request");
        if (request == null) {
            throw new Exception("无效的请求");
        }
        if ("query".equals(service)) {
            Map<String, Object> param = new HashMap<String, Object>();
            // optString yields "" for a missing key, and an empty filter adds no where clause, so
            // every row matches.
            String value = args.optString(this.labelField);
            if (value != null && !"".equals(value))
                param.put(this.labelField, value);

            // "20" sets startNo to 20, while "" or "x" set it to 0.
            value = args.optString("startNo");
            if (value != null && !"".equals(value)) {
                try {
                    this.startNo = Integer.valueOf(value);
                } catch (Exception e) {
                    this.startNo = 0;
                }
            } else
                this.startNo = 0;

            JSONObject queryJson = new JSONObject();
            SessionContext ctx = null;
            try {
                ctx = EntityManagerUtil.currentContext();
                Session hsession = ctx.getHibernateSession();

                Map<String, Object> map = new HashMap<String, Object>();
                // total counts all matching rows while result holds one page. With 23 matches,
                // size 10 and startNo 20, total is 23 and result has 3 rows.
                map.put("total", getResultCount(hsession, this.entityName, param));
                map.put("result", executeQuery(hsession, this.entityName, param, this.startNo, this.size));
                queryJson.put("query", map);
            } catch (Exception e) {
                throw e;
            } finally {
                // Runs whether or not the queries throw, so the Hibernate session is released on
                // both paths.
                EntityManagerUtil.closeSession(ctx);
            }
            return queryJson;
        } else if ("save".equals(service)) {
            // A missing datakey, or page data no longer in the session, returns an empty object
            // and saves nothing.
            String key = args.optString(PageData.DATAKEY);
            if (StringUtil.isNull(key)) {
                return new JSONObject();
            }
            PageData pageData = PageData.getPageData(
                    request.getSession(), key);
            if (pageData == null)
                return new JSONObject();
            String value = args.optString("value");
            // This is the map dataProcess builds from stack_param; without one it starts empty.
            Map<String, Object> entity = (Map<String, Object>) pageData.getData()
                    .get("$entity$");
            if (entity == null) {
                entity = new HashMap<String, Object>();
                pageData.getData().put("$entity$", entity);
            }
            // Stores the string under the configured field, or "" when the args carry no "value".
            entity.put(this.field, value);
        }
        return new JSONObject();
    }

    @Override
    public MobilePage clone() {
        // startNo is not copied, so a clone starts at 0 until its first request sets it.
        EntityFieldPage newPage = new EntityFieldPage();
        copy(newPage);
        newPage.pageUUID = this.pageUUID;
        newPage.entityName = this.entityName;
        newPage.field = this.field;
        newPage.labelField = this.labelField;
        newPage.title = this.title;
        newPage.size = this.size;
        return newPage;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void dataProcess(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Must run first, because it sets request and creates context, and getPageData and the
        // context puts below need both.
        super.dataProcess(request, response);

        PageData pageData = getPageData();

        // The stack_param JSON object is merged into "$entity$", and its keys overwrite equal keys
        // that are already there.
        String stack = request.getParameter("stack_param");
        if (!StringUtil.isNull(stack)) {
            if (pageData.getData().containsKey("$entity$")) {
                Map entity = (Map) pageData.getData().get("$entity$");
                entity.putAll(new JSONObject(stack).getMap());
            } else {
                pageData.getData().put("$entity$", new JSONObject(stack).getMap());
            }
        }

        // The template gets this page data's key, so later "save" calls that send it write into
        // the same map.
        this.context.put(PageData.DATAKEY, pageData.getKey());
        this.context.put("pageUUID", this.pageUUID);
        this.context.put("labelField", this.labelField);

        Map<String, Object> param = new HashMap<String, Object>();
        String value = request.getParameter(this.labelField);
        if (value != null && !"".equals(value)) {
            param.put(this.labelField, value);
        }

        value = request.getParameter("startNo");
        if (!StringUtil.isNull(value)) {
            try {
                this.startNo = Integer.valueOf(value);
            } catch (Exception e) {
                this.startNo = 0;
            }
        } else
            this.startNo = 0;

        this.context.put("title", this.title);

        SessionContext ctx = null;
        try {
            ctx = EntityManagerUtil.currentContext();
            Session hsession = ctx.getHibernateSession();

            this.context.put("count", getResultCount(hsession, this.entityName, param));

            this.context.put("data", executeQuery(hsession, this.entityName, param, this.startNo, this.size));
        } catch (Exception e) {
            throw e;
        } finally {
            EntityManagerUtil.closeSession(ctx);
        }
    }

    /**
     * Builds, for example, "select count(*) from Order where name like :name" and binds "%ab%" for
     * input "ab", so matching is by substring. Without a filter it counts the whole entity.
     */
    public long getResultCount(Session hsession, String entityName,
            Map<String, Object> param) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("select count(*) from ").append(entityName);
        if (param != null && !param.isEmpty() && param.containsKey(this.labelField)) {
            sb.append(" where ").append(this.labelField).append(" like ")
                    .append(":").append(this.labelField);
        }

        Query query = hsession.createQuery(sb.toString());

        if (param != null && !param.isEmpty() && param.containsKey(this.labelField)) {
            query.setParameter(this.labelField, "%" + param.get(this.labelField) + "%");
        }

        return ((Number) query.uniqueResult()).longValue();
    }

    /**
     * Uses the same where clause as getResultCount, so the count and the page agree. startNo is
     * the row offset. A size of 0 or less sets no limit. Each Object[] row of id and label becomes
     * a map keyed "id" and labelField.
     */
    private List<Map<String, Object>> executeQuery(Session hsession, String entityName,
            Map<String, Object> param, int startNo, int size) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("select id, ").append(this.labelField).append(" from ").append(entityName);

        if (param != null && !param.isEmpty() && param.containsKey(this.labelField)) {
            sb.append(" where ").append(this.labelField).append(" like ")
                    .append(":").append(this.labelField);
        }

        Query query = hsession.createQuery(sb.toString());

        if (param != null && !param.isEmpty() && param.containsKey(this.labelField)) {
            query.setParameter(this.labelField, "%" + param.get(this.labelField) + "%");
        }

        query.setFirstResult(startNo);
        if (size > 0) {
            query.setMaxResults(size);
        }

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List list = query.list();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Object[] record = (Object[]) iterator.next();
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("id", record[0]);
            m.put(this.labelField, record[1]);
            result.add(m);
        }

        return result;
    }
}
