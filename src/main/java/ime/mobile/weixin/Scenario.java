/*
 * One node in a tree of conversation states, each backed by a script file. load reads attributes,
 * an optional default message, properties and the script, then recursively builds child scenarios.
 * For a text message, service first checks the return key and the children's keywords. On a match
 * it moves the session's current scenario and re-dispatches with the content emptied. Otherwise it
 * runs this scenario's script with the message, session and scenario bound, and getResponseMessage
 * turns the result into reply XML.
 */
package ime.mobile.weixin;

import ime.core.script.ScriptEngine;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 *  场景。
 */
public class Scenario {
	private static Logger logger = Logger.getLogger(Scenario.class);
	
	private String name;
	private NativeObject defaultMessage;
	/**
	 * script：脚本加载。
	 */
	private String script;
	
	/**
	 * Built from the application id, ".", and the action path; passed to the script engine
	 * together with the script text.
	 */
	private String scriptUid;
	
	private List<String> keywords;
	
	private Map<String,String> properties;
	
	private Scenario parentScenario;
	
	private Application application;
	/**
	 * @return application
	 */
	public Application getApplication() {
		return application;
	}

	private List<Scenario> children;
	
	/**
	 * returnParentKey：返回父场景的关键字。
	 */
	private String returnParentKey="";
	
	public Scenario(Application application,Scenario parent) {
		this.application = application;
		this.parentScenario=parent;
	}
	
	void load(Element scenarioEl) throws FileNotFoundException{
		this.name=scenarioEl.attributeValue("name");
		this.returnParentKey = scenarioEl.attributeValue("returnParentKey");
		String val=scenarioEl.attributeValue("keywords");
		if (val != null) {
			// Keywords are split on commas without trimming, so "a, b" yields " b"; service trims
			// only the incoming content before matching.
			this.keywords = Arrays.asList(val.split(","));
		}
		
		Element el=scenarioEl.element("Scenario.defaultMessage");
		if (el !=null) {
			this.defaultMessage=this.toJSMessage(el);
		}
		
		el=scenarioEl.element("Scenario.properties");
		if (el !=null) {
			this.properties= new HashMap<String,String>();
			
			Iterator iter =el.elementIterator("Property");
			while(iter.hasNext()){
				Element propEl=(Element)iter.next();
				this.properties.put(propEl.attributeValue("name"), propEl.getText());
			}
		}
		
		// The nearest ancestor named Application supplies the id that names this scenario's script
		// folder.
		Element applicationEl=this.getApplicationElement(scenarioEl);
		
		String scriptPath=scenarioEl.attributeValue("action");
		if (scriptPath!=null && scriptPath.length() >0) {
			this.scriptUid = applicationEl.attributeValue("id") + "." + scriptPath;
			// e.g. id "app1" and action "main.js" give scriptUid "app1.main.js" and the file
			// rootPath + "app1/main.js".
			scriptPath =ApplicationManager.getInstance().getRootPath()+applicationEl.attributeValue("id")+"/"+scriptPath;

			// A missing script file throws FileNotFoundException out of load, which propagates
			// through Application.load and ApplicationManager.load.
			this.script =this.getScript(scriptPath);
		}
		
		// Children are loaded depth-first in document order; when two children share a keyword,
		// the earlier one is matched.
		this.children=new ArrayList<Scenario>();
		Iterator iter=scenarioEl.elementIterator("Scenario");
		while(iter.hasNext()){
			el=(Element)iter.next();
			Scenario scenario =new Scenario(this.application,this);
			scenario.load(el);
			this.children.add(scenario);
		}
	}

	/**
	 * Reads the file line by line and appends the system line separator after every line, the last
	 * one included.
	 */
	private String getScript(String path) throws FileNotFoundException {
		StringBuilder text = new StringBuilder();
		String NL = System.getProperty("line.separator");
		Scanner scanner=null;
		try {
			scanner = new Scanner(new FileInputStream(path), "UTF-8");
			while (scanner.hasNextLine()) {
				text.append(scanner.nextLine() + NL);
			}
		}catch(FileNotFoundException e){
			throw e;
		}finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return text.toString();
	}

	private boolean isKeyword(String key) {
		if (this.keywords == null) {
			return false;
		}
		return this.keywords.contains(key);
	}
	
	/**
	 * Steps to the parent before testing the name, so the scenario element itself is never the one
	 * returned.
	 */
	private Element getApplicationElement(Element scenarioEl) {
		Element parent=scenarioEl;
		while (true) {
			if (parent == null) {
				return null;
			}
			parent=parent.getParent();
			if (parent.getName().equals("Application")) {
				return parent;
			}
		}
	}

	
	public String service(Element msg,Session session) {
		ScriptEngine scriptEngine = null;
		try {
			String lastRequest="";
			// Only text messages take part in navigation; other types go straight to the script
			// with lastRequest left empty.
			if (msg != null && "text".equals(msg.elementText("MsgType"))) {
				String content=msg.elementText("Content");
				
				// The content is compared here without trimming.
				if (content !=null && (! content.isEmpty()) && content.equals(this.returnParentKey) && this.parentScenario !=null) {
					session.setScenario(this.parentScenario);
					// The target scenario receives the message with empty content instead of the
					// keyword that selected it.
					msg.element("Content").setText("");
					return this.parentScenario.service(msg, session);
				}
				
				if (content !=null && children != null) {
					content =content.trim();
					// The first child whose keyword list contains the trimmed text is taken, and
					// its recursive call may descend further before any script runs.
					for(int i=0;i<this.children.size();i++){
						Scenario scenario =this.children.get(i);
						if (scenario.isKeyword(content)) {
							session.setScenario(scenario);
							msg.element("Content").setText("");
							return scenario.service(msg, session);
						}
					}
				}
				// The trimmed text is stored on the session only after the script has returned.
				lastRequest=content;
				
			}
			// scriptengine
			scriptEngine = ScriptEngine.create();
			NativeObject jsMessage = toJSMessage(msg);

			scriptEngine.set("message", jsMessage);
			scriptEngine.set("session", session);
			scriptEngine.set("scenario", this);
			
			// run script
			Object ret =scriptEngine.run(this.script, this.scriptUid,true);

			logger.info("ret = " + ret);
			session.setLastRequest(lastRequest);
			// This timestamp keeps the session alive in Application.getSession; a script that
			// throws skips this update.
			session.setLastActiveTime(System.currentTimeMillis());
			

			// A null script result falls back to the configured default message, which is itself
			// null when no Scenario.defaultMessage element was loaded.
			if (ret == null) {
				ret = this.defaultMessage;
			}
			
			// Script objects are converted to Java maps, and Java maps pass straight through; any
			// other value becomes a text reply whose content is its toString.
			if (ret instanceof NativeObject) {
				return getResponseMessage(session,msg,(Map<String, Object>)scriptEngine.toJavaObject(ret));
			}else if(ret instanceof Map){
				return getResponseMessage(session,msg,(Map<String, Object>)ret);
			}else {
				Map<String, Object> rmsg =new HashMap<String,Object>();
				rmsg.put("MsgType", "text");
				rmsg.put("Content", ret.toString());
				return getResponseMessage(session,msg,rmsg);
			}
			
		} catch (Exception e) {
			// Any failure is logged and turned into a null reply.
			logger.error(e.getMessage(),e);
			return null;
		} finally {
			if (scriptEngine != null) {
				// Exits the engine whether the script returned or threw.
				scriptEngine.exit();
			}
		}
	}

	
	
	
	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return defaultMessage
	 */
	public NativeObject getDefaultMessage() {
		return defaultMessage;
	}

	public String getProperty(String name){
		if (this.properties  != null ) {
			return this.properties.get(name);
		}else{
			return null;
		}
	}

	/**
	 * Text messages copy every child element as a string property. News messages do the same,
	 * except that Articles becomes an array with one object per item element. Any other type, or a
	 * missing MsgType, yields an empty object.
	 */
	private NativeObject toJSMessage(Element el){
		if (el == null) {
			return null;
		}
		
		NativeObject nativeObject = new NativeObject();
		String type=el.elementText("MsgType");
		if ("text".equals(type)) {
			Iterator iter=el.elementIterator();
			while (iter.hasNext()) {
				Element child=(Element)iter.next();
				String key=child.getName();
				String val=child.getText();
				NativeObject.putProperty(nativeObject, key,val);
			}
			
			return nativeObject;
		}else if ("news".equals(type)){
			Iterator iter=el.elementIterator();
			while(iter.hasNext()){
				Element child=(Element)iter.next();
				String key = child.getName();
				if("Articles".equals(key)) {
					List list =child.elements("item");
					// e.g. two item elements give a two-slot array, and each slot holds that
					// item's child elements as string properties.
					NativeArray articles =new NativeArray(list.size());
					for(int i=0;i<list.size();i++){
						Element itemEl=(Element)list.get(i);
						NativeObject itemObj=new NativeObject();
						Iterator iter2 =itemEl.elementIterator();
						while (iter2.hasNext()) {
							Element child2=(Element)iter2.next();
							key =child2.getName();
							String val=child2.getText();
							NativeObject.putProperty(itemObj, key, val);
						}
						
						NativeArray.putProperty(articles, i, itemObj);
					}
					NativeObject.putProperty(nativeObject, "Articles", articles);
				}else{
					String val = child.getText();
					NativeObject.putProperty(nativeObject, key, val);
				}
			}
			return nativeObject;
		}else{
			return nativeObject;
		}
	}


	/**
	 * Builds reply XML with sender and recipient swapped from the request. Returns null for a null
	 * map or request, a missing MsgType, or news without an array of articles. A MsgType other
	 * than text or news gives an empty string.
	 */
	private String getResponseMessage(Session session,Element requestMsg,Map<String,Object> obj) {
		if(obj == null || requestMsg == null){
			return null;
		}

		StringBuilder ret=new StringBuilder();
		StringBuilder sb =new StringBuilder();
		Object type=obj.get("MsgType");
		if (type == null) {
			return null;
		}else if("text".equals(type.toString())){
			ret.append("<xml>")
			.append("<ToUserName><![CDATA[").append(requestMsg.elementText("FromUserName")).append("]]></ToUserName>")
			.append("<FromUserName><![CDATA[").append(requestMsg.elementText("ToUserName")).append("]]></FromUserName>")
			.append("<CreateTime><![CDATA[").append(new Date().getTime()).append("]]></CreateTime>")
			.append("<MsgType><![CDATA[").append("text").append("]]></MsgType>")
			.append("<Content><![CDATA[").append(obj.get("Content")).append("]]></Content>")
			.append("<FuncFlag><![CDATA[").append("0").append("]]></FuncFlag>")
			.append("</xml>");
			
		}else if ("news".equals(type.toString())) {
			ret.append("<xml>")
			.append("<ToUserName><![CDATA[").append(requestMsg.elementText("FromUserName")).append("]]></ToUserName>")
			.append("<FromUserName><![CDATA[").append(requestMsg.elementText("ToUserName")).append("]]></FromUserName>")
			.append("<CreateTime><![CDATA[").append(new Date().getTime()).append("]]></CreateTime>")
			.append("<MsgType><![CDATA[").append("news").append("]]></MsgType>");
			
			Object articles=obj.get("Articles");
			// Articles must be a Java Object[]; a list or any other value is rejected.
			if (! (articles instanceof Object[])){
				logger.warn("返回消息格式错误，在图文消息中未指定Articles值。");
				return null;
			}
			Object[] jsArray=(Object[])articles;
			int numItems=jsArray.length;
			ret.append("<ArticleCount>").append(numItems).append("</ArticleCount>");
			ret.append("<Articles>");
			Object title;
			Object desc;
			Object picUrl;
			Object url ;
			Map item;
			for (int i = 0; i < numItems; i++) {
				item = (Map)jsArray[i];
				title=item.get("Title");
				desc=item.get("Description");
				picUrl=item.get("PicUrl");
				url=item.get("Url");
				// relative paths are resolved against the application
				if (picUrl !=null && ! picUrl.toString().toLowerCase().matches("https?://.*")) {
					sb.setLength(0);
					picUrl = sb.append(this.application.getServerUrl()).append("/m/weixin/").append(this.application.getId()).append("/").append(picUrl).toString();
				}
				if (url != null && ! url.toString().toLowerCase().matches("https?://.*")) {
					// Relative links go through Session.getApplicationUrl, which also appends the
					// session, domain and user parameters.
					url=session.getApplicationUrl(url.toString());
				}
				
				// A missing field is left out of the item rather than written out empty.
				ret.append("<item>");
				if (title != null) {
					ret.append("<Title><![CDATA[").append(title).append("]]></Title>");
				}
				if (desc != null) {
					ret.append("<Description><![CDATA[").append(desc).append("]]></Description>");
				}
				if (picUrl != null) {
					ret.append("<PicUrl><![CDATA[").append(picUrl).append("]]></PicUrl>");
				}
				if (url != null) {
					ret.append("<Url><![CDATA[").append(url).append("]]></Url>");
				}
				ret.append("</item>");
			}
			ret.append("</Articles>");
			ret.append("<FuncFlag><![CDATA[").append("1").append("]]></FuncFlag>")
			.append("</xml>");
			
		}
		
		return ret.toString();
	}

}
