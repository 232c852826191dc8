/*
 * Holds one shared table of group grants and one shared map of application permission trees, and
 * answers whether a dotted permission id is granted. loadPermission fills the table from
 * PagePermissionService, and setApplication registers an application's permission element. Both
 * must run before hasPermission can return true for a restricted id. An empty table gives false,
 * and unless the first grant is the all-permissions marker, an unregistered application also gives
 * false. All of this state lives in the one instance returned by instance().
 */
package ime.mobile.util;

import ime.core.services.WorkshopService;
import ime.core.utils.NumberUtil;
import ime.security.entity.PagePermission;
import ime.security.services.PagePermissionService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class PermissionUtil {
	private static PermissionUtil _instance;
	
	public static PermissionUtil instance(){
		if(null == _instance){
			_instance = new PermissionUtil();
		}
		
		return _instance;
	}
	
	private SAXReader saxReader = new SAXReader();
	
	private PagePermissionService pagePermissionService = new PagePermissionService();
	private WorkshopService workshopService = new WorkshopService();
	
	private List<PermissionItem> permissions;
	private Map<String,Element> appReg = new HashMap<String,Element>();

	protected PermissionUtil(){
		permissions = new ArrayList<PermissionItem>();
	}

	/**
	 * The table is cleared first, so each call replaces it. On a service error the table stays
	 * empty and the exception is only printed. Objects that are not PagePermission are skipped.
	 * Order is kept because hasPermission reads the first item for the marker and stops at the
	 * first item of a matching group.
	 */
	public void loadPermission(){
		permissions.clear();
		try{
			List list = pagePermissionService.getAllPermissions();
			if(list.isEmpty()){
				return;
			}
			
			Object obj;
			PagePermission pagePermission;
			PermissionItem item;
			for(Iterator it = list.iterator(); it.hasNext();){
				obj = it.next();
				if(obj instanceof PagePermission){
					pagePermission = (PagePermission)obj;
					item = new PermissionItem();
					item.setGroupId(pagePermission.getGroupId());
					item.setPermission(pagePermission.getPermissions());
					
					permissions.add(item);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the application XML and stores its permission element under appName, replacing any
	 * earlier entry. If reading fails or there is no permission element, any earlier entry stays.
	 */
	public void setApplication(String appName){
		if(null == appName || "".equals(appName.trim())){
			return;
		}
		
		Element permissionXml = null;
		try{
			permissionXml = saxReader.read(new StringReader(workshopService.getApplicationXml(appName))).getRootElement();
			permissionXml = permissionXml.element("permission");
		}catch(Exception e){
			e.printStackTrace();
		}
		if(null == permissionXml){
			return;
		}
		
		appReg.put(appName, permissionXml);
	}
	
	/**
	 * 判断是否拥有权限
	 * @return true表示有权限   false表示无权限
	 */
	public boolean hasPermission(String appName,String permissionId){
		//permissionId为空 表示对此无限制
		if(null == permissionId || "No".equals(permissionId.trim()) || "".equals(permissionId.trim()) || "null".equals(permissionId.trim())){
			return true;
		}
		//无权限
		else if(permissions.isEmpty()){
			return false;
		}
		else if("$all permissions$".equals(permissions.get(0).permission)){
			return true;
		}
		
		//应用不存在权限定义 视为无权限
		if(!appReg.containsKey(appName)){
			return false;
		}
		
		Element permXml = appReg.get(appName);
		
		//权限字符串分解
		String[] part = permissionId.split("\\.");
		//非法权限字符串 因为按照业务模块.权限点 最简规则
		if(part.length <= 1){
			return false;
		}
		
		// Example: sales.order.approve walks PermissionGroup sales and then order beneath the
		// application's permission element, then looks for approve among the grants of that group.
		// The name is inserted into the XPath as given.
		String permId = part[part.length-1];
		String permName;
		//找到权限定义
		for(int i = 0; i < part.length - 1; i++){
			permName = part[i];
			
			permXml = (Element)permXml.selectSingleNode("PermissionGroup[@name = '"+permName+"']");
			//找不到  视为不用控制 直接返回true
			if(null == permXml){
				return true;
			}
		}

		// groupId comes from the id attribute of the deepest matched PermissionGroup.
		long groupId = NumberUtil.toLong(permXml.attributeValue("id"));
		
		// Only the first item with this group id decides. A match needs permId to be one of the
		// comma-separated points of that item's permission text.
		for(int i = 0; i < permissions.size(); i++){
			if(permissions.get(i).groupId == groupId){
				if(permissions.get(i).permission != null && ("," + permissions.get(i).permission + ",").indexOf("," + permId + ",") != -1){
					return true;
				}else{
					return false;
				}
			}
		}
		
		return false;
	}

	/**
	 * An inner class, so each item belongs to a PermissionUtil instance; hasPermission reads its
	 * fields directly.
	 */
	public class PermissionItem {
		private long groupId = 0;
		private String permission = "";

		public long getGroupId() {
			return groupId;
		}

		public void setGroupId(long groupId) {
			this.groupId = groupId;
		}

		public String getPermission() {
			return permission;
		}

		public void setPermission(String permission) {
			this.permission = permission;
		}

	}
}
