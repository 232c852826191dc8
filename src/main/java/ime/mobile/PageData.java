/*
 * Per-page data bag stored in the HTTP session under a string key, optionally linked to a parent
 * PageData. create and getPageData register the object in the session. putPageData stores it again
 * after changes. clean removes an entry along with any PageData found among its values.
 */
package ime.mobile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

public class PageData {
	public static String DATAKEY = "_datakey_";
    
	private PageData parent;
	
	private String key;
	
    private Map<String, Object> data;

	public String getKey() {
		return key;
	}
	
	public void setKey(String key){
		this.key = key;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public PageData getParent() {
		return parent;
	}

	public void setParent(PageData parent) {
		this.parent = parent;
	}
	
	public static PageData create(HttpSession session){
		PageData pageData = new PageData();
		// The key is a random UUID, and the object is stored in the session before it is returned.
		pageData.key = UUID.randomUUID().toString();
		pageData.data = new HashMap<String, Object>();
		
		session.setAttribute(pageData.key, pageData);
		
		return pageData;
	}
	
	public static PageData getPageData(HttpSession session, String key){
		PageData pageData = (PageData)session.getAttribute(key);
		// An unknown key gets a new empty PageData stored under that same key, so callers receive
		// an object rather than null.
		if(pageData == null){
			pageData = new PageData();
			pageData.key = key;
			pageData.data = new HashMap<String, Object>();
			session.setAttribute(pageData.key, pageData);
		}
		return pageData;
	}
	
	/**
	 * 重新保存到session中
	 * @param session
	 * @param pageData
	 */
	public static void putPageData(HttpSession session, PageData pageData){
		session.setAttribute(pageData.getKey(), pageData);
	}
	
	/**
	 * 清除缓存数据
	 * @param session
	 * @param key
	 */
	public static void clean(HttpSession session, String key){
		PageData pageData = getPageData(session, key);
		if(pageData == null){
			return ;
		}
		// The entry is removed from the session before its values are walked, so a nested PageData
		// in the data map is then removed under its own key.
		session.removeAttribute(key);
		if(pageData.data == null){
			return ;
		}
		// Only values that are themselves PageData are followed; the parent link is not.
		for(Object value : pageData.data.values()){
			if(value instanceof PageData){
				clean(session, ((PageData)value).key);
			}
		}
	}
}
