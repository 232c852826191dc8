/*
 * Answers posted WeChat messages for the applications the ApplicationManager singleton loads once
 * in init. Each POST takes the application id from the path, answers a plain 404 text when none
 * matches, and stores a server address on the application. It then parses the body with external
 * entities and DTDs switched off and writes the application's service answer as XML.
 */
package ime.mobile.weixin;

import ime.mobile.Constant;
import ime.mobile.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 微信消息入口：POST /svr/weixin/<domainName>/<appId>，消息 XML 进，应答 XML 出。
 * 服务器地址取初始参数 serverUrl，未设置时按请求得到。
 */
public class WeixinServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		try {
			// Wrapping the failure in a ServletException makes the container refuse to put the
			// servlet into service, instead of taking posts with nothing loaded.
			ApplicationManager.getInstance().load();
		} catch (Exception e) {
			throw new ServletException(e.getMessage(), e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setCharacterEncoding(Constant.DEFAULT_ENCODING);
		// getValue turns a missing path info into "", so split always gives at least one element;
		// "/d/a" splits to ["", "d", "a"], putting the domain at index 1 and the id at index 2.
		String[] path = StringUtil.getValue(request.getPathInfo()).split("/");
		// With fewer than three segments the id is empty and is looked up like any other id.
		String appId = path.length > 2 ? path[2] : "";
		Application app = ApplicationManager.getInstance().getApplication(appId);
		if (app == null) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			response.setContentType("text/plain; charset=" + Constant.DEFAULT_ENCODING);
			response.getWriter().write("无法找到微信应用：" + appId);
			return;
		}

		String serverUrl = getInitParameter("serverUrl");
		if (StringUtil.isNull(serverUrl)) {
			serverUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
		}
		app.setServerUrl(serverUrl);

		Element msg;
		try {
			SAXReader saxReader = new SAXReader();
			//不解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The two entity switches do not stop an external DTD from being fetched, so this
			// Apache parser feature turns that off as well.
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			msg = saxReader.read(request.getInputStream()).getRootElement();
		} catch (Exception e) {
			// Any setup or parse failure, including a parser that rejects one of the features,
			// ends the request before any content type or body is written.
			throw new ServletException(e.getMessage(), e);
		}
		response.setContentType("text/xml; charset=" + Constant.DEFAULT_ENCODING);
		// path[1] is the domain segment handed to the application, and a null answer is written as
		// an empty body.
		response.getWriter().write(StringUtil.getValue(app.service(path[1], msg)));
	}
}
