/*
 * Serves the login page: load reads an optional Link element into a map that dataProcess hands to
 * the template. The "login" ajax service authenticates through LoginSession with a fixed domain
 * name. On success it stores the returned info in the "loginInfo" attribute and then loads
 * permissions through PermissionUtil.
 */
package ime.mobile.page;

import ime.mobile.MobileApp;
import ime.mobile.util.PermissionUtil;
import ime.mobile.util.XmlUtil;
import ime.security.LoginSession;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.json.JSONObject;

public class LoginPage extends MobilePage {

    /**
     * Stays null when the page XML has no Link element, and the template then receives null.
     */
    private Map<String, Object> link = null;

    public LoginPage() {
    }

    public LoginPage(MobileApp mobileApp, Element pageXml) {
        super(mobileApp, pageXml);
        this.templatePath = mobileApp.getTemplateName() + "/LoginPage.vm";
        this.load();
    }

    private void load() {
        if (this.pageXml == null) {
            return;
        }
        Element linkEl = this.pageXml.element("Link");
        if (linkEl == null) {
            return;
        }
        link = XmlUtil.toMap(linkEl);
    }

    public JSONObject doAjaxRequest(String service, JSONObject args)
            throws Exception {
        request = (HttpServletRequest) args.get("$request");
        if (request == null) {
            throw new Exception("无效的请求");
        }
        // The response is required as well as the request, because LoginSession is built from
        // both.
        HttpServletResponse response = (HttpServletResponse) args.get("$response");
        if (response == null) {
            throw new Exception("无效的请求");
        }

        if ("login".equals(service)) {
            LoginSession loginSession = new LoginSession(request, response);
            String domainName = "domain.example";

            String loginName = args.optString("loginName");
            String password = args.optString("password");

            try {
                // If login throws, loginInfo is not stored, permissions are not loaded, and the
                // exception reaches the caller.
                Map<String, Object> loginInfo = loginSession.login(loginName, password, domainName);
                loginSession.setAttribute("loginInfo", loginInfo);

                PermissionUtil.instance().loadPermission();
            } catch (Exception e) {
                throw e;
            }
        }
        return new JSONObject();
    }

    @Override
    public MobilePage clone() {
        LoginPage newPage = new LoginPage();
        copy(newPage);
        // The clone shares the same link map rather than a copy.
        newPage.link = this.link;
        return newPage;
    }

    public void dataProcess(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        super.dataProcess(request, response);

        this.context.put("link", link);
    }
}
