/*
 * Servlet entry point for mobile pages. It maps a request URI of the form
 * [/context]/appName/pagePath to a MobileApp and asks that app to render the page. init registers
 * the Ajax and mobile UI SOA services and sets up the template engine with /m as both the app URL
 * and the template URL. Each request is marked uncacheable and binds the HTTP session to
 * LoginSession. It then strips the context name and the leading slash before splitting off the app
 * name.
 */
package ime.mobile;

import apf.framework.Framework;

import ime.mobile.ajax.AjaxService;
import ime.security.LoginSession;
import ime.soa.SOAServiceManager;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobileUIServlet extends HttpServlet implements Servlet {
    private static final long serialVersionUID = 1L;

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	response.setCharacterEncoding(Constant.DEFAULT_ENCODING);
        response.setContentType("text/html; charset="+Constant.DEFAULT_ENCODING);
        // An Expires time in the past, together with the no-store and no-cache headers, keeps
        // browsers and proxies from caching generated pages.
        response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
        response.setHeader("Cache-Control", "no-store,no-cache,must-revalidate");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");

        LoginSession.setHttpSession(request.getSession());
        
        String path = request.getRequestURI();
        
        String appName = Framework.instance().getApplicationName();
        //URI中有可能会带上context-path信息，需要去掉
        if(appName != null && appName.length()>0 && path.indexOf(appName, 1) == 1){
        	path = path.substring(1 + appName.length());
        }
        
        int index = path.indexOf("/");
        if(index == 0){
        	path = path.substring(1);
        	index = path.indexOf("/");
        }
        
        MobileApp mobileApp = null;
        
        // When no slash follows the app segment (just "mapp"), no app is chosen and the request
        // fails below.
        if(index != -1){
        	String mappName = path.substring(0, index);
        	path = path.substring(index+1);
        	
        	mobileApp = MobileUI.getMobileApp(mappName);
        	if(mobileApp == null){
        		throw new ServletException("无法找到移动应用："+ mappName);
        	}
        }
        
        if(mobileApp == null){
			throw new ServletException("无法找到移动应用。");
		}
        
        //如果请求的再点的最后一个斜杠，说明请求的是默认页 index.mxpt
        if(path.lastIndexOf("/") == path.length() - 1){
        	path += "index.mxpt";
        }else if("http://".length()<path.length()){
            //兼容性思考，其实在不同的浏览器中path值可能带上请求的路径，所以也需要过滤一下
            String serverName = request.getServerName();
            if(path.substring(7).equals(serverName )){
            	path += "/index.mxpt";
            }
        }

        try{
            // index.mxpt is not looked up as a page; it is replaced by the app's startPage uid,
            // and a missing startPage makes render throw.
            if("index.mxpt".equalsIgnoreCase(path)){
            	path = mobileApp.getStartPage();
            }
            mobileApp.render(path, request, response);
            return ;
        }catch(Exception e){
        	e.printStackTrace();
        	//捕获渲染过程发生异常
        	throw new ServletException(e.getMessage(), e);
        }
    }
    
    @Override
    public void init() throws ServletException {
        super.init();
        try {
        	/*启动移动版本服务*/
        	SOAServiceManager.getInstance().addService(new AjaxService());
        	SOAServiceManager.getInstance().addService(new MobileUIService());
        	
            MobileUI.initialize("/m", "/m");
        }catch(ServletException e){
        	throw e;
        }catch (Exception e) {
            throw new ServletException(e.getMessage(), e);
        }
    }
}
