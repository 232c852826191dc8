/*
 * Keeps a process-wide registry of mobile apps in static fields, guarded by synchronized methods.
 * loadApps looks in each application folder under rootdm/applications for a Mobile subfolder and
 * recursively parses every enabled .mxpt file into a MobileApp. Each app is tagged with an
 * application uid taken from its path and a display name from the map that loadApplications
 * builds. The lookup methods run a full load whenever the list is empty. getTemplateEngine returns
 * null until initialize has run.
 */
package ime.mobile;

import ime.core.Environment;
import ime.core.entity.Group;
import ime.document.DocumentStorage;
import ime.webui.template.TemplateEngine;

import java.io.File;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class MobileUI {
	private static TemplateEngine templateEngine;
	
    private static List<MobileApp> apps = new ArrayList<MobileApp>();
    private static SAXReader saxReader = new SAXReader();
    /**
     * Scratch buffer reset with setLength(0) before each use; it is only used inside the
     * synchronized loadApps.
     */
    private static StringBuilder sb = new StringBuilder();
    /**
     * One map holds both directions: application uid to group name, and group name to uid.
     */
    private static Map<String, String> applications = new HashMap<String, String>();
    
    //不解析外部实体
    static {
    	// Stops this reader from loading external general entities, external parameter entities
    	// and external DTDs for every document it parses, including the group XML read in
    	// loadApplications; if a feature cannot be set, the error is printed and loading goes on.
    	try{
    		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	}catch(SAXException e){
    		e.printStackTrace();
    	}
    }
    
    protected MobileUI(){
    	
    }
    
    public static synchronized void loadApps(){
    	try{
    		// A failure while building the uid/name map is only printed; apps still load, but
    		// their application names come back as null.
    		loadApplications();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	File applicationsDirectory = null;
        sb.setLength(0);
        sb.append(DocumentStorage.getAbsolutePath("", "rootdm/applications"));
        applicationsDirectory = new File(sb.toString());
        // When there is no applications directory the list stays empty, so each later lookup
        // retries the scan.
        if(!applicationsDirectory.exists() || !applicationsDirectory.isDirectory()){
        	return;
        }
        
        try{
	        //根目录下的第一级应该都是应用文件夹
	        for(File f : applicationsDirectory.listFiles()){
	        	// Each direct child is treated as an application folder, and only its Mobile
	        	// subfolder is searched, for example rootdm/applications/abc/Mobile.
	        	String path = f.getPath();
	        	sb.setLength(0);
	        	sb.append(path).append(File.separator).append(Constant.MOBILE);
	        	File mf = new File(sb.toString());
	        	if(mf.exists() && mf.isDirectory()){
	        		children(mf);
	        	}
	        }
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    public static synchronized void loadApp(File f) throws Exception{
    	// Only files whose name contains .mxpt are read; directories and other files return
    	// without effect.
    	if(!f.isFile() ||f.getName().lastIndexOf(".mxpt") == -1){
    		return;
    	}
    	
    	Document doc;
		try {
			String fileName = f.getName();
			doc = saxReader.read(f);
			Element el = doc.getRootElement();
			// A file whose root lacks enabled="true" is parsed but not registered.
			if("true".equals(el.attributeValue("enabled"))){
				StringBuilder p = new StringBuilder();
				p.append("applications");
				String path = f.getParent();
				// For a parent folder ".../rootdm/applications/abc/Mobile/sub", the text after
				// "applications" is "/abc/Mobile/sub"; Mobile starts at index 5, so substring(1,
				// 4) gives the uid "abc".
				path = path.substring(path.indexOf(p.toString())+p.length());
				String applicationUid = path.substring(1, path.indexOf(Constant.MOBILE)-1);
				// The app name is the file name up to its last .mxpt, so home.mxpt registers as
				// "home"; the containing folder becomes the app path.
				MobileApp app = new MobileApp(fileName.substring(0, fileName.lastIndexOf(".mxpt")), el, f.getParent());
				app.setApplicationUid(applicationUid);
				app.setApplicationName(MobileUI.applications.get(applicationUid));
				apps.add(app);
			}
		} catch (Exception e) {
			throw e;
		}
    }
    
    /**
     * Depth-first walk of a Mobile folder and all of its subfolders.
     */
    private static void children(File parent) throws Exception{
    	if(!parent.isDirectory()){
    		return;
    	}
        
        for(File f : parent.listFiles()){
        	if(f.isFile() && f.getName().lastIndexOf(".mxpt") != -1){
        		//一个文件出错不影响其它应用的载入
        		try{
        			loadApp(f);
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	}else if(f.isDirectory()){
        		children(f);
        	}
        }
    }
    
    /**
     * Among apps whose minimum size fits within width by height, returns the one with the largest
     * minimum area, or null if none fits. For a 480x800 screen with apps of 240x320 and 480x640,
     * the second wins (307200 > 76800). A 600x800 app is skipped. On equal areas the strict
     * comparison keeps the earlier app.
     */
    public static synchronized MobileApp getFitApp(int width, int height){
    	if(apps.isEmpty()){
    		MobileUI.loadApps();
    	}
    	
    	MobileApp fitApp = null;
    	for(MobileApp app : apps){
    		if(app.getMinWidth() > width || app.getMinHeight() > height){
    			continue;
    		}
    		//取最小尺寸最大的应用
    		if(fitApp == null || app.getMinWidth() * app.getMinHeight() > fitApp.getMinWidth() * fitApp.getMinHeight()){
    			fitApp = app;
    		}
    	}
    	return fitApp;
    }
    
    /**
     * Linear search by app name that returns the first match or null.
     */
    public static synchronized MobileApp getMobileApp(String name){
    	if(apps.isEmpty()){
    		MobileUI.loadApps();
    	}
    	
    	for(MobileApp app : apps){
    		if(app.getName().equals(name)){
    			return app;
    		}
    	}
    	return null;
    }
    
    public static synchronized void removeMobileApp(MobileApp app){
    	if(app == null) return;
    	apps.remove(app);
    }
    
    /**
     * Maps each app's file-based name to the name attribute of its root element.
     */
    public static synchronized Map<String, String> getMobileApps(){
    	if(apps.isEmpty()){
    		MobileUI.loadApps();
    	}
    	
    	Map<String, String> map = new HashMap<String, String>();
    	for(MobileApp app : apps){
    		map.put(app.getName(), app.getAppName());
    	}
    	
    	return map;
    }
    
    /**
     * 初始化移动模块
     * 
     * @param appUrl 可通过该地址访问到移动应用的App
     * @param templateUrl 可以通过该地址访问到模板文件
     * @throws Exception
     */
    public static void initialize(String appUrl, String templateUrl) throws Exception{
    	// Finds template.properties on the classpath and URL-decodes its path, so an escaped
    	// folder name such as one with %20 becomes a usable file path.
    	String propFile = URLDecoder.decode(MobileUI.class.getResource("/template.properties").getPath(), "UTF-8");
    	templateEngine = new TemplateEngine(propFile, appUrl, templateUrl);
    }
    
    public static TemplateEngine getTemplateEngine() throws Exception{
    	return templateEngine;
    }
    
	/**
	 * Rebuilds the applications map from the children of a fixed group, parsing each child's
	 * private value as XML and reading the uid attribute of its root.
	 */
	private static void loadApplications() throws Exception{
    	applications.clear();
    	Group parentGroup = Environment.instance().getGroup(16L);
    	
    	Set<Group> list = parentGroup.getChildren();
    	for(Group group : list){
    		String privateValue = group.getPrivateValue();
    		// A parse failure here stops the rest of the loop; loadApps prints the error and goes
    		// on scanning.
    		Document doc = saxReader.read(new StringReader(privateValue));
    		Element root = null;
    		if(doc != null){
    			root = doc.getRootElement();
    		}
    		
    		if(root == null){
    			continue;
    		}
    		
    		// The map is stored both ways so either key can be looked up; loadApp uses the
    		// uid-to-name direction.
    		applications.put(root.attributeValue("uid"), group.getName());
    		applications.put(group.getName(), root.attributeValue("uid"));
    	}
    }
}
