/*
 * SOA service that reloads, drops or renames a registered mobile app at run time. Each operation
 * reads the app name from _mapp_. load and rename also read _mpath_, a path appended to the
 * applications root. The old MobileApp is removed from MobileUI before the file is parsed again.
 * MobileUIServlet.init registers the service, and it requires a logged-in user.
 */
package ime.mobile;

import ime.document.DocumentStorage;
import ime.soa.ISOAService;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileUIService implements ISOAService {

	@Override
	public JSONObject doService(String method, JSONArray args) throws Exception {
		// The array form supports no methods and returns null.
		return null;
	}

	@Override
	public JSONObject doService(String method, JSONObject param) throws Exception{
		/**
		 * 移动应用的载入
		 */
		if("load".equals(method)){
			String appName = param.optString("_mapp_");
			String path = param.optString("_mpath_");
			
			// getMobileApp may itself run a full scan when no apps are loaded.
			MobileApp mobileApp = MobileUI.getMobileApp(appName);
			if(mobileApp != null){
				MobileUI.removeMobileApp(mobileApp);
			}
			
			StringBuilder sb = new StringBuilder();
	        sb.setLength(0);
	        sb.append(DocumentStorage.getAbsolutePath("", "rootdm/applications"));
			// _mpath_ is appended as is, so it has to begin with a separator, for example
			// /abc/Mobile/home.mxpt.
			sb.append(path);
			File f = new File(sb.toString());
			// The file is loaded only if it exists and its canonical path stays under the
			// applications root; otherwise the old app has already been removed and nothing
			// replaces it.
			if(f.exists() && f.isFile() && isUnderApplications(f)){
				MobileUI.loadApp(f);
			}
			return new JSONObject();
		}else if("del".equals(method)){
			String appName = param.optString("_mapp_");
			
			MobileApp mobileApp = MobileUI.getMobileApp(appName);
			if(mobileApp != null){
				MobileUI.removeMobileApp(mobileApp);
			}
			
			return new JSONObject();
		}else if("rename".equals(method)){
			String appName = param.optString("_mapp_");
			String path = param.optString("_mpath_");
			
			// Unlike load, rename does nothing when no app has the given name.
			MobileApp mobileApp = MobileUI.getMobileApp(appName);
			if(mobileApp == null){
				return new JSONObject();
			}
			
			if(mobileApp != null){
				MobileUI.removeMobileApp(mobileApp);
			}
			
			StringBuilder sb = new StringBuilder();
	        sb.setLength(0);
	        sb.append(DocumentStorage.getAbsolutePath("", "rootdm/applications"));
			sb.append(path);
			File f = new File(sb.toString());
			if(f.exists() && f.isFile() && isUnderApplications(f)){
				MobileUI.loadApp(f);
			}
			return new JSONObject();
		}
		// An unknown method name is reported as an exception.
		throw new Exception("找不到相应的服务：" + method);
	}

	/**
	 * Canonical paths resolve ".." segments and links, and the trailing separator stops a sibling
	 * folder such as applications2 from matching the root prefix.
	 */
	private static boolean isUnderApplications(File f) throws IOException {
		String base = new File(DocumentStorage.getAbsolutePath("", "rootdm/applications")).getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	@Override
	public String getServiceName() {
		return "MobileUIService";
	}

	/**
	 * true 时，表示会验证用户登录；
	 */
	@Override
	public boolean isMustLogined() {
		return true;
	}

	/**
	 * true 时，表示服务请求必须包括客户端的验证信息；
	 */
	@Override
	public boolean isMustValidateClient() {
		return false;
	}
}
