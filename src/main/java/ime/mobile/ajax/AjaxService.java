/*
 * Dispatches AJAX service calls by method name. "call" finds a mobile app and one of its pages
 * from the parameters, then hands the request to a clone of that page. "cleanPageData" clears page
 * data kept in the HTTP session. "live" only answers true. Any other method name raises an
 * exception.
 */
package ime.mobile.ajax;

import ime.mobile.MobileApp;
import ime.mobile.MobileUI;
import ime.mobile.PageData;
import ime.mobile.page.MobilePage;
import ime.soa.ISOAService;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AjaxService implements ISOAService {

	@Override
	public JSONObject doService(String method, JSONArray args) throws Exception {
		// The array-argument form is not served and always returns null.
		return null;
	}

	@Override
	public JSONObject doService(String method, JSONObject param)
			throws Exception {
		if("call".equals(method)){
			//调用移动应用参数定义
			String appName = param.optString("_mapp_");
			String pageUid = param.optString("_mpage_");
			String serviceName = param.optString("_service_");
			MobileApp mobileApp = MobileUI.getMobileApp(appName);
			if(mobileApp == null){
				throw new Exception("无法找到相应的移动应用：" + appName);
			}
			MobilePage mobilePage = mobileApp.getMobilePage(pageUid);
			if(mobilePage == null){
				throw new Exception("无法找到相应的移动应用页面：" + appName + "." + pageUid);
			}
			// The page's doAjaxRequest runs on a copy. State it writes while serving, such as the
			// request field CustomerMobilePage sets, stays off the page instance held by the app.
			mobilePage = mobilePage.clone();
			JSONObject result = mobilePage.doAjaxRequest(serviceName, param);
			return result;
		}else if("cleanPageData".equals(method)){
			String datakey = param.optString(PageData.DATAKEY);
			// The caller must supply the servlet request under "$request", because the session to
			// clean comes from it.
			HttpServletRequest request = (HttpServletRequest)param.get("$request");
			PageData.clean(request.getSession(), datakey);
			JSONObject ret = new JSONObject();
			ret.put("$PrimitiveReturn$", true);
			return ret;
		}else if("live".equals(method)){
			JSONObject ret = new JSONObject();
			ret.put("$PrimitiveReturn$", true);
			return ret;
		}
		throw new Exception("找不到相应的服务：" + method);
	}

	@Override
	public String getServiceName() {
		return "MXPTAjax";
	}

	@Override
	public boolean isMustLogined() {
		return false;
	}

	@Override
	public boolean isMustValidateClient() {
		return false;
	}

}
