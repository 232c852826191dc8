/*
 * Process-wide registry of applications. The lazily created singleton fixes the configuration root
 * under the web application's WEB-INF/weixin directory. load parses WeixinAPI.xml there and builds
 * one Application per Application element, and getApplication looks them up by id. Lookups return
 * null until load has run, and an application with a repeated id replaces the earlier one.
 */
package ime.mobile.weixin;

import apf.framework.Framework;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 应用管理者。
 */
public class ApplicationManager {

	private static ApplicationManager _instance;
	private String rootPath;
	private Map<String,Application> applications=new HashMap<String,Application>();
	
	protected ApplicationManager(){
		// Scenario.load builds script paths from this root, so it must end with a slash.
		rootPath = Framework.instance().getApplicationPath() + "/WEB-INF/weixin/";
	}
	
	public static ApplicationManager getInstance(){
		if(_instance == null){
			_instance = new ApplicationManager();
		}
		return _instance;
	}
	
	
	/**
	 * @return rootPath
	 */
	public String getRootPath() {
		return rootPath;
	}

	public void load() throws Exception{
		String file=rootPath+"WeixinAPI.xml";
		
		SAXReader xreader=new SAXReader();

		// Decoding is fixed to UTF-8 rather than the platform default, and the finally block
		// closes the stream even if parsing fails.
		InputStreamReader in=new InputStreamReader( new FileInputStream(file),"UTF-8");
		Document doc;
		try{
			doc=xreader.read(in);
		}finally{
			in.close();
		}

		Iterator iter =doc.getRootElement().elementIterator("Application");
		while(iter.hasNext()){
			Element appEl=(Element)iter.next();
			Application app =new Application();
			app.load(appEl);
			this.applications.put(app.getId(), app);
		}
	}
	
	public Application getApplication(String appId){
		return this.applications.get(appId);
	}
}
