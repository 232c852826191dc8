/*
 * dom4j helpers. toMap copies an element's attribute names and values into a new map, or returns
 * null for a null element. getEntityItemXml returns the root element of the entity XML that
 * WorkshopService gives for a UID.
 */
package ime.mobile.util;

import ime.core.services.WorkshopService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XmlUtil {

	@SuppressWarnings("unchecked")
	public static Map<String,Object> toMap(Element xml){
		if(null == xml){
			return null;
		}
		
		Map<String,Object> map = new HashMap<String,Object>();
		for(Iterator it = xml.attributes().iterator(); it.hasNext();){
			Attribute attr = (Attribute)it.next();
			map.put(attr.getName(), attr.getValue());
		}
		
		return map;
	}
	
	public static Element getEntityItemXml(String uid) throws Exception{
		return WorkshopService.getEntityXml(uid).getRootElement();
	}
}
