/*
 * A mobile page driven by an optional per-page XML file holding scripts, queries and a Velocity
 * template. On a page request, dataProcess runs the XML's Action script; the script gets a
 * CustomerPageScriptObject that can read request and session values, store data in the page
 * context and run the XML's named queries. render then regenerates the page's .vm file from the
 * XML's VMTemplate when the file is missing or older than the XML, before base rendering.
 * doAjaxRequest runs the AjaxAction script the same way and returns the script's value. Query rows
 * are turned into maps grouped by entity, using the query's head XML to name and count the
 * columns.
 */
package ime.mobile.page;

import apf.framework.Framework;
import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.query.XmlQuery;
import ime.core.script.ScriptEngine;
import ime.mobile.MobileApp;
import ime.mobile.util.StringUtil;
import ime.mobile.util.XmlUtil;
import ime.server.expression.ExpressionParser;
import ime.server.expression.ExpressionResult;
import ime.server.expression.ValueProviderFilter;
import ime.web.xpt.util.VMUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

public class CustomerMobilePage extends MobilePage{
	private static Logger logger = Logger.getLogger(CustomerMobilePage.class);
	/**
	 * One parser, shared by every instance, evaluates the "val" expressions in query conditions.
	 */
	private static ExpressionParser _expParser = new ExpressionParser(new ValueProviderFilter(null));
	private SAXReader saxReader = new SAXReader();
	/**
	 * Turns Date column values into text in getRecordObject; other values pass through unchanged.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private String vmUid = null;
	private String vmPath = null;

	public CustomerMobilePage(){}
	
	public CustomerMobilePage(MobileApp mobileApp, Element pageXml){
		super(mobileApp, pageXml);
		
		try{
			Element parentXml = pageXml.getParent();
			// Example: a parent uid "app1" and a page uid "home" give vmUid "app1.home", read from
			// <app path>/pages/app1.home.xml and rendered through <template>/pages/app1.home.vm.
			this.vmUid = parentXml.attributeValue("uid") + "." + pageXml.attributeValue("uid");
			this.vmPath = mobileApp.getPath() + File.separator + "pages" + File.separator + vmUid + ".xml";
			this.templatePath = mobileApp.getTemplateName() + "/pages/" + vmUid + ".vm";
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * 获取页面的自定义XML
	 */
	private Element getCustomerXml(String vmPath){
		try{
			File f = new File(vmPath);
			// A missing file and a read error both yield null, which callers take as "no custom
			// XML".
			if(!f.exists()){
				return null;
			}
			org.dom4j.Document xml = saxReader.read(f);
			return xml.getRootElement();
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	@Override
	public JSONObject doAjaxRequest(String service, JSONObject args) throws Exception {
		// The request is kept on the page so that script objects and queries run against it.
		request = (HttpServletRequest)args.get("$request");
		if(request == null) throw new Exception("无效的请求");
		//如果有AjaxAction区域则执行
		Element customerXml = this.getCustomerXml(this.vmPath);
		// With no custom XML the caller gets an empty object, but with no AjaxAction, a blank
		// script or a null script result it gets null.
		if(customerXml == null) return new JSONObject();
		Element ajaxActionEl = customerXml.element("AjaxAction");
		if(ajaxActionEl == null) return null;
		//执行AjaxAction
		ScriptEngine engine = null;
		try{
			String scriptContext = ajaxActionEl.getStringValue();
			if(scriptContext == null || "".equals(scriptContext.trim())) return null;
			engine = ScriptEngine.create();
			CustomerPageScriptObject script = new CustomerPageScriptObject(this, request);
			// The script sees the page wrapper as "page", the requested service name as
			// "callService" and the raw arguments as "args".
			engine.set("page", script);
			engine.set("callService", service);
			engine.set("args", args);
			Object obj = engine.run(scriptContext, vmUid + "_ajax", true);
			
			if(obj == null) return null;
			
			// The script value is converted to Java objects before it goes under "result"; Date
			// values in it are written in the yyyy-MM-dd HH:mm:ss form.
			obj = engine.toJavaObject(obj);
			JSONObject ret = new JSONObject();
			ret.setDateFormat("yyyy-MM-dd HH:mm:ss");
			ret.put("result", obj);
			return ret;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			throw e;
		}finally{
			// The engine is exited on success and failure alike; errors are logged and then
			// rethrown to the caller.
			if(engine != null) engine.exit();
		}
	}
	
	/**
	 * 供脚本调用，执行页面自定义XML中指定名称的查询
	 * @param name 查询名称
	 */
	public Object executeQuery(String name, int startNo, int size, Map<String,String> params) throws Exception{
		// Script calls may pass no parameters; an empty map lets getCondition still fill in
		// computed "val" conditions.
		if(params == null) params = new HashMap<String,String>();
		Element customerXml = this.getCustomerXml(this.vmPath);
		Element queryXml = (Element)customerXml.selectSingleNode("Query[@name='" + name + "']");
		if(queryXml == null) return null;
		queryXml = queryXml.element("xmlQuery");
		if (queryXml == null) {
			return null;
		}
		//页面自定义区执行查询时只支持xmlQuery
		//解析where表达式中的val
		SessionContext ctx = null;
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			// Only the xmlQuery child of the named Query is run; the condition map merges the
			// caller's parameters with values computed from the where clause.
			XmlQuery xmlQuery = XmlQuery.newInstance(em, queryXml, null, this.getCondition(queryXml, params));
			List<Object> resultSet = xmlQuery.getResultList(ctx, startNo, size);
			// convertResultSet needs the head XML as the first element to name the columns, so it
			// is put in front unless the first row already starts with "<head>".
			if(!resultSet.isEmpty() && !(resultSet.get(0) instanceof String && ((String)resultSet.get(0)).indexOf("<head>") == 0)) resultSet.add(0, xmlQuery.getHeadXml());
			List<Map<String, Map<String, Object>>> result = this.convertResultSet(resultSet);
			// The converted rows are also stored in the page context under the query name, so the
			// template can use them after the script ends.
			context.put(name, result); // 在脚本执行完后写入VM模板中使用
			return ScriptEngine.getCurrentEngine().toScriptArray(result);
		} catch (Exception e) {
			throw e;
		} finally {
			// The session is closed in finally, so it is released even when the query or the
			// conversion fails.
			EntityManagerUtil.closeSession(ctx);
		}
	}
	
	/**
	 * 生成查询条件
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String,String> getCondition(Element queryXml, Map<String,String> conditionForm) throws Exception{
		// Walks every exp under where and, for each side typed "val", evaluates the expression and
		// writes its text into the caller's map. The key is the exp's uid, or else
		// leftEntity_leftField; the second side adds "2". For example, leftEntity "order" with
		// leftField "day" gives "order_day" and "order_day2". Expressions with a nonzero state or
		// a null value add nothing.
		if(conditionForm == null) return null;
		List xmlList = queryXml.selectNodes("where//exp");
		for(int i=0;i<xmlList.size();i++){
			Element xml = (Element)xmlList.get(i);
			//处理exp中的val
			if("val".equals(xml.attributeValue("rightType"))){
				String right = xml.attributeValue("right");
				Object value = null;
				ExpressionResult expResult = _expParser.calculate(right);
				if(expResult.getState() == 0){
					value = expResult.getValue();
				}
				if(value != null){
					if (xml.attribute("uid") != null) {
						conditionForm.put(xml.attributeValue("uid"), String.valueOf(value));
					}else{
						String left = xml.attributeValue("leftEntity") + "_" + xml.attributeValue("leftField");
						conditionForm.put(left, String.valueOf(value));
					}
				}
			}
			
			//处理exp中的val2
			if("val".equals(xml.attributeValue("rightType2"))){
				String right = xml.attributeValue("right2");
				Object value = null;
				ExpressionResult expResult = _expParser.calculate(right);
				if(expResult.getState() == 0){
					value = expResult.getValue();
				}
				if(value != null){
					if (xml.attribute("uid") != null) {
						conditionForm.put(xml.attributeValue("uid")+"2", String.valueOf(value));
					}else{
						String left = xml.attributeValue("leftEntity") + "_" + xml.attributeValue("leftField") + "2";
						conditionForm.put(left, String.valueOf(value));
					}
				}
			}
		}
		return conditionForm;
	}
	
	/**
	 * 将resultSet转换为Map实体
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Map<String, Map<String, Object>>> convertResultSet(List resultSet) throws Exception {
		Element recordSetHeadXml = null;
		List<Map<String, Map<String, Object>>> result = new ArrayList<Map<String, Map<String, Object>>>();
		if (resultSet == null || resultSet.size() == 0) {
			return result;
		}
		int startIndex = 0;
		if (resultSet.get(0) instanceof String && ((String) resultSet.get(0)).indexOf("<head>") == 0) {
			recordSetHeadXml = DocumentHelper.parseText((String) resultSet.get(0))
					.getRootElement();
			startIndex = 1;
		}
		for (int i = startIndex; i < resultSet.size(); i++) {
			if(resultSet.get(i) instanceof Object[]){
				result.add(this.getRecordObject((Object[]) resultSet.get(i),
						recordSetHeadXml));
			}else{
				Object[] record = new Object[1];
				record[0] = resultSet.get(i);
				result.add(this.getRecordObject(record, recordSetHeadXml));
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> getRecordObject(Object[] record, Element headXml) throws Exception {
		int index = 0;
		Map<String, Map<String, Object>> result = new HashMap<String, Map<String,Object>>();
		List<Element> xmlList = headXml.elements();
		for(int i=0;i<xmlList.size();i++){
			Element xml = xmlList.get(i);
			List<Element> fieldList = xml.elements("field");
			if (xml.getName().equals("Entity")) {
				Element entityXml = XmlUtil.getEntityItemXml(xml.attributeValue("uid"));
				for(int j=0;j<fieldList.size();j++){
					Element fieldXml = fieldList.get(j);
					// The property in the entity definition supplies the key name; a field with no
					// matching property uses its own name attribute.
					Element propXml = (Element)entityXml.selectSingleNode("property[@uid = '" + fieldXml.attributeValue("uid") + "']");
					if(propXml == null) propXml = fieldXml;
				
					if("relation".equals(fieldXml.attributeValue("type"))){
						Map<String,Object> entityValue = result.get(entityXml.attributeValue("name"));
						if(entityValue == null){
							entityValue = new HashMap<String,Object>();
							result.put(entityXml.attributeValue("name"), entityValue);
						}
						String name = propXml.attributeValue("name") + "_id";
						entityValue.put(name, record[index]);
						index ++;
						name = propXml.attributeValue("name") + "_label";
						entityValue.put(name, record[index]);
						index ++;
					}else if("principal".equals(fieldXml.attributeValue("type"))){
						Map<String,Object> entityValue = result.get(entityXml.attributeValue("name"));
						if(entityValue == null){
							entityValue = new HashMap<String,Object>();
							result.put(entityXml.attributeValue("name"), entityValue);
						}
						String name = propXml.attributeValue("name") + "_id";
						entityValue.put(name, record[index]);
						index ++;
						name = propXml.attributeValue("name") + "_name";
						entityValue.put(name, record[index]);
						index ++;
					}else{
						Map<String,Object> entityValue = result.get(entityXml.attributeValue("name"));
						if(entityValue == null){
							entityValue = new HashMap<String,Object>();
							result.put(entityXml.attributeValue("name"), entityValue);
						}
						String name = propXml.attributeValue("name");
						entityValue.put(name, record[index] instanceof Date ? format.format((Date)record[index]) : record[index]);
						index ++;
					}
				}
			}else if("other".equals(xml.getName())){
				for(int j=0;j<fieldList.size();j++){
					Map<String,Object> entityValue = result.get("other");
					if(entityValue == null){
						entityValue = new HashMap<String,Object>();
						result.put("other", entityValue);
					}
					Element fieldXml = fieldList.get(j);
					String name = fieldXml.attributeValue("alias");
					entityValue.put(name, record[index] instanceof Date ? format.format((Date)record[index]) : record[index]);
					index ++;
				}
			}else if("field".equals(xml.getName())) {//判断是否存在外部字段，若有，则放入field
				Map<String,Object> entityValue = result.get("field");
				if(entityValue == null){
					entityValue = new HashMap<String,Object>();
					result.put("field", entityValue);
				}
				Attribute alias = xml.attribute("alias");
				String name = null;
				if(alias!=null){
					name = alias.getValue();
				}else{
					name = xml.attributeValue("name");
				}
				entityValue.put(name, record[index] instanceof Date ? format.format((Date)record[index]) : record[index]);
				index ++;
			}
		}
		
		return result;
	}
	
	@Override
	public MobilePage clone() {
		CustomerMobilePage newPage = new CustomerMobilePage();
		copy(newPage);
		newPage.vmPath = this.vmPath;
		newPage.vmUid = this.vmUid;
		return newPage;
	}
	
	@Override
	public void dataProcess(HttpServletRequest request, HttpServletResponse response) throws Exception{
		super.dataProcess(request, response);
		//执行Action区域
		Element customerXml = this.getCustomerXml(this.vmPath);
		if(customerXml == null) return; //如果没有自定义XML则不执行任何事
		Element actionEl = customerXml.element("Action");
		if(actionEl == null) return;
		ScriptEngine engine = null;
		try{
			String scriptContext = actionEl.getStringValue();
			if(!StringUtil.isNull(scriptContext)){
				engine = ScriptEngine.create();
				CustomerPageScriptObject script = new CustomerPageScriptObject(this, request);
				engine.set("page", script);
				engine.run(scriptContext, vmUid + "_script", true);
			}
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}finally{
			if(engine != null) engine.exit();
		}
		context.put("util", new VMUtil());
	}
	
	@Override
	public void render(HttpServletRequest request, HttpServletResponse response) throws Exception{
		//生成插值表达式区的VM模板
		Element customerXml = this.getCustomerXml(this.vmPath);
		// All three must be present; otherwise no template is written and base rendering uses
		// whatever templatePath points to.
		if(vmUid != null && vmPath != null && customerXml != null){
			StringBuilder sb = new StringBuilder();
			sb.append(Framework.instance().getApplicationPath());
			sb.append(File.separator);
			sb.append("m");
			sb.append(File.separator);
			sb.append(mobileApp.getTemplateName());
			sb.append(File.separator);
			sb.append("pages");
			File f = new File(sb.toString());
			if(!f.exists()) f.mkdirs();
			sb.append(File.separator).append(vmUid).append(".vm");
			f = new File(sb.toString());
			// A new file receives the VMTemplate text, or stays empty if the XML has none.
			if(!f.exists()){
				f.createNewFile();
				if(customerXml!=null){
					sb.setLength(0);
					Element vmEl = customerXml.element("VMTemplate");
					if(vmEl!=null) sb.append(vmEl.getStringValue());
				}
				this.save(f, sb.toString());
			}else{
				//如果VM模板有被改动则重新生成VM模板
				long old = f.lastModified();
				File xf = new File(this.vmPath);
				// The template is rewritten only when the XML file is newer than it.
				if(old < xf.lastModified()){
					sb.setLength(0);
					Element vmEl = customerXml.element("VMTemplate");
					if(vmEl!=null) sb.append(vmEl.getStringValue());
					this.save(f, sb.toString());
				}
			}
		}
		super.render(request, response);
	}
	
	/**
	 * Overwrites the file with the text encoded as UTF-8.
	 */
	private void save(File f, String val) throws Exception{
		BufferedWriter writer = null;
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(f);
			writer = new BufferedWriter(
					new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(val);
			writer.flush();
			writer.close();
			outputStream.close();
		} catch (Exception e) {
			throw e;
		} finally {
			if (writer != null)
				writer.close();
			if (outputStream != null)
				outputStream.close();
		}
	}
	
	/**
	 * 自定义Page的脚本对象
	 *
	 */
	public class CustomerPageScriptObject{
		private CustomerMobilePage control = null;
		private HttpServletRequest request = null;
		public CustomerPageScriptObject(CustomerMobilePage control, HttpServletRequest request){
			this.control = control;
			this.request = request;
		}
		
		public void setData(String name, Object data) {
			if (data != null) {
				// Script values are converted to Java objects before they go into the page
				// context.
				data = ScriptEngine.getCurrentEngine().toJavaObject(data);
			}
			this.control.context.put(name, data);
		}

		public Object getData(String name) {
			return this.control.context.get(name);
		}
		
		public Object executeQuery(String name, int startNo, int size, Map<String,String> params) throws Exception{
			return this.control.executeQuery(name, startNo, size, params);
		}
		
		/**
		 * 获取请求中的某个参数
		 */
		public String getParameter(String name){
			if(request == null){
				return null;
			}else{
				return request.getParameter(name);
			}
		}
		
		/**
		 * 获取Session属性
		 */
		public Object getSessionAttribute(String name){
			if(request == null){
				return null;
			}
			return request.getSession().getAttribute(name);
		}

		/**
		 * 设置Session属性
		 */
		public void setSessionAttribute(String name, Object value){
			if(request == null){
				return;
			}
			request.getSession().setAttribute(name, value);
		}
	}
}
