package ime.soa;

import ime.security.LoginSession;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Stand-in for the platform's SOA endpoint: POST service, method and params (JSON text); the
 * request and response go into params as "$request" and "$response". The answer is
 * {"result": ...}, or {"error": message} when the service throws. A "$PrimitiveReturn$" answer
 * gives that value as the result. A service that must be logined answers an error to a session
 * with no loginInfo. GET /AjaxSOA.js gives the client script.
 */
public class SOAServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/javascript; charset=utf-8");
		InputStream in = SOAServlet.class.getResourceAsStream("AjaxSOA.js");
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			response.getOutputStream().write(buffer, 0, n);
		}
		in.close();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("utf-8");
		LoginSession.setHttpSession(request.getSession());
		JSONObject answer = new JSONObject();
		try {
			ISOAService service = SOAServiceManager.getInstance().getService(request.getParameter("service"));
			if (service == null) {
				throw new Exception("找不到相应的服务：" + request.getParameter("service"));
			}
			if (service.isMustLogined() && LoginSession.getLoginInfo() == null) {
				throw new Exception("请先登录");
			}
			String text = request.getParameter("params");
			JSONObject params = new JSONObject(text == null || text.trim().length() == 0 ? "{}" : text);
			params.put("$request", request);
			params.put("$response", response);
			JSONObject result = service.doService(request.getParameter("method"), params);
			if (result != null && result.has("$PrimitiveReturn$")) {
				answer.put("result", result.getMap().get("$PrimitiveReturn$"));
			} else {
				answer.put("result", result);
			}
		} catch (Exception e) {
			log(e.getMessage(), e);
			answer = new JSONObject();
			answer.getMap().put("error", String.valueOf(e.getMessage()));
		}
		response.setContentType("application/json; charset=utf-8");
		response.getWriter().write(answer.toString());
	}
}
