/*
 * Builds one mobile app from the root element of a .mxpt file. The constructor runs loadApp, which
 * reads display attributes and turns each child element into a MobilePage by reflection, keyed by
 * the element's uid. render later resolves a request path to one of those pages, clones it and
 * runs dataProcess and then render on the clone, so per-request work happens on the copy and not
 * on the instance stored in the map.
 */
package ime.mobile;

import ime.mobile.page.MobilePage;
import ime.mobile.util.StringUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

public class MobileApp {
	private Element appXml;
    private String name;
    private String path;
    private String applicationUid;
    private String applicationName;
    /**
     * These defaults apply when minX/minY are absent; MobileUI.getFitApp compares them with the
     * screen size.
     */
    private int minWidth = 240;
    private int minHeight = 320;
    private String templateName = "jmt"; //默认都采用jmt模板
    
    private String startPage = null;
    private String labelColor="#FFFFFF";
    /**
     * The default is replaced only when the backgroundImage attribute splits into exactly two
     * parts on ':'.
     */
    private String backgroundImage = "m/jmt/images/body_bg_blue.png";
    
    /**
     * Pages are keyed by their element's uid attribute; a later element with the same uid replaces
     * the earlier page.
     */
    private Map<String, MobilePage> pages = new HashMap<String, MobilePage>();
    
    public MobileApp(String name, Element appXml, String path){
        this.name = name;
        this.appXml = appXml;
        this.path = path;
        this.loadApp();
    }
    
    @SuppressWarnings("unchecked")
	private void loadApp(){
    	// Without XML the app keeps every default and has no pages.
    	if(this.appXml == null){
    		return;
    	}
    	
    	this.startPage = this.appXml.attributeValue("startPage");
    	String _labelColor = this.appXml.attributeValue("labelColor");
    	if(!StringUtil.isNull(_labelColor)){
    		this.labelColor = _labelColor;
    	}
    	String _backgroundImage = this.appXml.attributeValue("backgroundImage");
    	if(!StringUtil.isNull(_backgroundImage)){
    		// For example, "x:/img/a.png" splits into "x" and "/img/a.png", giving
    		// "docroot/attachments/img/a.png"; a value with no colon or with several colons keeps
    		// the default.
    		String[] split = _backgroundImage.split(":");
    		if( split.length == 2 ){
    			this.backgroundImage = "docroot/attachments" + split[1];
    		}
    	}
    	
    	List<Element> els = this.appXml.elements();
    	
    	// Integer.valueOf throws NumberFormatException on a non-numeric minX or minY, and the
    	// exception leaves the constructor.
    	String minX = this.appXml.attributeValue("minX");
    	if(!StringUtil.isNull(minX)){
    		this.minWidth = Integer.valueOf(minX);
    	}
    	
    	String minY = this.appXml.attributeValue("minY");
    	if(!StringUtil.isNull(minY)){
    		this.minHeight = Integer.valueOf(minY);
    	}
    	
    	for(int i=0; i<els.size(); i++){
    		Element el = els.get(i);
    		// Apart from diagram, each child element's name is used as the simple name of a class
    		// in ime.mobile.page.
    		if("diagram".equalsIgnoreCase(el.getName())){
    			continue;
    		}
    		
    		try{
    			Class<?> clazz = Class.forName("ime.mobile.page." + el.getName());
    			if(clazz != null){
    				// The class must declare a (MobileApp, Element) constructor and be a
    				// MobilePage; otherwise the exception is printed, that element is skipped and
    				// the other pages still load.
    				Constructor<?> constructor = clazz.getDeclaredConstructor(MobileApp.class, Element.class);
    				MobilePage mobilePage = (MobilePage)constructor.newInstance(this, el);
    				this.pages.put(el.attributeValue("uid"), mobilePage);
    			}
    		}catch(Exception e){
    			//不是合法的可以动态加载的pages。
    			e.printStackTrace();
    		}
    	}
    }
    
    public Element getAppXml() {
		return appXml;
	}

	public String getAppName(){
    	return this.appXml.attributeValue("name");
    }

	public String getName() {
		return this.name;
	}
	
	public String getPath(){
		return this.path;
	}

	public void setApplicationUid(String uid) {
		this.applicationUid = uid;
	}

	public String getApplicationUid() {
		return applicationUid;
	}
	
	public void setApplicationName(String name){
		this.applicationName = name;
	}
	
	public String getApplicationName(){
		return this.applicationName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public int getMinHeight() {
		return minHeight;
	}
	
	public MobilePage getMobilePage(String pageUid){
		return this.pages.get(pageUid);
	}
	
	public void putMobilePage(String pageUid, MobilePage page){
		this.pages.put(pageUid, page);
	}

	public String getStartPage() {
		return startPage;
	}

	public String getLabelColor() {
		return labelColor;
	}

	public String getBackgroundImage() {
		return backgroundImage;
	}
	
	/**
	 * An empty page name or an unknown page throws ServletException. The name is normalized by
	 * dropping a leading slash and the .mxpt text, so "/home.mxpt" looks up uid "home".
	 */
	public void render(String page, HttpServletRequest request, HttpServletResponse response) throws Exception{
		if((page == null) || (page.length() == 0)){
			throw new ServletException("无法找到移动页面。");
		}
		
		if( page.charAt(0)=='/'){
			page = page.substring(1);
		}
		
		page = page.replaceAll(".mxpt", "");
		
		MobilePage mobilePage = this.pages.get(page);
		if( mobilePage == null ){
			throw new ServletException("无法找到移动页面:"+ page);
		}
		
		/*先处理数据后输出*/
		MobilePage newMobilePage = mobilePage.clone();
		// dataProcess runs before render on the same clone, so render sees the state that
		// dataProcess prepared.
		newMobilePage.dataProcess(request, response);
		newMobilePage.render(request, response);
	}
}
