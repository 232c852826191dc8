/*
 * Base class of the mobile pages. The constructor derives the root and template URLs and a uid,
 * and it registers the page with the MobileApp when it has to generate the uid. Subclasses clone
 * through copy, which carries only configuration. Per request, dataProcess sets request and fills
 * a fresh Velocity context, and render then merges templatePath with that context, so dataProcess
 * must run before render. getPageData and the session helpers use the request that was last
 * stored.
 */
package ime.mobile.page;

import apf.framework.Framework;

import ime.mobile.MobileApp;
import ime.mobile.MobileUI;
import ime.mobile.PageData;
import ime.mobile.util.StringUtil;
import ime.web.xpt.util.VMUtil;
import ime.webui.template.TemplateEngine;

import java.util.Iterator;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.json.JSONObject;

public class MobilePage {

    protected Element pageXml;
    protected VelocityContext context;
    protected MobileApp mobileApp;

    protected String templatePath = "";
    protected String rootUrl = "";
    protected String templateUrl = "";
    protected String uid = null;

    /**
     * Checked in this order as substrings of User-Agent, and the first match wins.
     */
    protected String[] devices = { "Android", "iPhone", "iPod", "iPad",
            "Windows Phone" };

    protected HttpServletRequest request;

    /**
     * Cached once it is resolved, so later calls in the same instance return the same page data.
     */
    protected PageData pageData;

    public MobilePage() {
    }

    /**
     * Application "erp" with template "default" gives rootUrl "/erp" and templateUrl
     * "/erp/m/default". An empty name gives "" and "/m/default".
     */
    public MobilePage(MobileApp mobileApp, Element pageXml) {
        this.mobileApp = mobileApp;
        this.pageXml = pageXml;
        String appName = Framework.instance().getApplicationName();

        StringBuilder sb = new StringBuilder();
        if (appName == null || appName.length() == 0) {
            sb.append("");
        } else {
            sb.append("/").append(appName);
        }
        this.rootUrl = sb.toString();

        sb.append("/m/").append(mobileApp.getTemplateName());
        this.templateUrl = sb.toString();

        if (this.pageXml != null) {
            this.uid = pageXml.attributeValue("uid");
        }
        // Only pages without a uid attribute are registered here, under the last 12 characters of
        // a random UUID.
        if (StringUtil.isNull(this.uid)) {
            this.uid = UUID.randomUUID().toString().substring(24);
            mobileApp.putMobilePage(this.uid, this);
        }
    }

    /**
     * The base returns null, and each subclass builds its own copy.
     */
    public MobilePage clone() {
        return null;
    }

    /**
     * Shares the pageXml and mobileApp references. context, request and pageData are not copied,
     * so a clone starts with no per-request state.
     */
    protected MobilePage copy(MobilePage newPage) {
        newPage.pageXml = this.pageXml;
        newPage.mobileApp = this.mobileApp;
        newPage.templatePath = this.templatePath;
        newPage.rootUrl = this.rootUrl;
        newPage.templateUrl = this.templateUrl;
        newPage.uid = this.uid;
        return newPage;
    }

    public String getUid() {
        return this.uid;
    }

    /**
     * Root "/erp", app "shop" and page "home" give "/erp/shop/home.mxpt".
     */
    public String getPageUrl(String pageName) {
        return this.rootUrl + "/" + this.mobileApp.getName() + "/" + pageName + ".mxpt";
    }

    /**
     * Needs request to be set. With no datakey parameter it creates new page data in the session,
     * and otherwise it looks up the existing data by that key.
     */
    public PageData getPageData() {
        if (this.pageData == null) {
            String key = request.getParameter(PageData.DATAKEY);
            if (StringUtil.isNull(key)) {
                this.pageData = PageData.create(request.getSession());
            } else {
                this.pageData = PageData.getPageData(
                        request.getSession(), key);
            }
        }

        return this.pageData;
    }

    public PageData getPageData(String datakey) {
        return PageData.getPageData(request.getSession(), datakey);
    }

    /**
     * A null datakey means the page data of the current request.
     */
    public Object getPageAttribute(String name, String datakey) {
        PageData pageData = null;
        if (datakey != null) {
            pageData = getPageData(datakey);
        } else {
            pageData = getPageData();
        }
        if (pageData != null) {
            return pageData.getData().get(name);
        }

        return null;
    }

    public void setPageAttribute(String name, Object value, String datakey) {
        PageData pageData = null;
        if (datakey != null) {
            pageData = getPageData(datakey);
        } else {
            pageData = getPageData();
        }
        if (pageData != null) {
            pageData.getData().put(name, value);
        }
    }

    public Object getSessionAttribute(String name) {
        if (request != null) {
            return request.getSession().getAttribute(name);
        }

        return null;
    }

    public void setSessionAttribute(String name, Object value) {
        if (request != null) {
            request.getSession().setAttribute(name, value);
        }
    }

    public String getPageParameter(String name) {
        if (request != null) {
            return request.getParameter(name);
        }
        return "";
    }

    public String getLinkUrl(String linkName) {
        return null;
    }

    public JSONObject doAjaxRequest(String service, JSONObject args)
            throws Exception {
        this.request = (HttpServletRequest) args.get("$request");
        return null;
    }

    /**
     * Builds a JavaScript expression, for example new AjaxSOA("/erp/svr/soa", "MXPTAjax", "call",
     * {"_service_":"query","_mapp_":"shop","_mpage_":"ab12"}), which the ajax dispatch uses to
     * find the app and page by uid.
     */
    public String getAjaxSOA(String service) {
        StringBuilder sb = new StringBuilder();
        sb.append(" new AjaxSOA(").append("\"")
                .append(this.rootUrl + "/svr/soa").append("\", ")
                .append("\"MXPTAjax\", ").append("\"call\", {\"_service_\":\"")
                .append(service).append("\",")
                .append("\"_mapp_\":\"").append(this.mobileApp.getName())
                .append("\",").append("\"_mpage_\":\"").append(this.getUid())
                .append("\"})");

        return sb.toString();
    }

    @SuppressWarnings("rawtypes")
    public void dataProcess(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        this.request = request;
        this.context = MobileUI.getTemplateEngine().newContext();
        String userAgent = request.getHeader("User-Agent");
        // "Android" is the default when the header is missing or matches no entry in devices.
        this.context.put("client_device", "Android");
        if (userAgent != null) {
            for (int i = 0; i < this.devices.length; i++) {
                if (userAgent.indexOf(this.devices[i]) != -1) {
                    this.context.put("client_device", this.devices[i]);
                    break;
                }
            }
        }
        // Defaults to "false" and is stored in the session as well as the context.
        String isAppNative = this.getPageParameter("isAppNative");
        if (StringUtil.isNull(isAppNative)) {
            isAppNative = "false";
        }
        this.request.getSession().setAttribute("isAppNative", isAppNative);
        this.context.put("isAppNative", isAppNative);

        this.context.put("labelColor", mobileApp.getLabelColor());
        this.context.put("backgroundImage", mobileApp.getBackgroundImage());

        // Copies each page XML attribute that is not empty and not "null" into the context under
        // its own name, so XML can override labelColor or earlier keys. The keys put after this
        // loop still win over XML.
        if (this.pageXml != null) {
            for (Iterator it = this.pageXml.attributes().iterator(); it
                    .hasNext();) {
                Attribute attr = (Attribute) it.next();
                String value = attr.getValue();
                if (value != null && !"".equals(value.trim())
                        && !"null".equals(value.trim())) {
                    // Only an "a:b" value replaces the app background. Any other form keeps the
                    // MobileApp default.
                    if ("backgroundImage".equals(attr.getName())) {
                        String[] split = value.split(":");
                        if (split.length == 2) {
                            this.context.put("backgroundImage",
                                    "docroot/attachments" + split[1]);
                        }
                    } else
                        this.context.put(attr.getName(), value);
                }
            }
        }
        this.context.put("rootUrl", this.rootUrl);
        this.context.put("templateUrl", this.templateUrl);
        this.context.put("page", this);
        this.context.put("util", new VMUtil());
        this.context.put("uid", this.getUid());
    }

    public void render(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        this.request = request;
        TemplateEngine tengine = MobileUI.getTemplateEngine();
        Template template = tengine.getTemplate(this.templatePath);
        // A missing template is reported with its path instead of being merged.
        if (template == null) {
            throw new Exception("无法找到模板定义文件:" + this.templatePath);
        }
        tengine.mergeTemplate(template, this.context, response);
    }
}
