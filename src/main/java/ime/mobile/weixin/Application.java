/*
 * Holds one configured application and routes its incoming messages. load reads the name, id, menu
 * flag and scenario tree from an XML element. service finds or creates the sender's session and
 * refreshes its domain details. It then hands the message to whichever scenario that session
 * currently points at. A session counts as absent once it has been idle for longer than
 * SESSION_TIME_OUT.
 */
package ime.mobile.weixin;

import ime.core.Environment;
import ime.core.entity.Domain;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * 微信应用。
 */
public class Application {
	/**
	 * SESSION_TIME_OUT：
	 * 会话的有效时间为12小时，单位是毫秒。
	 */
	public final static int SESSION_TIME_OUT=1000*60*60*12;
	
	private String name;
	private String id;
	private boolean menuEnabled=false;
	private Scenario rootScenario;
	private String serverUrl=null;
	
	/**
	 * Keyed by FromUserName followed by ToUserName, as built in service; expiry is judged on
	 * lookup in getSession.
	 */
	private Map<String,Session> sessions=new HashMap<String,Session>();

	void load(Element el) throws FileNotFoundException {
		name=el.attributeValue("name");
		id=el.attributeValue("id");
		// Any value other than exactly "true", including a missing attribute, leaves the menu
		// disabled.
		if ("true".equals(el.attributeValue("menuEnable"))) {
			this.menuEnabled=true;
		}else{
			this.menuEnabled=false;
		}
		
		Element rootEl=el.element("Scenario");
		
		// The root scenario gets a null parent, so a return key typed there has no level above to
		// go to.
		rootScenario=new Scenario(this,null);
		rootScenario.load(rootEl);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isMenuEnabled() {
		return menuEnabled;
	}

	public void setMenuEnabled(boolean menuEnabled) {
		this.menuEnabled = menuEnabled;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * 按会话标识得到会话。
	 * @param sessionId
	 * @return
	 */
	public Session getSession(String sessionId){
		Session session=this.sessions.get(sessionId);
		if (session == null) {
			return null;
		}
		
		// A session idle for more than twelve hours is reported as missing, so service starts a
		// fresh one at the root scenario; e.g. last active at 0 and checked at 43,200,001 ms gives
		// null, while exactly 43,200,000 still returns the session.
		if ((System.currentTimeMillis()-session.getLastActiveTime()) > Application.SESSION_TIME_OUT) {
			return null;
		}
		return session;
	}
	
	public void addSession(String sessionId,Session session){
		this.sessions.put(sessionId, session);
	}
	
	
	public String service(String domainName,Element msg){
		String toUser=msg.elementText("ToUserName");
		String fromUser=msg.elementText("FromUserName");
		// Concatenating sender and recipient ids gives one session per user per account.
		String sessionId=fromUser+toUser;

		Session session=this.getSession(sessionId);
		if(session == null){
			session=new Session(sessionId,fromUser);
			session.setScenario(this.rootScenario);
			
			this.addSession(sessionId, session);
		}
		
		// If the domain lookup throws for any reason, the session falls back to domain id 1 with
		// the name "root".
		try{
			Domain domain =Environment.instance().getDomain(domainName);
			session.setAttribute("domainId", domain.getId());
			session.setDomainId(domain.getId());
			session.setDomainName(domainName);
		}catch(Exception ex){
			session.setAttribute("domainId", 1L);
			session.setDomainId(1L);
			session.setDomainName("root");
		}
		
		// The session's current scenario handles the message, not the root, so navigation done by
		// earlier messages carries over.
		return session.getScenario().service(msg, session);
	}
	
}
