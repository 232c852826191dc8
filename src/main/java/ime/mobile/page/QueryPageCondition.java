/*
 * Builds a query-condition form page whose inputs are the Input child elements of the page XML and
 * whose values live in session page data under dataKey. At load, each EntityField or
 * PrincipalSelectField input gets its own picker page, an EntityFieldPage or PrincipalPage built
 * from generated XML, whose uid is kept by input name. dataProcess fills the form from stored
 * values and hands the template each input's attributes, picker uid and value provider data. The
 * "query_save" and "query_clear" Ajax services replace or wipe the stored values, and
 * getConditionForm reads them back as strings.
 */
package ime.mobile.page;

import ime.mobile.MobileApp;
import ime.mobile.PageData;
import ime.mobile.util.DynamicEntityUtil;
import ime.mobile.util.StringUtil;
import ime.mobile.util.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryPageCondition extends MobilePage {
	/**
	 * One parser shared by all instances for the generated picker XML.
	 */
	private static SAXReader reader = new SAXReader();
	/**
	 * Maps an input name to the uid of the picker page made for it; only inputs with a picker
	 * control have an entry.
	 */
	private Map<String, String> fieldMap = new HashMap<String, String>();
	
	/**
	 * Session key of the page data holding the condition values, set from outside. While it is
	 * null, the form starts empty and getConditionForm returns an empty map.
	 */
	private String dataKey = null;

	public QueryPageCondition(){}

	public QueryPageCondition(MobileApp mobileApp, Element pageXml) {
		super(mobileApp, pageXml);
		this.templatePath = mobileApp.getTemplateName() + "/QueryPageCondition.vm";
		load();

	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public String getDataKey() {
		return dataKey;
	}

	private void load() {
		if (pageXml == null)
			return;
		List els = pageXml.selectNodes("Input");
		for (Object o : els) {
			Element el = (Element) o;
			String type = el.attributeValue("control");
			if ("EntityField".equalsIgnoreCase(type)) {
				String entityUid = el.attributeValue("entityUID");
				// labelField falls back to "name" when the attribute is absent.
				String labelField = el.attributeValue("labelField","name");
				String field = el.attributeValue("name");
				
				StringBuilder sb = new StringBuilder();
				// Attribute values are joined in without escaping, so a value containing a quote
				// or angle bracket makes the parse fail, and the input is skipped with no picker.
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
					.append("<Entity entityUID=\"").append(entityUid).append("\"")
					.append(" labelField=\"").append(labelField).append("\"")
					.append(" field=\"").append(field).append("\"")
					.append(" pageSize=\"").append(10).append("\">")
					.append("</Entity>");
				Document doc = null;
				try {
					doc = reader.read(new StringReader(sb.toString()));
				} catch (Exception e) {
					continue;
				}
				// Only the page's uid is kept here; dataProcess later hands it to the template as
				// pageUid.
				EntityFieldPage page = new EntityFieldPage(mobileApp, doc.getRootElement());
				fieldMap.put(field, page.getUid());
			} else if ("PrincipalSelectField".equalsIgnoreCase(type)) {
				String field = el.attributeValue("name");
				
				StringBuilder sb = new StringBuilder();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
					.append("<Principal field=\"").append(field).append("\">")
					.append("</Principal>");
				Document doc = null;
				try {
					doc = reader.read(new StringReader(sb.toString()));
				} catch (Exception e) {
					continue;
				}
				// Through its field attribute, the PrincipalPage saves its chosen value under this
				// input's name.
				PrincipalPage page = new PrincipalPage(mobileApp, doc.getRootElement());
				fieldMap.put(field, page.getUid());
			} 
		}
	}

	public Map<String,String> getConditionForm(HttpServletRequest request) throws JSONException {
		if (dataKey == null) return new HashMap<String,String>();
		
		Map<String,String> map = new HashMap<String,String>();
		PageData pageData = PageData.getPageData(request.getSession(), dataKey);
		Map<String,Object> data = DynamicEntityUtil.convertPageDataToMap(pageData);
		if (data == null) return map;
		// Each value is turned into a string by StringUtil.getValue and kept under its field name.
		for (String str : data.keySet()) {
			map.put(str, StringUtil.getValue(data.get(str)));
		}
		return map;
	}
	
	public JSONObject doAjaxRequest(String service,JSONObject args) throws Exception {
		this.request = (HttpServletRequest)args.get("$request");
		if (this.request == null) { throw new Exception("无效的请求"); }
		
		if ("query_save".equals(service)) {
			String dataKey = args.optString(PageData.DATAKEY);
			if (StringUtil.isNull(dataKey)) return new JSONObject();
			PageData pageData = PageData.getPageData(request.getSession(),dataKey);
			if (pageData == null) return new JSONObject();
			
			String value = args.optString("value");
			// value must be a JSON object string, and an empty or malformed one throws. It
			// replaces the whole "$entity$" map rather than merging into it.
			pageData.getData().put("$entity$",(new JSONObject(value)).getMap());
		} else if ("query_clear".equals(service)) {
			String dataKey = args.optString(PageData.DATAKEY);
			if (!StringUtil.isNull(dataKey)) {
				PageData pageData = PageData.getPageData(request.getSession(),dataKey);
				if (pageData != null) {
					// Clears every entry of the page data, not only "$entity$".
					pageData.getData().clear();
				}
			}
		}
		
		return new JSONObject();

	}
	
	public MobilePage clone() {
		QueryPageCondition newPage = new QueryPageCondition();
		copy(newPage);
		// The clone shares the same fieldMap instance, so picker pages are not rebuilt for each
		// clone.
		newPage.fieldMap = fieldMap;
		return newPage;
	}
	
	public void dataProcess(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super.dataProcess(request, response);
		
		// Works on a copy of the page XML so that any changes setValue makes to the Input elements
		// stay off the page's own definition.
		Element pageXml = this.pageXml.createCopy();
		
		List els = pageXml.selectNodes("Input");
		
		//带入原有数据
		JSONObject conditionForm = new JSONObject();
		PageData pageData = null;
		if(!StringUtil.isNull(dataKey)){
			pageData = PageData.getPageData(request.getSession(), dataKey);
			// The key goes into the context even when no page data is found for it.
			context.put(PageData.DATAKEY, dataKey);
			Map<String,Object> oldData = DynamicEntityUtil.convertPageDataToMap(pageData);
			// Stored values seed the form when present; otherwise it starts as an empty JSON
			// object.
			if (oldData != null && !oldData.isEmpty()) {
				conditionForm = new JSONObject(oldData);
			}
		}
		
		//初始化表单
		DynamicEntityUtil.setValue(conditionForm, els);
		
		List<Map<String,Object>> inputs = new ArrayList<Map<String,Object>>();
		for (Iterator it = els.iterator(); it.hasNext();) {
			Element inputEl = (Element) it.next();
			
			Map<String, Object> map = XmlUtil.toMap(inputEl);
			// Picker inputs also get their picker page uid and, when page data was found, the page
			// data key.
			if (fieldMap.containsKey(inputEl.attributeValue("name"))) {
				if (pageData != null) {
					map.put("datakey", pageData.getKey());
				}
				map.put("pageUid", fieldMap.get(inputEl.attributeValue("name")));
			}
			String valueProvider = inputEl.attributeValue("valueProvider");
			// A blank or whitespace-only valueProvider is ignored.
			if(valueProvider != null && !"".equals(valueProvider.trim())){
				map.put("valueProviderData", DynamicEntityUtil.getValueProvider(inputEl.attributeValue("name"), valueProvider));
			}
			inputs.add(map);
		}
		context.put("inputs", inputs);
	}
}
