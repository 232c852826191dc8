/*
 * Per-user conversation state kept by Application. It holds the current scenario, a free-form
 * attribute map, the last request text and the last activity time used for expiry. It also holds
 * the domain set on each request. getApplicationUrl and getImageUrl read the server URL through
 * the current scenario's application, so a scenario must be set before either is called.
 */
package ime.mobile.weixin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 会话
 */
public class Session {
	private String sessionId;
	private String userId;
	private Scenario scenario;
	/**
	 * Scripts are given the session itself, so this map can carry values across messages;
	 * Application writes domainId here on every request.
	 */
	private Map<String,Object> attributes = new HashMap<String,Object>();
	
	/**
	 * lastRequest：记录最近一次的请求的字符串。
	 */
	private String lastRequest;
	
	/**
	 * lastActiveTime：上次激活的时间。
	 */
	private long lastActiveTime; 
	
	/**
	 * domainName：域名。
	 */
	private String domainName;
	
	/**
	 * domainId：域Id
	 */
	private long domainId;
	
	public Session(String sessionId,String userId) {
		this.userId = userId;
		this.sessionId = sessionId;
		// Starting the clock at creation gives a new session the full twelve hours before its
		// first script run updates it.
		this.lastActiveTime = System.currentTimeMillis(); 
	}
	/**
	 * @return sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}
	/**
	 * @param sessionId 要设置的 sessionId
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	/**
	 * @return userId
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * @return scenario
	 */
	public Scenario getScenario() {
		return scenario;
	}
	/**
	 * @param scenario 要设置的 scenario
	 */
	public void setScenario(Scenario scenario) {
		this.scenario = scenario;
	}
	
	/**
	 * @return lastRequest
	 */
	public String getLastRequest() {
		return lastRequest;
	}
	/**
	 * @param lastRequest 要设置的 lastRequest
	 */
	public void setLastRequest(String lastRequest) {
		this.lastRequest = lastRequest;
	}
	/**
	 * 
	 * @param name
	 * @return
	 * @see Map#get(Object)
	 */
	public Object getAttribute(String name) {
		return attributes.get(name);
	}
	/**
	 * @param name
	 * @param value
	 * @see Map#put(Object, Object)
	 */
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
	/**
	 * @return
	 * @see Map#keySet()
	 */
	public Set<String> getAttributeKeySet() {
		return attributes.keySet();
	}
	
	/**
	 * @return lastActiveTime
	 */
	public long getLastActiveTime() {
		return lastActiveTime;
	}
	/**
	 * @param lastActiveTime 要设置的 lastActiveTime
	 */
	public void setLastActiveTime(long lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}
	/**
	 * @return domainName
	 */
	public String getDomainName() {
		return domainName;
	}
	
	/**
	 * @param domainName 要设置的 domainName
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	
	
	/**
	 * @return domainId
	 */
	public long getDomainId() {
		return domainId;
	}
	/**
	 * @param domainId 要设置的 domainId
	 */
	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}
	/**
	 * Builds serverUrl + "/svr/weixin/<domain>/<appId>/webapp/" + "/m/weixin/<appId>/<path>" and
	 * then adds query parameters. e.g. "list?x=1" gets "&wxSessionId=..." because it already has a
	 * '?', while "list" gets "?wxSessionId=...". domainId and wxUserId are then joined with '&' in
	 * every case.
	 */
	public String getApplicationUrl(String path){
		StringBuilder sb =new StringBuilder();
		
		Application app=this.scenario.getApplication();
		sb.append(app.getServerUrl());
		
		sb.append("/svr/weixin/").append(this.domainName)
			.append("/").append(app.getId()).append("/webapp/")
			.append("/m/weixin/").append(app.getId()).append("/").append(path);
		if(path .indexOf('?') != -1){
			sb.append("&").append("wxSessionId").append("=").append(this.sessionId);
		}else{
			sb.append("?").append("wxSessionId").append("=").append(this.sessionId);
		}
		sb.append("&").append("domainId").append("=").append(this.domainId)
			.append("&").append("wxUserId").append("=").append(this.userId);
		
		return sb.toString();
	}
	
	/**
	 * 得到图标的路径。
	 */
	public String getImageUrl(String imageValue) throws Exception{
		// A null value gives an empty string rather than null.
		if(imageValue==null){
			return "";
		}

		// A value containing a colon is an attachment reference, and the text after its first
		// colon is appended to serverUrl + "/docroot/attachments"; e.g. "att:/a.png" gives
		// serverUrl/docroot/attachments/a.png. Values without a colon are returned unchanged.
		int idx =imageValue.indexOf(":");
		if(idx != -1){
			StringBuilder sb= new StringBuilder();
			sb.append(this.scenario.getApplication().getServerUrl())
				.append("/docroot/attachments").append(imageValue.substring(idx+1));
			
			return sb.toString();
		}else{
			return imageValue;
		}
	}
	
	
}
