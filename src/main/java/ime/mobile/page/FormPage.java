/*
 * Renders and saves a mobile form for one dynamic entity, driven by a page XML element.
 * Construction resolves the entity name from the page's entityUID and builds a sub-page for each
 * relation or principal field, recording its uid in fieldMap. dataProcess fills the template
 * context with field inputs, values, workflow submit choices and a permission flag, taking values
 * from session PageData, the stored record or a related entity's form. doAjaxRequest takes
 * submitted values and either keeps them in session PageData (mode "off") or creates or modifies
 * the entity, starting or advancing a workflow. Both paths resolve the requested action against a
 * Link in the parent QueryPage.
 */
package ime.mobile.page;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Group;
import ime.core.services.DynamicEntityService;
import ime.core.services.WorkshopService;
import ime.core.workflow.WorkflowContext;
import ime.mobile.MobileApp;
import ime.mobile.PageData;
import ime.mobile.util.DynamicEntityUtil;
import ime.mobile.util.PermissionUtil;
import ime.mobile.util.StringUtil;
import ime.mobile.util.XmlUtil;
import ime.workflow.definition.entity.HumanStartTask;
import ime.workflow.definition.entity.HumanTask;
import ime.workflow.definition.entity.Node;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.Task;
import ime.workflow.instance.entity.WorkItem;
import ime.workflow.services.WorkflowDefinitionService;
import ime.workflow.services.WorkflowService;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;

public class FormPage extends MobilePage {

	private static Logger logger = Logger.getLogger(FormPage.class);
	/**
	 * One reader shared by every instance; each read in this class locks on it, because one
	 * SAXReader is used by all threads.
	 */
	private static SAXReader reader = new SAXReader();
	
	static {
		// do not resolve external entities or DTDs while parsing
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// A feature that cannot be set is only logged, so class initialization still
			// completes.
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Maps "entityName_fieldName" to the uid of the sub-page built in load, e.g. entity Order with
	 * field customer gives key "Order_customer"; dataProcess adds that uid to the matching input
	 * as pageUid.
	 */
	private Map<String,String> fieldMap = new HashMap<String,String>();
	/**
	 * Keys are the actions dataProcess treats as form actions, and values are the label put in
	 * actionName; any other action is handled as a lookup of a single field.
	 */
	private Map<String,String> actions = new HashMap<String,String>();
	/**
	 * Name attribute of the entity XML found through entityUID; it stays null when the page has no
	 * entityUID or the lookup fails, and doAjaxRequest then rejects every call.
	 */
	private String entityName;    

	/**
	 * Used by clone to get an instance that it then fills in; load is not run here.
	 */
	public FormPage(){
		
	}
	
	public FormPage(MobileApp mobileApp,Element pageXml){
		
		super(mobileApp,pageXml);
		
		// The template lives under the application's template folder.
		templatePath = mobileApp.getTemplateName() + "/FormPage.vm";
		
		actions.put("create", "新建实体");
		actions.put("CreateTask", "新建任务");
		actions.put("view", "查看实体");
		actions.put("edit", "编辑实体");
		actions.put("TaskProcess", "处理任务");
		
		// Runs after the super constructor so that pageXml and mobileApp are already set.
		load();
	}
	
	private void load() {
		if(pageXml == null){
			return;
		}		
		
		String euid = pageXml.attributeValue("entityUID");			  
		
		// Without an entityUID, entityName stays null and no sub-pages are built.
		if(StringUtil.isNull(euid)){
			return;
		}
		
		Element entityXml = null;
		try {					
			entityXml = XmlUtil.getEntityItemXml(euid);
		} catch (Exception e) {
			// A failed entity lookup is logged and ends loading, leaving entityName null.
			logger.error(e.getMessage(),e);
			return;
		}
		entityName = entityXml.attributeValue("name");		
	 
		// Every child element is checked, whatever its element name; only the control attribute
		// picks the branch.
		List els = pageXml.elements();
		for(Object obj : els){
			Element el = (Element)obj;
			
			String type = el.attributeValue("control");
		 					
			if("EntityField".equalsIgnoreCase(type)){
				
				String entityUid = el.attributeValue("entityUID");						 
				// The related entity's label field defaults to "name".
				String labelField = el.attributeValue("labelField", "name");
				String field = el.attributeValue("name");
				
				StringBuilder sb = new StringBuilder();
				// Builds the small XML that configures the entity picker page, with a page size of
				// 10.
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				  .append("<Entity entityUID=\"").append(entityUid).append("\"")  
				  .append(" labelField=\"").append(labelField).append("\"")
				  .append(" field=\"").append(field).append("\"")
				  .append(" pageSize=\"").append(10).append("\">") 
				  .append("</Entity>");
				
			  
				EntityFieldPage page = new EntityFieldPage(mobileApp, getDocRootElement(sb.toString()));
				
				// The key joins the entity name and field name with "_", the same form dataProcess
				// rebuilds to find it.
				fieldMap.put(entityName + "_" + field, page.getUid());
			}else if("PrincipalSelectField".equalsIgnoreCase(type)){

				String field = el.attributeValue("name");
				
				StringBuilder sb = new StringBuilder();
				// A principal picker only needs the field name.
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				  .append("<Principal field=\"").append(field).append("\">") 
				  .append("</Principal>");
				
				
				PrincipalPage page = new PrincipalPage(mobileApp, getDocRootElement(sb.toString()));
				fieldMap.put(entityName + "_" + field, page.getUid());
				
			}	 
			
		}	 
		 
	}
	
	/**
	 * Parses an XML string and returns its root; on a parse error it logs and returns null instead
	 * of throwing.
	 */
	private Element getDocRootElement(String xml){
		try {
			synchronized (reader) {
				return reader.read(new StringReader(xml)).getRootElement();			 
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;			 
		}
	}

	// Builds an XPath string literal so that quotes in the value cannot change the expression
	private static String quoteXPath(String value){
		// String.valueOf turns a null value into the text "null" rather than failing.
		String text = String.valueOf(value);
		// With no double quote, e.g. abc, the result is "abc".
		if(text.indexOf('"') < 0){
			return "\"" + text + "\"";
		}
		// With a double quote but no single quote, e.g. a"b, the result is 'a"b'.
		if(text.indexOf('\'') < 0){
			return "'" + text + "'";
		}
		// With both kinds, double quotes are split out: it's "x" becomes concat("it's
		// ",'"',"x",'"',"").
		return "concat(\"" + text.replace("\"", "\",'\"',\"") + "\")";
	}

	@Override
	public MobilePage clone() {
		// The new page refers to the same fieldMap and actions map instances rather than copies,
		// so a change to either shows in both; load is not run again, so no new sub-pages are
		// built.
		FormPage newPage = new FormPage();
		copy(newPage);
		newPage.fieldMap = fieldMap;
		newPage.actions = actions;
		newPage.entityName = entityName;
		
		return newPage;
	}
	
 
	/**
	 * Looks only at direct QueryPage children of the application XML whose uid matches; returns
	 * null when this page has no XML, the uid is null or nothing matches.
	 */
	private Element findQuery(String uid){
		if(this.pageXml != null && uid != null){			
			Element appXml = mobileApp.getAppXml();
			if(appXml != null){
				Element qpXml = (Element)appXml.selectSingleNode("QueryPage[@uid=" + quoteXPath(uid) + "]");
				if(qpXml != null){					 
					return qpXml;							 
				}
			}			
		}
		return null;
	}
	
	/**
	 * For a DetailQuery, name has the form "field$relationField", e.g. "lines$orderId"; a child
	 * PageData stored under that name in the parent data is created on first use, with
	 * $relationField.name$ set to the part after "$" (orderId), and reused afterwards. Any other
	 * type returns the given key unchanged.
	 */
	private String getQueryPageDataKey(String key,String type,String name,HttpServletRequest request){
		
		if("DetailQuery".equals(type)){
			// The name must contain "$", otherwise splits[1] throws; an absent relationField.name
			// in dataProcess becomes the text "null" here.
			String[] splits = name.split("\\$");
			PageData pageData = PageData.getPageData(request.getSession(), key);
			if(!pageData.getData().containsKey(name)){
				PageData pageData2 = PageData.create(request.getSession());
				pageData2.getData().put("$relationField.name$", splits[1]);
				pageData2.setParent(pageData);
				pageData.getData().put(name, pageData2);
				return pageData2.getKey();
			}else{
				PageData pageData2 = (PageData)pageData.getData().get(name);
				return pageData2.getKey();
			}
		}else{
			return key;
		}		
	}
 

	@Override
	public JSONObject doAjaxRequest(String service, JSONObject args)
			throws Exception {
		
		// The servlet request arrives inside args and is kept in the inherited request field.
		request = (HttpServletRequest)args.get("$request");
		
		if(request == null){
			throw new Exception("无效的请求");
		}
		
		if(StringUtil.isNull(service) || StringUtil.isNull(args)){
			throw new Exception("无效的指令");
		}		
		
	 
		if(StringUtil.isNull(entityName)){
			throw new Exception("实体不明确");
		}
		
		String parentQueryPageUID = args.optString("parentQueryPageUID");
		String fid = args.optString("id");
		String mode = args.optString("_mode_"); 
		//获取数据Key		 		
		String key = args.optString(PageData.DATAKEY);
		 
		// Without a data key or its session PageData nothing is saved and an empty result is
		// returned.
		if(StringUtil.isNull(key)){
			return new JSONObject();
		}
		
		PageData pageData = PageData.getPageData(request.getSession(), key);
		
		if(pageData == null){
			return new JSONObject();
		}
		
		//如果只要显示内容
		if("off".equals(mode) && ("create".equals(service) || "edit".equals(service))){
			 
			// Display-only mode saves to session data, not the database; an edit there still needs
			// the record id.
			if("edit".equals(service) && StringUtil.isNull(fid)){
				throw new Exception("记录不明确");
			}
			
			// No submitted field values means nothing is stored.
			Map<String,Object> entityMap = DynamicEntityUtil.convertFieldsMap(pageXml.elements("field"), args);
			if(entityMap.isEmpty()){
				return new JSONObject();
			}
			// The map is stored before id and $modified$ are added, but as the same object, so the
			// stored entry gets them too.
			pageData.getData().put("$entity$", entityMap);
			
			if("edit".equals(service)){
				entityMap.put("id", fid);
			}else{
				// new records get a temporary id starting with "$"
				fid = "$" + UUID.randomUUID().toString();
				entityMap.put("id", fid);
			}
			// Marks the session copy as changed.
			entityMap.put("$modified$", true);
			
			// Temporary ids already start with "$" and are used as is; a stored id gets the entity
			// prefix, e.g. entity Order and id 42 give "$Order.42".
			String parentKey = null;
			if("$".equals(fid.substring(0, 1))){
				parentKey = fid;
			}else{
				parentKey = "$" + entityName + "." + fid;
			}
			
			// Child rows collected under that key are attached to the entity under $children.
			Map<String,Object> familyChildren = DynamicEntityUtil.getFamilyChildren(pageData, parentKey);
			if(familyChildren != null && !familyChildren.isEmpty()){
				entityMap.put("$children", familyChildren);
			}
			
			// Searches the parent PageData for an entry already holding this id, so a second edit
			// of the same row updates it instead of adding another.
			Map<String,Map<String,Object>> data = DynamicEntityUtil.findPageDataEntity(fid,pageData.getParent());
			if(data != null){
				Map<String,Object> entity = data.get(entityName);
				// Merges in place, so new values replace old ones and untouched fields keep
				// theirs.
				entity.putAll(entityMap);
				
				// The page XML is attached only once per entry.
				if(!data.containsKey("$pageXml$")){
					Map<String,Object> xmlMap = new HashMap<String,Object>();
					xmlMap.put("pageXml", pageXml);
					data.put("$pageXml$", xmlMap);
				}
			}else{
				// A row not found yet is appended to the parent's $children$ list, which is
				// created on first use; each entry maps the entity name to its values and
				// $pageXml$ to a map holding this page's XML.
				List<Map<String,Map<String,Object>>> children = (List<Map<String,Map<String,Object>>>)pageData.getParent().getData().get("$children$");
				
				Map<String,Map<String,Object>> result = new HashMap<String,Map<String,Object>>();
				result.put(entityName, entityMap);
				Map<String,Object> xmlMap = new HashMap<String,Object>();
				xmlMap.put("pageXml", pageXml);
				result.put("$pageXml$", xmlMap);
				
				if(children == null){
					children = new ArrayList<Map<String,Map<String,Object>>>();
					children.add(result);
					pageData.getParent().getData().put("$children$", children);
				}else{
					children.add(result);
				}
			}
			
			return new JSONObject();
		}
		
		// Child rows kept in session under "$parent" are flattened from level 1 into a map of
		// lists keyed by child entity.
		Map<String,Object> map = DynamicEntityUtil.getFamilyChildren(pageData, "$parent");
		Map<String,Object> children = new HashMap<String,Object>();
		DynamicEntityUtil.convertFamilyChildren(map, 1, children);
		
		Map<String,List<Map<String,String>>> familyChildren = new HashMap<String,List<Map<String,String>>>();
		
		// Every child value is turned into a string, giving the string maps passed to the family
		// create and modify calls.
		Iterator<Map.Entry<String, Object>> it = children.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Object> entry = it.next();
			List<Map<String,String>> list = new ArrayList<Map<String,String>>();
			
			List<Map<String,Object>> objList = (List<Map<String,Object>>)entry.getValue();
			Iterator<Map<String,Object>> iterator = objList.iterator();
			while(iterator.hasNext()){
				Map<String,Object> childMap = iterator.next();
				Map<String,String> strMap = new HashMap<String,String>();
				for(String str : childMap.keySet()){
					strMap.put(str, StringUtil.getValue(childMap.get(str)));
				}
				list.add(strMap);
			}
			
			familyChildren.put(entry.getKey(), list);
		}		
		
		Element queryXml = null;
		Map<String,Object> linkMap = null;
		
		if(!StringUtil.isNull(parentQueryPageUID)){
			queryXml = findQuery(parentQueryPageUID);
		}
		
		// An action is checked against a Link anywhere below the parent QueryPage whose formAction
		// matches; without a parent QueryPage uid no Link is needed and linkMap stays null.
		if(!StringUtil.isNull(service) && queryXml != null){
			//查找指定的按钮
			Element linkEl = (Element)queryXml.selectSingleNode(".//Link[@formAction=" + quoteXPath(service) + "]");			
			
			if(linkEl == null){
				throw new Exception(service + ":无效的动作类型");
			}	
			 
			//转化为Map
			linkMap = XmlUtil.toMap(linkEl);
			
		}
		
		if("create".equals(service) || "CreateTask".equals(service)){						
			  
			// Unlike display mode, values are converted to strings for the database call.
			Map<String,String> entityMap = DynamicEntityUtil.convertEntityMap(pageXml.elements("field"), args);
			if(entityMap.isEmpty()){
				return new JSONObject();
			}
			pageData.getData().put("$entity$", entityMap);
			
			// The workflow start runs only when the Link was found; a CreateTask without one falls
			// through to a plain create.
			if("CreateTask".equals(service) && linkMap != null){
				//获取流程信息
				String WFDefinition_name = StringUtil.getValue(linkMap.get("WFDefinition.name"));
				String WFStartTask_uid = StringUtil.getValue(linkMap.get("WFStartTask.uid"));
				String WFStartTask_name = StringUtil.getValue(linkMap.get("WFStartTask.name"));
				
				Element submitEl = null;					
				String task_submit = args.optString("task_submit");					 
				// Submit options come from the start task's form UI.
				List submit_list = getSubmitList(WFStartTask_uid);					 
				
				// The chosen option is the one whose name equals task_submit; optString gives ""
				// when it is absent, which usually matches nothing and leads to the error below.
				for(Iterator iterator = submit_list.iterator(); iterator.hasNext();){
					Element el = (Element) iterator.next();				
					if(el.attributeValue("name").equals(task_submit)){
						submitEl = el;
						break;
					}			
				}		
				
				if(submitEl == null){
					throw new Exception("请先选择提交方式");
				}
				
				WorkflowDefinitionService definitionService = new WorkflowDefinitionService();
				// The start task is found by its name within the named process definition.
				Task task = definitionService.getTaskWithName(WFStartTask_name,WFDefinition_name);
					
				WorkflowContext wfContext = new WorkflowContext();
                wfContext.setMode("HumanStart");
                wfContext.setHumanStartTaskId(task.getId());
                wfContext.setProcessName(args.optString("WF_ProcessName"));
                wfContext.setSubmit(submitEl.attributeValue("name"));
                wfContext.setSubmitNote(args.optString("submitNote"));					 
                // The submit option's state attribute must parse as an integer.
                wfContext.setFormState(Integer.valueOf(submitEl.attributeValue("state")));
                wfContext.setFormStateName(submitEl.attributeValue("stateName"));
                
                // The chosen state is also written onto the entity record.
                entityMap.put("WF_State", submitEl.attributeValue("state"));
                entityMap.put("WF_StateName", submitEl.attributeValue("stateName"));
                DynamicEntityService.createEntity(entityName, entityMap, wfContext);
            
                
			}else{				
				// With child rows in session the entity and its children are created together.
				if(familyChildren.isEmpty()){
					DynamicEntityService.createEntity(entityName, entityMap, null);
				}else{
					DynamicEntityService.createEntityFamily(entityName, entityMap, familyChildren, null);
				}				
			}			 
		}else if("edit".equals(service) || "TaskProcess".equals(service)){
			
			// Both edit and process need the record id; TaskProcess parses it as a long.
			if(StringUtil.isNull(fid)){
				throw new Exception("记录不明确");
			}
			
			Map<String,String> entityMap = DynamicEntityUtil.convertEntityMap(pageXml.elements("field"), args);
			if(entityMap.isEmpty()){
				return new JSONObject();
			}
			// The id is added after conversion so the modify call knows which record to change.
			entityMap.put("id", fid);
			pageData.getData().put("$entity$", entityMap);
			
			if("TaskProcess".equals(service)){
				// The stored record supplies the workflow work item and process ids; if no record
				// is found nothing is saved and an empty result is returned.
				Map<String, Object> entity = DynamicEntityService.getEntity(Long.valueOf(fid), entityName);
				if(entity != null){
					Long WF_WorkItemId = (Long) entity.get("WF_WorkItemId");
				    WorkflowService workflowService = new WorkflowService();
				    
				    Map<String, Object> workflowData = workflowService.getWorkflowData(WF_WorkItemId);
				    Task task = (Task)workflowData.get("Task");
				    List submit_list = new ArrayList();
				    // Only a HumanTask carries a form UI; for any other task the list stays empty
				    // and the missing-choice error follows.
				    if (task instanceof HumanTask) {
				        String formUI = ((HumanTask)task).getFormUI();				        
				        StringBuilder sb = new StringBuilder();
				        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(formUI);				        
				        submit_list = getDocRootElement(sb.toString()).selectNodes("submit_list/submit");
				    }
				   
				    Element submitEl = null;					
					String task_submit = args.optString("task_submit");					 
					 
					for(Iterator iterator = submit_list.iterator(); iterator.hasNext();){
						Element el = (Element) iterator.next();				
						if(el.attributeValue("name").equals(task_submit)){
							submitEl = el;
							break;
						}			
					}
				   
				    if (submitEl == null) {
				         throw new Exception("请先选择提交方式");
				    } else {
				        WorkflowContext wfContext = new WorkflowContext();
				        wfContext.setMode("HumanSubmit");
				        wfContext.setSubmit(submitEl.attributeValue("name"));
				        wfContext.setFormState(Integer.valueOf(submitEl.attributeValue("state")));
				        wfContext.setFormStateName(submitEl.attributeValue("stateName"));
	
				        // Process and work item ids come from the stored record, not from the
				        // submitted values.
				        wfContext.setProcessId((Long)entity.get("WF_ProcessId"));
				        
				        wfContext.setWorkItemId((Long)entity.get("WF_WorkItemId"));
				        wfContext.setSubmitNote(args.optString("submitNote"));
				        
				        entityMap.put("WF_State", submitEl.attributeValue("state"));
				        entityMap.put("WF_StateName", submitEl.attributeValue("stateName"));
				        
				         DynamicEntityService.modifyEntity(entityName, entityMap, wfContext);
				    }
				}				
				 					
			}else{
				// Same split as create: a family update only when child rows exist in session.
				if(familyChildren.isEmpty()){
					DynamicEntityService.modifyEntity(entityName, entityMap, null);
				}else{
					//更新实体信息
					DynamicEntityService.modifyEntityFamily(entityName, entityMap, familyChildren, null);
				}
			}
			
		}else{
			// Any other service is rejected, including display-only actions other than create and
			// edit.
			throw new Exception("无效的指令");
		}
		
		// Success returns an empty object; failures are reported only through exceptions.
		return new JSONObject();
	}
	
	@Override
	public void dataProcess(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// With no page XML the context is left as the base class has it.
		if(this.pageXml == null){
			return;
		}
		super.dataProcess(request, response);		
		// Field elements are taken from this copy, so changes made to them during one request stay
		// off the page XML shared across requests.
		Element pageXml = this.pageXml.createCopy();
		
		Element queryXml = null;
		Map<String,Object> entityMap = null;
		Map<String,Object> linkMap = null;
		
		//动作可能为create,edit,TaskProcess			
		String action = getPageParameter("action");
		
		String parentQueryPageUID = getPageParameter("parentQueryPageUID");
		//实体记录ID		
		String fid = getPageParameter("id");
		//表单模式on为可编辑模式,off前台为只显示模式
		String mode = getPageParameter("_mode_");
		// An absent mode means editable.
		if(StringUtil.isNull(mode)){
			mode = "on";
		}		
		context.put("_mode_", mode);
		
		//获取数据Key		 		
		String key = getPageParameter(PageData.DATAKEY);
			 
		// A key with exactly one "_", e.g. "k1_f2", names a child of PageData "k1"; the child is
		// created, stored under the full key in the parent and registered in the session if it is
		// not there yet.
		if(!StringUtil.isNull(key)){			
			String[] split = key.split("_");
			if(split.length == 2){				
				PageData pageData = PageData.getPageData(request.getSession(), split[0]);
				if(!pageData.getData().containsKey(key)){
					//创建一个子PageData对象
					PageData pd = new PageData();
					pd.setKey(key);
					pd.setData(new HashMap<String,Object>());
					pd.setParent(pageData);
					pageData.getData().put(key,pd);
					 
					PageData.putPageData(request.getSession(), pd);
				}
			}
		}
		
		PageData pageData = getPageData();
		// Records which entity this form's session data belongs to.
		pageData.getData().put("$PROP_ENTITYNAME$", entityName);		
		
		context.put(PageData.DATAKEY, pageData.getKey());
		
		// Values already saved in this PageData, e.g. by a display-mode submit, take precedence
		// below over the stored record.
		Map<String,Object> oldData = DynamicEntityUtil.convertPageDataToMap(pageData);		 		
		// Unknown or absent actions get the default view label.
		context.put("actionName", actions.get(action) == null ? "查看":actions.get(action) );
		
		 
		if(!StringUtil.isNull(parentQueryPageUID)){
			queryXml = findQuery(parentQueryPageUID);
		}
				
		// Same Link check as in doAjaxRequest.
		if(!StringUtil.isNull(action) && queryXml != null){
			//查找指定的按钮
			Element linkEl = (Element)queryXml.selectSingleNode(".//Link[@formAction=" + quoteXPath(action) + "]");			
			
			if(linkEl == null){
				throw new Exception(action + ":无效的动作类型");
			}	
			 
			//转化为Map
			linkMap = XmlUtil.toMap(linkEl);
		}
		 	 
		if(!StringUtil.isNull(entityName) && !StringUtil.isNull(fid)){			
			// Display mode skips this database load; that branch first searches the parent session
			// data, where rows with temporary "$" ids live.
			if(!"off".equals(mode)){				
				//转化为Java对象
				entityMap = DynamicEntityService.getEntity(Long.valueOf(fid), entityName);
				if(entityMap == null){
					throw new Exception("实体" + entityName + "对应的记录不存在");
				}
				
				// The $type$ entry is removed before the record is kept as $entity$ and used to
				// fill the fields.
				entityMap.remove("$type$");
				
				pageData.getData().put("$entity$", entityMap);
			}
		}
		
		//获取工作流信息
		Map<String,Object> workflow = new HashMap<String,Object>();		
		// Flags are strings because the template compares them as text.
		workflow.put("isTask", "false");
		workflow.put("isStartTask", "false");
		
		
		List<Map<String,Object>> inputs = new ArrayList<Map<String,Object>>();
		List fields = pageXml.elements();
	
		
		// For a listed action the form is filled; otherwise the request looks up one field's
		// related entity.
		if(actions.containsKey(action)){
			if(!"off".equals(mode)){
				//可编辑模式
				if(oldData != null && !oldData.isEmpty()){
					JSONObject obj = new JSONObject(oldData);
					DynamicEntityUtil.setValue(oldData, fields);
					DynamicEntityUtil.setValue(obj, fields);
					workflow.put("submitNote",obj.optString("submitNote"));
				}else if(entityMap != null){
					DynamicEntityUtil.setValue(entityMap, fields);
					workflow.put("submitNote","");
				}
			}else{
				//只显示模式 And数据不存在则进行查询		 	
				if(oldData != null && !oldData.isEmpty()){					 							
					if(!StringUtil.isNull(fid)){		
						// A stored row from the parent's data is overlaid with the saved values,
						// the saved ones winning because they are put in last.
						Map<String,Map<String,Object>> found = DynamicEntityUtil.findPageDataEntity(fid,pageData.getParent());
						Map<String,Object> map = found == null ? null : found.get(entityName);
						
						JSONObject obj = new JSONObject(map);
						Map m = obj.getMap();
						m.putAll(oldData);
						DynamicEntityUtil.setValue(m, fields);
						DynamicEntityUtil.setValue(new JSONObject(m), fields);
					}else{
						DynamicEntityUtil.setValue(oldData, fields);
						DynamicEntityUtil.setValue(new JSONObject(oldData), fields);
					}				 	
					
				}else{
					if(!StringUtil.isNull(fid)){		
						// Without saved values the row is looked up in the parent's data and read
						// from the database only if it is not there.
						Map<String,Map<String,Object>> found = DynamicEntityUtil.findPageDataEntity(fid,pageData.getParent());
						Map<String,Object> map = found == null ? null : found.get(entityName);
						
						if(map == null && !StringUtil.isNull(entityName) && !StringUtil.isNull(fid) && "off".equals(mode)){
							map = DynamicEntityService.getEntity(Long.valueOf(fid), entityName);
							if(map == null){
								throw new Exception("实体" + entityName + "对应的记录不存在");
							}
							
							map.remove("$type$");
							
							pageData.getData().put("$entity$", map);
						}else if(!pageData.getData().containsKey("$entity$")){
							pageData.getData().put("$entity$", map);									
						}
						JSONObject obj = new JSONObject(map); 
						DynamicEntityUtil.setValue(map, fields);
						DynamicEntityUtil.setValue(obj, fields);
					}	 					
				}
				
			}				 
			
			 
			// Starting a workflow needs the Link and editable mode.
			if("CreateTask".equals(action) && linkMap != null && !"off".equals(mode)){
				 
				String WFStartTask_uid = StringUtil.getValue(linkMap.get("WFStartTask.uid"));
				String WFStartTask_name = StringUtil.getValue(linkMap.get("WFStartTask.name"));
				List submit_list = getSubmitList(WFStartTask_uid);	
				
				String WFDefinition_uid = StringUtil.getValue(linkMap.get("WFDefinition.uid"));
				
				SessionContext ctx = null;
				       
				try {
					ctx = EntityManagerUtil.currentContext();
					EntityManager em = ctx.getEntityManager();
					WorkflowDefinitionService definitionService = new WorkflowDefinitionService();
					// The title joins the process definition name and the start task name with
					// ":"; the session is closed in finally whether or not the lookup succeeds.
					ProcessDefinition definition = definitionService.findProcessDefinitionWithUID(WFDefinition_uid, em);   
					workflow.put("title",definition.getName() + ":" + WFStartTask_name);
				} catch (Exception e) {				 
					throw e;
				}finally{					 
					EntityManagerUtil.closeSession(ctx);	
				}	
				List<Map<String,String>> submits = new ArrayList<Map<String,String>>();
				
				String task_submit = null;
				// A choice and process name saved earlier are restored so the form shows them
				// again.
				if(oldData != null && !oldData.isEmpty()){
					JSONObject obj = new JSONObject(oldData);
					task_submit = obj.optString("task_submit");
					//重置
					context.put("WF_ProcessName", obj.optString("WF_ProcessName"));
				}
				
				// Each submit option becomes a map of all its attributes plus a selected flag.
				for(Iterator iterator = submit_list.iterator(); iterator.hasNext();){
						Element el = (Element) iterator.next();
						Map<String,String> map = new HashMap<String,String>();
						map.put("selected", "false");
						
						for(Object item : el.attributes()){
							Attribute attr = (Attribute) item;
							map.put(attr.getName(), attr.getValue());
						}
						
						// The "" default keeps an option without a name from matching a null
						// task_submit.
						if(el.attributeValue("name","").equals(task_submit)){
							map.put("selected", "true");
						}				 
						submits.add(map);
				}
				workflow.put("submits", submits);					
				workflow.put("isTask", "true");					
				workflow.put("isStartTask", "true");
			}else if("TaskProcess".equals(action) && entityMap != null && !"off".equals(mode)){
				Long WF_WorkItemId = (Long) entityMap.get("WF_WorkItemId");
				WorkflowService workflowService = new WorkflowService();
				//可处理的任务
              
				Map<String, Object> workflowData = workflowService.getWorkflowData(WF_WorkItemId);
				Task task = (Task)workflowData.get("Task");
		        WorkItem workItem = (WorkItem)workflowData.get("WorkItem");
		       
		        // Title, process name and previous worker come from the current work item.
		        workflow.put("title", workItem.getName());
		        
		        //重置
		        context.put("WF_ProcessName", workItem.getProcessName());
		        workflow.put("prevWorkerName", workItem.getPrevWorkerName());		        
		        // A note already taken from saved values is kept.
		        if(!workflow.containsKey("submitNote")){
		        	workflow.put("submitNote", workItem.getSubmitNote());
		        } 
		        
		        // Submit options are shown only for a HumanTask; isStartTask stays false here.
		        if (task instanceof HumanTask) {
		            String formUI = ((HumanTask)task).getFormUI();
		            
		            StringBuilder sb = new StringBuilder();
			        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(formUI);				        
			        List submit_list = getDocRootElement(sb.toString()).selectNodes("submit_list/submit");		           
		            List<Map<String,String>> submits = new ArrayList<Map<String,String>>();
		            
		            String task_submit = null;
		            if(oldData != null && !oldData.isEmpty()){
						JSONObject obj = new JSONObject(oldData);
						task_submit = obj.optString("task_submit");						
					}
					
					 for (Iterator iterator = submit_list.iterator(); iterator.hasNext();) {
					       Element el = (Element)iterator.next();
					       Map<String,String> map = new HashMap<String,String>();
					       map.put("selected", "false");
							
							for(Object item : el.attributes()){
								Attribute attr = (Attribute) item;
								map.put(attr.getName(), attr.getValue());
							}
							
							if(el.attributeValue("name","").equals(task_submit)){
								map.put("selected", "true");
							}	
							
							submits.add(map);
		            }
					 workflow.put("submits", submits);					
					 workflow.put("isTask", "true");					 
		        }
			}
		}else{
			// A single-field lookup: value should hold JSON with the related record's id; if it
			// does not parse, val stays null and no record is loaded.
			String field = getPageParameter("field");
			String value = getPageParameter("value");
			JSONObject val = null;
			
			try {
				val = new JSONObject(value);
			} catch (Exception e) {			 
			}
			
			// For a relation field, the inputs become the related entity's form fields, filled
			// from that record.
			Element fieldXml = (Element)pageXml.selectSingleNode("field[@name=" + quoteXPath(field) + "]");
			if(fieldXml != null && "EntityField".equalsIgnoreCase(fieldXml.attributeValue("control"))){
				//查询
				Map<String,Object> map = getEntityForm(fieldXml.attributeValue("entityUID"));
				Element formXml = (Element)map.get("formXml");
				
				fields = formXml.elements();
				
				if(val != null){
					Map<String, Object> eMap = DynamicEntityService.getEntity(val.getLong("id"),(String)map.get("entityName"));
					DynamicEntityUtil.setValue(eMap, fields);
					DynamicEntityUtil.setValue(new JSONObject(eMap), fields);	
				}
				
			}					
		} 		 		
		 
		context.put("workflow", workflow);
		
		// Defaults keep the template from seeing nulls: action view and empty uid and id.
		context.put("action", StringUtil.isNull(action) ? "view" : action);
		context.put("parentQueryPageUID", StringUtil.isNull(parentQueryPageUID) ? "" : parentQueryPageUID);
		context.put("id", StringUtil.isNull(fid) ? "" : fid);
		
		//对每行数据进行处理
		for(Iterator it = fields.iterator(); it.hasNext();){
			
			Element el = (Element)it.next();	
			
			//如果是实例页面，且当前字段为WF_ProcessName不显示
			if("WF_ProcessName".equals(el.attributeValue("name")) 
					&& "true".equals(workflow.get("isTask"))){
				continue;
			}
			
			Map<String,Object> map = XmlUtil.toMap(el);
			
			//添加一个uuid
			map.put("uuid", UUID.randomUUID().toString().substring(24));
			
			// Relation and principal fields get this page's data key and the uid of their picker
			// page.
			if(entityName != null && fieldMap.containsKey(entityName + "_" + el.attributeValue("name"))){				
				//处理对应的Key
				map.put("datakey", getQueryPageDataKey(pageData.getKey(),null,null,request));
				map.put("pageUid", fieldMap.get(entityName + "_" + el.attributeValue("name")));
				
			}
			
			//加载valueProvider
			String valueProvider = el.attributeValue("valueProvider");
			
			if(!StringUtil.isNull(valueProvider)){
				map.put("valueProviderData", DynamicEntityUtil.getValueProvider(el.attributeValue("name"), valueProvider));
			}
		 
			// A detail query gets its own child PageData key, named from its field and relation
			// field.
			if("DetailQuery".equals(el.getName())){			 
				map.put("datakey", getQueryPageDataKey(pageData.getKey(),el.getName(),el.attributeValue("name") + "$" + el.attributeValue("relationField.name"),request));
			}
			inputs.add(map);
		}	
		
		// Access is granted unless the Link names a permission that the check then denies.
		context.put("hasPermission", true);   
		
		if(linkMap != null){
			String permissionId = StringUtil.getValue(linkMap.get("permission"));			
			
			if(StringUtil.isNull(permissionId)){
				//如果没配置就有权限
				context.put("hasPermission", true);
			}else{								
				// The application is set before the permission check.
				PermissionUtil.instance().setApplication(mobileApp.getApplicationName());
				boolean permission = PermissionUtil.instance().hasPermission(mobileApp.getApplicationName(), permissionId);
				context.put("hasPermission", permission);
			}
		}
		
		context.put("inputs", inputs);
		
	}
	  
	/**
	 * Looks up the start node by uid; it must be a HumanStartTask with a form UI, otherwise an
	 * exception is thrown. The submit elements of that form UI are returned, and the session is
	 * closed in finally even after the return.
	 */
	private List getSubmitList(String WFStartTask_uid) throws Exception{
		String formUI = null;	
		
		SessionContext ctx = null;
		       
		try {
			ctx = EntityManagerUtil.currentContext();
			EntityManager em = ctx.getEntityManager();
			
			WorkflowDefinitionService definitionService = new WorkflowDefinitionService();						 
			Node node = definitionService.findNodeWithUID(WFStartTask_uid, em);
			   
			 if (node instanceof HumanStartTask) {
				 
		        HumanStartTask startTask = (HumanStartTask)node;
		       
		        formUI = startTask.getFormUI();
			 }
			 
			if(formUI == null){
				throw new Exception("流程格式不准确");
			}else{
				 
				StringBuilder sb = new StringBuilder();
				sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(formUI);				        
				
				Element rootElement = getDocRootElement(sb.toString());
	
				return rootElement.selectNodes("submit_list/submit");
			}
						 			
		} catch (Exception e) {				 
			throw e;
		}finally{					 
			EntityManagerUtil.closeSession(ctx);	
		}							 
	}
	
	/**
	 * Builds a Form element of field children for the entity with the given uid and returns it
	 * with the entity name. With a FormGroup, the controls of its form file are used tab by tab;
	 * without one, every eligible property is used in entity XML order. Coding, attachment, image
	 * and system properties are always left out.
	 */
	private Map<String,Object> getEntityForm(String entityUID) throws Exception{
		Map<String,Object> map = new HashMap<String,Object>();
		
		Element form = DocumentHelper.createElement("Form");
		Element formEl = null;
		
		Document doc = WorkshopService.getEntityXml(entityUID);
		
		Element entityXml = doc.getRootElement();
		
		map.put("entityName", entityXml.attributeValue("name"));
		// The Form element is put in the map before being filled; later additions show through the
		// same reference.
		map.put("formXml", form);
		
		WorkshopService workshopService = new WorkshopService();
		
		Set<Group> forms = workshopService.getEntityItem(Long.valueOf(entityXml.attributeValue("nodeID")), "FormGroup");
		
		if(forms.size() > 0){
			// Only the first group in the set's iteration order is used.
			Group formG = forms.toArray(new Group[]{})[0];
			formEl = this.getDocRootElement(formG.getPrivateValue());
			// The form file is read as UTF-8 and closed in finally.
			InputStreamReader in = new InputStreamReader(new FileInputStream (WorkshopService.getFormFile(formEl.attributeValue("uid"))),"UTF-8");
			try {
				synchronized (reader) {
					formEl = reader.read(in).getRootElement();
				}
			} finally {
				in.close();
			}
			 
			List<Element> formEls = new ArrayList<Element>();
			// Tabs keep their order; sorting below happens only within each tab.
			List tabs = formEl.selectNodes("Window/TabNavigator/tab");			
			
			for(Iterator it = tabs.iterator();it.hasNext();){
				List<Element> tempEls = new ArrayList<Element>();
				Element tabEl = (Element)it.next();
				 				
				List child = tabEl.elements();

				for(Iterator childIt = child.iterator();childIt.hasNext();){					
					Element el = (Element)childIt.next();
					
					if ("Label".equalsIgnoreCase(el.getName())) {				
						continue;
					}
					
					// Each control is tied to its entity property by propertyUID.
					Element property = (Element)entityXml.selectSingleNode("property[@uid='" +  el.attributeValue("propertyUID") + "']");
					
					if(property == null || "coding".equals(property.attributeValue("type"))			
							|| "attachments".equals(property.attributeValue("type"))
							|| "image".equals(property.attributeValue("type"))
						    || "true".equals(property.attributeValue("systemProperty"))){
						continue;
					}
					
					// Copying keeps the entity XML unchanged while layout attributes are added and
					// internal attributes removed.
					property = property.createCopy();
					property.addAttribute("x", el.attributeValue("x"));
					property.addAttribute("y", el.attributeValue("y"));					
					property.addAttribute("h", el.attributeValue("height"));
					
					if(property.attribute("uid") != null){
						property.remove(property.attribute("uid"));
					}
					
					if(property.attribute("systemProperty") != null){
						property.remove(property.attribute("systemProperty"));
					}
					
					if(property.attribute("editorPart") != null){
						property.remove(property.attribute("editorPart"));
					}
					
					if(property.attribute("dbcreated") != null){
						property.remove(property.attribute("dbcreated"));
					}
					
					tempEls.add(property);
				}
				
				//处理排序
				Collections.sort(tempEls, new SortComparator());
				
				formEls.addAll(tempEls);
			}
			
			for(Iterator iterator = formEls.iterator(); iterator.hasNext();){
				Element el = (Element) iterator.next();
				// Copied again and renamed so each entry has the same field form as the properties
				// used without a form file.
				el = el.createCopy();
				el.setName("field");
				el.addAttribute("control", getControl(el));
				form.add(el);
		    }			
			
			return map;
		}else{
			//不存在表单
			List child = entityXml.elements("property");
			
			for(Iterator it = child.iterator();it.hasNext();){
				Element property = (Element)it.next();
				
				if(property == null || "coding".equals(property.attributeValue("type"))			
						|| "attachments".equals(property.attributeValue("type"))
						|| "image".equals(property.attributeValue("type"))
					    || "true".equals(property.attributeValue("systemProperty"))){
					continue;
				}
				
				property = property.createCopy();
				property.setName("field");
				property.addAttribute("control", getControl(property));
				form.add(property);
			}
		}
			
		return map;
	}
		
	/**
	 * Orders by rows: o1 comes first if its bottom (y + h) is above o2's top, last if its top is
	 * below o2's bottom, else by x. E.g. y 0, h 20 before y 30, since 20 < 30; but y 0, h 40, x
	 * 100 after y 30, x 10, since the rows overlap. All of x, y and h must parse as numbers.
	 */
	private static class SortComparator implements Comparator<Element> {		
		public int compare(Element o1, Element o2) {
			
			double x1 = Double.valueOf(o1.attributeValue("x"));
			double y1 = Double.valueOf(o1.attributeValue("y"));
			double h1 = Double.valueOf(o1.attributeValue("h"));
			
			double x2 = Double.valueOf(o2.attributeValue("x"));
			double y2 = Double.valueOf(o2.attributeValue("y"));
			double h2 = Double.valueOf(o2.attributeValue("h"));
			
			if(y1 + h1 < y2){
				return -1;
			}else if(y1 > y2 + h2){
				return 1;
			}else if(x1 < x2){
				return -1;
			}else if(x1 > x2){
				return 1;
			}else{
				return 0;
			}
		}		 
	}
	
	/**
	 * Maps a property type to the input control name; e.g. long and double both give
	 * NumericStepper, and an unknown or missing type gives TextInput.
	 */
	private String getControl(Element xml){
		
		String type = xml.attributeValue("type");
		// A value provider overrides the type and also rewrites the element's type attribute to
		// valueProvider, so it renders as a ComboBox.
		if(!StringUtil.isNull(xml.attributeValue("valueProvider"))){
			xml.attribute("type").setValue("valueProvider");
			type = "valueProvider";
		}
		
		if("string".equals(type)){
			return "TextInput";
		}else if("long".equals(type) || "double".equals(type)){
			return "NumericStepper";
		}else if("boolean".equals(type)){
			return "CheckBox";
		}else if("timestamp".equals(type)){
			return "DateField";
		}else if("relation".equals(type)){
			return "EntityField";
		}else if("principal".equals(type)){
			return "PrincipalSelectField";
		}else if("valueProvider".equals(type)){
			return "ComboBox";
		}else if("DetailQuery".equals(type)){
			return "DetailQuery";
		}else{			
			return "TextInput";
		}		
	}

}
