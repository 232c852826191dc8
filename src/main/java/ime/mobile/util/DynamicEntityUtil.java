/*
 * Turns mobile page data trees into flat entity maps for saving, and writes stored entity values
 * back onto field elements for display. convertPageDataToMap flattens a page's own values into its
 * $entity$ map. getFamilyChildren walks the PageData collections under a page and converts each
 * child row through convertEntityMap, using the field list of that row's page XML.
 * convertFamilyChildren then spreads that nested result into lists keyed by depth. convertValue
 * and setValue share the static date formatters, and isSystemField keeps domain, audit and
 * workflow columns out of the conversions that call it.
 */
package ime.mobile.util;

import ime.core.Environment;
import ime.core.entity.Dictionary;
import ime.core.entity.Group;
import ime.core.utils.NumberUtil;
import ime.mobile.PageData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.json.JSONObject;

/**
 * Converts between the mobile page data maps and the field XML used to render and save entities.
 * Date fields travel as epoch milliseconds when saved and as formatted text when shown. The
 * shared formatters are used only inside the synchronized convertValue and setValue.
 */
public class DynamicEntityUtil {
	
	/**
	 * dateTimeFormat is the last fallback for DateField and the first attempt for TimeEntry, so
	 * text with a full date and time is accepted by every date control.
	 */
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	
	/**
	 * Returns the page's own $entity$ map object changed in place, not a new map. Each top-level
	 * key other than the marker keys and nested PageData values is put into it, overwriting an
	 * entity value of the same name. Returns null when the page or its $entity$ entry is missing.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,Object> convertPageDataToMap(PageData pageData){
		if(null == pageData){
			return null;
		}
		
		Map<String,Object> data = pageData.getData();
		Map<String,Object> entity = (Map<String,Object>)data.get("$entity$");
		
		if(null != entity){
			Set<String> keys = data.keySet();
			for(String key : keys){
				if(!"$entity$".equals(key) && !"$children$".equals(key) && !"$PROP_ENTITYNAME$".equals(key) && 
						!"$entityName$".equals(key) && !(data.get(key) instanceof PageData) && "$relationField.name$".equals(key) == false){
					entity.put(key, data.get(key));
				}
			}
			
			return entity;
		}else{
			return null;
		}
	}

	/**
	 * Each PageData value under a top-level key is a child collection, and collName is that key.
	 * In each row, the entityUID of $pageXml$ locates the entity XML, and that XML's name
	 * attribute picks which inner map holds the field values. A row's $children value is copied
	 * through unchanged so that convertFamilyChildren can flatten deeper levels. Only the direct
	 * PageData values of this page are visited. Rows without $pageXml$ are dropped, and a
	 * collection with no $children$ list is skipped.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,Object> getFamilyChildren(PageData pageData,String parentKey) throws Exception{
		Map<String, Object> map = new HashMap<String, Object>();
		
		Map<String,Object> pdMap = pageData.getData();
		Set<String> colls = pdMap.keySet();
		for(String collName : colls){
			Object value = pdMap.get(collName);
			
			if(value instanceof PageData){
				PageData pd = (PageData)value;
				
				Map<String,Object> pageMap = pd.getData();
				List<Map<String,Map<String,Object>>> children = (List<Map<String,Map<String,Object>>>)pageMap.get("$children$");
				if(children == null) continue;
				
				//处理所有子页面 读到XML
				List<Map<String,Object>> childList = new ArrayList<Map<String,Object>>();
				Map<String,Map<String,Object>> result = null;
				for(int i = 0; i < children.size(); i++){
					result = children.get(i);
					
					if(result.containsKey("$pageXml$")){
						Element el = (Element)result.get("$pageXml$").get("pageXml");
						Element entityXml = XmlUtil.getEntityItemXml(el.attributeValue("entityUID"));
						
						String entityName = entityXml.attributeValue("name");
						
						//获取所有字段的值
						Map<String,Object> args = result.get(entityName);
						//转换实体成Map 准备保存
						Map<String,Object> entity = convertEntityMap(el.elements("field"), args);
						// id is copied even when the field list has no id field, and the marker
						// keys are copied only when StringUtil.isNull reports that they hold a
						// value.
						entity.put("id", args.get("id"));
						if(!StringUtil.isNull(args.get("$modified$"))){
							entity.put("$modified$", args.get("$modified$"));
						}
						if(!StringUtil.isNull(args.get("$children"))){
							entity.put("$children", args.get("$children"));
						}
						if(!StringUtil.isNull(args.get("$delete$"))){
							entity.put("$delete$", args.get("$delete$"));
						}
						
						// When the id reads as 0, the row gets back-reference text instead of real
						// link values: with parentKey "order" and collName "lines", lines_id
						// becomes "order.id" and lines_label becomes "$parent.label". Rows with
						// another id keep the lines_id and lines_label they already carry.
						if(NumberUtil.toLong(StringUtil.getValue(entity.get("id"))) == 0){
							entity.put(collName+"_id", parentKey+".id");
							entity.put(collName+"_label", "$parent.label");
						}else{
							entity.put(collName+"_id", args.get(collName+"_id"));
							entity.put(collName+"_label", args.get(collName+"_label"));
						}
						
						childList.add(entity);
					}
				}
				
				// Example key: a parent whose $PROP_ENTITYNAME$ is Order and a child whose
				// $entityName$ is Line, under collection lines, give Order$Line$lines. Collections
				// that produce the same key are appended into one list, and an empty list is still
				// stored.
				String key = pd.getParent().getData().get("$PROP_ENTITYNAME$") + "$" + pageMap.get("$entityName$") + "$" + collName;
				if(!map.containsKey(key)){
					map.put(key, childList);
				}else{
					List<Map<String,Object>> clist = (List<Map<String,Object>>)map.get(key);
					clist.addAll(childList);
				}
				
			}
		}
		
		return map;
	}
	
	/**
	 * Spreads the map built by getFamilyChildren into result under "$" + level + "$" + key. For
	 * example, Order$Line$lines at level 0 becomes $0$Order$Line$lines, and its rows' children go
	 * one level deeper. A row that has a $children map is always kept, after its children are
	 * flattened and the entry is removed. A leaf row is kept only when $modified$ or $delete$ is
	 * the text true, or when its id is not numeric. Lists that already exist in result are
	 * appended to, so repeated calls accumulate.
	 */
	@SuppressWarnings("unchecked")
	public static void convertFamilyChildren(Map<String,Object> data,int level,Map<String,Object> result){
		if(data == null || data.isEmpty()) return;
		
		Set<String> keys = data.keySet();
		String key;
		List<Map<String,Object>> list,array;
		Map<String,Object> entity;
		for(Iterator<String> it = keys.iterator(); it.hasNext();){
			key = it.next();
			list = (List<Map<String,Object>>)data.get(key);
			if(!result.containsKey("$"+level+"$"+key)){
				array = new ArrayList<Map<String,Object>>();
				result.put("$"+level+"$"+key, array);
			}else{
				array = (List<Map<String,Object>>)result.get("$"+level+"$"+key);
			}
			
			for(int i = 0; i < list.size(); i++){
				entity = list.get(i);
				//有子节点 递归
				if(entity.containsKey("$children")){					
					convertFamilyChildren((Map<String,Object>)entity.get("$children"), level+1, result);
					entity.remove("$children");
					
					array.add(entity);
				/*
				 * 如果没有子节点，就判断当前节点是否需要添加
				*/
				}else{
					if("true".equals(StringUtil.getValue(entity.get("$modified$"))) || "true".equals(StringUtil.getValue(entity.get("$delete$"))) || !NumberUtil.isNumber(entity.get("id"))){
						array.add(entity);
					}
				}
				// $modified$ is removed from every row, including rows that were just added,
				// because the list holds the same map objects.
				entity.remove("$modified$");
			}
		}
	}
	
	/**
	 * Keeps only fields that args contains and that are not system fields. Date controls become
	 * epoch milliseconds written as text, and a blank date becomes the text "null" through
	 * String.valueOf. EntityField and PrincipalSelectField values are JSON text with id and label.
	 * They are split into name_id plus name_label or name_name, falling back to the existing
	 * entries in args when the JSON is empty. JSON that cannot be parsed leaves those keys out.
	 * Every other control is copied as text.
	 */
	public static Map<String,Object> convertEntityMap(List fields,Map<String,Object> args) throws Exception{
		Map<String,Object> entityMap = new HashMap<String,Object>();
		//转换实体成Map 准备保存
		Element el;
		String type,name;
		JSONObject value;
		for(Iterator it = fields.iterator(); it.hasNext();){
			el = (Element)it.next();
			
			type = el.attributeValue("control");
			name = el.attributeValue("name");
			if(args.containsKey(name) && !isSystemField(name)){
				//判断数字 boolean日期 类型
				if("DateField".equals(type) || "TimeEntry".equals(type) || "DateTimeEntry".equals(type)){
					entityMap.put(name, String.valueOf(convertValue(StringUtil.getValue(args.get(name)),type)));
				}else if("EntityField".equals(type)){
					try{
						//组包
						value = new JSONObject(StringUtil.getValue(args.get(name)));
						//当前页面是否有数据
						if(value != null && !value.getMap().isEmpty()){
							entityMap.put(name+"_id", value.optString("id"));
							entityMap.put(name+"_label", value.optString("label"));
						}
						//无法获取当前页面  如果有就是以前就有
						else{
							entityMap.put(name+"_id", args.get(name+"_id"));
							entityMap.put(name+"_label", args.get(name+"_label"));
						}
					}catch(Exception e){
					}
				}
				else if("PrincipalSelectField".equals(type)){
					try{
						//组包
						value = new JSONObject(StringUtil.getValue(args.get(name)));
						//当前页面是否有数据
						if(value != null && !value.getMap().isEmpty()){
							entityMap.put(name+"_id", value.optString("id"));
							entityMap.put(name+"_name", value.optString("label"));
						}
						//无法获取当前页面  如果有就是以前就有
						else{
							entityMap.put(name+"_id", args.get(name+"_id"));
							entityMap.put(name+"_name", args.get(name+"_name"));
						}
					}catch(Exception e){
					}
				}
				else{
					entityMap.put(name, StringUtil.getValue(args.get(name)));
				}
			}
		}
		
		return entityMap;
	}
	
	/**
	 * Follows the same rules as the Map overload, but reads from a JSONObject and returns only
	 * strings. Fallback values go through optString, so a missing name_id becomes an empty string
	 * instead of null.
	 */
	public static Map<String,String> convertEntityMap(List fields,JSONObject args) throws Exception{
		Map<String,String> entityMap = new HashMap<String,String>();
		//转换实体成Map 准备保存
		Element el;
		String type,name;
		JSONObject value;
		for(Iterator it = fields.iterator(); it.hasNext();){
			el = (Element)it.next();
			
			type = el.attributeValue("control");
			name = el.attributeValue("name");
			if(args.has(name) && !isSystemField(name)){
				//判断数字 boolean日期 类型
				if("DateField".equals(type) || "TimeEntry".equals(type) || "DateTimeEntry".equals(type)){
					entityMap.put(name, String.valueOf(convertValue(args.optString(name),type)));
				}else if("EntityField".equals(type)){
					try{
						//组包
						value = new JSONObject(StringUtil.getValue(args.get(name)));
						//当前页面是否有数据
						if(value != null && !value.getMap().isEmpty()){
							entityMap.put(name+"_id", value.optString("id"));
							entityMap.put(name+"_label", value.optString("label"));
						}
						//无法获取当前页面  如果有就是以前就有
						else{
							entityMap.put(name+"_id", args.optString(name+"_id"));
							entityMap.put(name+"_label", args.optString(name+"_label"));
						}
					}catch(Exception e){
					}
				}
				else if("PrincipalSelectField".equals(type)){
					try{
						//组包
						value = new JSONObject(StringUtil.getValue(args.get(name)));
						//当前页面是否有数据
						if(value != null && !value.getMap().isEmpty()){
							entityMap.put(name+"_id", value.optString("id"));
							entityMap.put(name+"_name", value.optString("label"));
						}
						//无法获取当前页面  如果有就是以前就有
						else{
							entityMap.put(name+"_id", args.optString(name+"_id"));
							entityMap.put(name+"_name", args.optString(name+"_name"));
						}
					}catch(Exception e){
					}
				}
				else{
					entityMap.put(name, args.optString(name));
				}
			}
		}
		
		return entityMap;
	}
	
	/**
	 * Blank input, or the literal text null, returns null before the type is checked. CheckBox is
	 * true only for "true" or "1". DateField tries yyyy-MM-dd first, and because
	 * SimpleDateFormat.parse stops after the leading match, a full timestamp there loses its time.
	 * DateTimeEntry accepts only the full pattern and returns null otherwise. Unknown types return
	 * the input unchanged.
	 */
	public static synchronized Object convertValue(String value,String typeName) throws Exception{
		if(null == value || "".equals(value.trim()) || "null".equals(value.trim())){
			return null;
		}
		else if("CheckBox".equals(typeName)){
			if(value.equals("true") || value.equals("1")){
				return true;
			}else{
				return false;
			}
		}
		else if("DateField".equals(typeName)){
			try{
				return dateFormat.parse(value).getTime();
			}catch(Exception e){
				return dateTimeFormat.parse(value).getTime();
			}
		}
		else if("TimeEntry".equals(typeName)){
			// TimeEntry keeps today's date and takes only hour and minute from the first pattern
			// that parses: "09:30" fails the full pattern, parses as HH:mm, and yields today at
			// 09:30:00. Milliseconds stay as they were at the moment of the call. If all three
			// patterns fail, the yyyy-MM-dd parse exception is thrown.
			Calendar calendar = Calendar.getInstance();//当前时间
			calendar.setTime(new Date());
			
			Date date = null;
			try{
				date = dateTimeFormat.parse(value);
			}catch(Exception e){
				try{
					date = timeFormat.parse(value);
				}catch(Exception e1){
					date = dateFormat.parse(value);
				}
			}
			
			if(date != null){
				Calendar parsed = Calendar.getInstance();
				parsed.setTime(date);
				
				calendar.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
				calendar.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
				calendar.set(Calendar.SECOND, 0);
				return calendar.getTime().getTime();
			}
			return null;
		}
		else if("DateTimeEntry".equals(typeName)){
			try{
				return dateTimeFormat.parse(value).getTime();
			}catch(Exception e){
				return null;
			}
		}

		return value;
	}
	
	/**
	 * Writes into each field element's value attribute, creating the attribute when it is absent,
	 * so the passed elements are changed in place. For a Map, date values must be text in the full
	 * timestamp pattern and are reformatted to the control's own pattern. Any other date value,
	 * including an epoch-millisecond number, writes an empty value. Entity and principal fields
	 * always get JSON text, which is {} when neither key is present. Inputs other than a Map or
	 * JSONObject change nothing.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void setValue(Object val,List fields) throws Exception{
		if(val instanceof Map){
			Map<String,Object> entity = (Map<String,Object>)val;
			String value;
			JSONObject param;
			Element el;
			String type,name;
			for(Iterator it = fields.iterator(); it.hasNext();){
				el = (Element)it.next();
				
				type = el.attributeValue("control");
				name = el.attributeValue("name");
				
				//判断数字 boolean日期 类型
				if(("DateField".equals(type) || "TimeEntry".equals(type) || "DateTimeEntry".equals(type)) && entity.containsKey(name)){
					value = "";
					try{
						if("DateField".equals(type)){
							value = dateFormat.format(dateTimeFormat.parse(String.valueOf(entity.get(name))));
						}else if("TimeEntry".equals(type)){
							value = timeFormat.format(dateTimeFormat.parse(String.valueOf(entity.get(name))));
						}else if("DateTimeEntry".equals(type)){
							value = dateTimeFormat.format(dateTimeFormat.parse(String.valueOf(entity.get(name))));
						}
					}catch(Exception e){ }
					
					if(el.attribute("value") != null){
						el.attribute("value").setValue(value);
					}else{
						el.addAttribute("value", value);
					}
					
				}else if("EntityField".equals(type)){
					param = new JSONObject();
					if(entity.containsKey(name+"_id")){
						param.put("id", entity.get(name+"_id"));
					}
					if(entity.containsKey(name+"_label")){
						param.put("label", entity.get(name+"_label"));
					}
					
					if(el.attribute("value") != null){
						el.attribute("value").setValue(param.toString());
					}else{
						el.addAttribute("value", param.toString());
					}
				}
				else if("PrincipalSelectField".equals(type)){
					param = new JSONObject();
					if(entity.containsKey(name+"_id")){
						param.put("id", entity.get(name+"_id"));
					}
					if(entity.containsKey(name+"_name")){
						param.put("label", entity.get(name+"_name"));
					}
					
					if(el.attribute("value") != null){
						el.attribute("value").setValue(param.toString());
					}else{
						el.addAttribute("value", param.toString());
					}
				}
				else{
					if(entity.containsKey(name)){
						if(el.attribute("value") != null){
							el.attribute("value").setValue(String.valueOf(entity.get(name) == null ? "" : entity.get(name)));
						}else{
							el.addAttribute("value", String.valueOf(entity.get(name) == null ? "" : entity.get(name)));
						}
					}
				}
			}
		}else if(val instanceof JSONObject){
			// Each property that is present and not null is copied as text, whatever the control
			// type.
			JSONObject obj = (JSONObject)val;
			
			Element el;
			String name;
			for(Iterator it = fields.iterator(); it.hasNext();){
				el = (Element)it.next();
				name = el.attributeValue("name");
				
				if(!obj.isNull(name)){
					if(el.attribute("value") != null){
						el.attribute("value").setValue(obj.optString(name));
					}else{
						el.addAttribute("value", obj.optString(name));
					}
				}
			}
		}
	}
	
	/**
	 * Unlike convertEntityMap, this method branches on the type attribute rather than on control.
	 * It keeps the raw text under name and also adds the split name_id and name_label or name_name
	 * entries. JSON that cannot be parsed, or a missing id or label, throws to the caller.
	 */
	public static Map<String,Object> convertFieldsMap(List fields,JSONObject args) throws Exception{
		Map<String,Object> entityMap = new HashMap<String,Object>();
		
		Element el;
		String name;
		for(Iterator it = fields.iterator(); it.hasNext();){
			el = (Element)it.next();
			name = el.attributeValue("name");
			
			if(args.has(name) && !isSystemField(name)){
				if("relation".equals(el.attributeValue("type"))){
					JSONObject obj = new JSONObject(args.optString(name));
					entityMap.put(name+"_id", obj.get("id"));
					entityMap.put(name+"_label", obj.get("label"));
				}else if("principal".equals(el.attributeValue("type"))){
					JSONObject obj = new JSONObject(args.optString(name));
					entityMap.put(name+"_id", obj.get("id"));
					entityMap.put(name+"_name", obj.get("label"));
				}
				entityMap.put(name, args.optString(name));
			}
		}
		
		return entityMap;
	}
	
	/**
	 * 判断是否为系统字段
	 * @param field
	 * @return
	 */
	public static boolean isSystemField(String field){
		// The match ignores case, so domainid is treated the same as domainId.
		if("domainId".equalsIgnoreCase(field)){
			return true;
		}
		/* 信息数据字段 */
		else if("FM_CreatePrinId".equalsIgnoreCase(field)){
			return true;
		}
		else if("FM_CreatePrinName".equalsIgnoreCase(field)){
			return true;
		}
		else if("FM_UpdatePrinId".equalsIgnoreCase(field)){
			return true;
		}
		else if("FM_UpdatePrinName".equalsIgnoreCase(field)){
			return true;
		}
		else if("FM_CreateTime".equalsIgnoreCase(field)){
			return true;
		}
		else if("FM_UpdateTime".equalsIgnoreCase(field)){
			return true;
		}
		/* 审批数据字段 */
		else if("WF_State".equalsIgnoreCase(field)){
			return true;
		}
		else if("WF_StateName".equalsIgnoreCase(field)){
			return true;
		}
		else if("WF_ProcessId".equalsIgnoreCase(field)){
			return true;
		}
		else if("WF_ProcessName".equalsIgnoreCase(field)){
			return true;
		}
		else if("WF_ProcessorPrinId".equalsIgnoreCase(field)){
			return true;
		}
		else if("WF_ProcessorPrinName".equalsIgnoreCase(field)){
			return true;
		}
		else if("WF_WorkItemId".equalsIgnoreCase(field)){
			return true;
		}
		
		return false;
	}

	/**
	 * Lists the entries of the valueProvider dictionary as value/label maps; the field argument is
	 * not read. The private value of each entry's group decides the kind of value: Number, in any
	 * case, selects the number value, and anything else selects the string value.
	 */
	public static  List<Map<String, Object>>  getValueProvider(String field,String valueProvider)throws Exception{
		
		List<Map<String, Object>> list=new ArrayList();
		 Map<String,Dictionary> dicts=Environment.instance().getDictionaryMap(valueProvider, 1L);
		
		 Iterator<Map.Entry<String,Dictionary>> it = dicts.entrySet().iterator();
		 while(it.hasNext()){
			 Map.Entry<String,Dictionary> entry = it.next();
			 Dictionary dic=entry.getValue();
			 Group group= Environment.instance().getGroup(dic.getDictionaryType().getId());
			 String privateValue=group.getPrivateValue();
			 String typeStr="type=";
			 String defaultStr="default=";
			 String strType="";
			 // strType is read from the position just past the length of "type=", so that marker
			 // is expected at the start. When "default=" appears after position 0, the type text
			 // ends three characters before it.
			 int typePos=privateValue.indexOf(typeStr);
			 int defaultPos=privateValue.indexOf(defaultStr);
			 if(typePos>=0){
				 if(defaultPos>0){
					 String temp=privateValue.substring(0, defaultPos-3);
					 strType=temp.substring(typeStr.length());
				 }else{
					 strType=privateValue.substring(typeStr.length());
				 }
			 }
			 Map<String, Object> map=new HashMap();
			 if("Number".equalsIgnoreCase(strType)){
				 map.put("value", dic.getNumberValue());
				 map.put("label", dic.getLabel());
			 }else{
				 map.put("value", dic.getStringValue());
				 map.put("label", dic.getLabel());
			 }
			 list.add(map);
		 }
		return list;
	}

	/*
	 * 根据id 查找所在的$children$项
	 */
	public static Map<String,Map<String,Object>> findPageDataEntity(String fid,PageData pageData){
		List<Map<String,Map<String,Object>>> children = new ArrayList<Map<String,Map<String,Object>>>();
		//找到所有的子 以及父结构
		find(pageData,children);
		
		//精确查找id 找到即返回
		boolean isFind;
		for(Map<String,Map<String,Object>> map : children){
			Collection<Map<String,Object>> values = map.values();
			
			isFind = false;
			for(Map<String,Object> map2 : values){
				if(fid.equals(StringUtil.getValue(map2.get("id")))){
					isFind = true;
					break;
				}
			}
			
			if(isFind){
				return map;
			}
		}
		
		return null;
	}
	
	/**
	 * A nested page's list is added twice, once in this loop and again at the start of the
	 * recursive call. findPageDataEntity may therefore meet the same row more than once, but the
	 * first match still decides.
	 */
	@SuppressWarnings("unchecked")
	private static void find(PageData pd,List<Map<String,Map<String,Object>>> children){
		
		List<Map<String,Map<String,Object>>> found = (List<Map<String,Map<String,Object>>>)pd.getData().get("$children$");
		if(found != null){
			children.addAll(found);
		}
		
		Collection<Object> colls = pd.getData().values();
		for(Object object : colls){
			if(object instanceof PageData){
				PageData childPd = (PageData)object;
				
				found = (List<Map<String,Map<String,Object>>>)childPd.getData().get("$children$");
				if(found != null){
					children.addAll(found);
				}
				
				find(childPd,children);
			}
		}
	}
}
