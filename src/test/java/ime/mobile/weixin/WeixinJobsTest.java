/*
 * Drives the crm WeChat application end to end: tests post WeChat-style XML through the inherited
 * post helper to /svr/weixin/<domain>/crm, then check the XML reply, the HTTP status and the
 * per-user Session that ApplicationManager holds. Each test uses its own sender id, so sessions
 * and scenarios do not carry over between tests.
 */
package ime.mobile.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ime.mobile.WebTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * WeChat messages.
 */
public class WeixinJobsTest extends WebTestBase {
	/**
	 * Main-menu reply, sent after returning to the root and for input that matches no keyword of
	 * the current scenario.
	 */
	private static final String MENU = "欢迎使用客户管理。回复 1 查询客户，回复 2 看新闻。";

	/**
	 * body goes in as raw XML after MsgType, so callers must pass well-formed elements; the last
	 * segment of the path selects the application.
	 */
	private static String send(String domain, String user, String type, String body) throws Exception {
		return post("/svr/weixin/" + domain + "/crm", "text/xml", "<xml><ToUserName><![CDATA[gh_crm]]></ToUserName>"
				+ "<FromUserName><![CDATA[" + user + "]]></FromUserName><CreateTime>1</CreateTime>"
				+ "<MsgType><![CDATA[" + type + "]]></MsgType>" + body + "</xml>");
	}

	/** The Content of the reply to a text message. */
	private static String reply(String user, String content) throws Exception {
		// CDATA keeps text containing < or & well formed; a response that is not XML makes
		// parseText throw.
		return DocumentHelper.parseText(send("domain.example", user, "text", "<Content><![CDATA[" + content + "]]></Content>"))
				.getRootElement().elementText("Content");
	}

	private static Session session(String user) {
		// Sessions are keyed by the sender id followed by the account id, e.g. "u-j21gh_crm", the
		// same value that the news links carry as wxSessionId.
		return ApplicationManager.getInstance().getApplication("crm").getSession(user + "gh_crm");
	}

	@Test
	public void weixinMessage() throws Exception {
		Element xml = DocumentHelper.parseText(send("domain.example", "u-j21", "text", "<Content>1</Content>")).getRootElement();
		assertEquals(200, status);
		assertEquals("u-j21", xml.elementText("ToUserName"));
		assertEquals("gh_crm", xml.elementText("FromUserName"));
		assertEquals("text", xml.elementText("MsgType"));
		assertEquals("请输入客户名称，回复 0 返回。", xml.elementText("Content"));
		// After "1" the session is in the customer query, so text is echoed back with the domain
		// name in front.
		assertEquals("domain.example 查询客户：华为", reply("u-j21", "华为"));
		assertEquals(MENU, reply("u-j21", "0"));
		assertEquals("news", DocumentHelper.parseText(send("domain.example", "u-j21", "text", "<Content>2</Content>"))
				.getRootElement().elementText("MsgType"));

		String error = post("/svr/weixin/domain.example/nosuch", "text/xml", "<xml/>");
		assertEquals(404, status);
		assertTrue(error, error.contains("无法找到微信应用：nosuch"));
	}

	@Test
	public void externalEntityIsNotRead() throws Exception {
		File secret = File.createTempFile("weixin", ".txt");
		secret.deleteOnExit();
		Files.write(secret.toPath(), "secret-text".getBytes("UTF-8"));
		// Entering the customer query first makes the reply echo Content, so an expanded entity
		// would come back as the file's text.
		reply("u-xxe", "1");
		String xml = post("/svr/weixin/domain.example/crm", "text/xml", "<?xml version=\"1.0\"?><!DOCTYPE xml [<!ENTITY x SYSTEM \""
				+ secret.toURI() + "\">]><xml><ToUserName>gh_crm</ToUserName><FromUserName>u-xxe</FromUserName>"
				+ "<MsgType>text</MsgType><Content>&x;</Content></xml>");
		assertEquals(200, status);
		assertFalse(xml, xml.contains("secret-text"));
	}

	@Test
	public void keywordsAndReturn() throws Exception {
		assertEquals("请输入客户名称，回复 0 返回。", reply("u-route", " 客户 "));
		assertEquals("查询客户", session("u-route").getScenario().getName());
		// only the current scenario's children are keywords
		assertEquals("domain.example 查询客户：2", reply("u-route", "2"));
		assertEquals(MENU, reply("u-route", "0"));
		assertEquals("主菜单", session("u-route").getScenario().getName());
		// the root has no returnParentKey: "0" goes to its script
		assertEquals(MENU, reply("u-route", "0"));
	}

	@Test
	public void defaultAndNonTextMessages() throws Exception {
		assertEquals("你好，我是客户管理助手。", reply("u-default", "你好"));
		assertEquals(MENU, reply("u-default", "随便"));
		assertEquals("随便", session("u-default").getLastRequest());
		// an event is not routed and its script answers nothing
		String xml = send("domain.example", "u-default", "event", "<Event>subscribe</Event><Content>1</Content>");
		// The Content "1" inside the event does not move the session into the customer query.
		assertEquals(MENU, DocumentHelper.parseText(xml).getRootElement().elementText("Content"));
		assertEquals("主菜单", session("u-default").getScenario().getName());
	}

	@Test
	public void sessionsPerUser() throws Exception {
		reply("u-a", "1");
		// u-b has its own session at the root, so the same name only gives u-b the menu.
		assertEquals(MENU, reply("u-b", "华为"));
		assertEquals("domain.example 查询客户：华为", reply("u-a", "华为"));

		// Backdating the last activity to one second past SESSION_TIME_OUT makes the next lookup
		// return no session, and the next message starts over at the main menu.
		session("u-a").setLastActiveTime(System.currentTimeMillis() - Application.SESSION_TIME_OUT - 1000);
		assertNull(session("u-a"));
		assertEquals(MENU, reply("u-a", "华为"));
	}

	@Test
	public void unknownDomainFallsBackToRoot() throws Exception {
		send("nodomain", "u-root", "text", "<Content>1</Content>");
		String xml = send("nodomain", "u-root", "text", "<Content>华为</Content>");
		// An unknown domain answers as the root domain, whose name prefixes the echo.
		assertEquals("root 查询客户：华为", DocumentHelper.parseText(xml).getRootElement().elementText("Content"));
	}

	@Test
	public void newsUrls() throws Exception {
		reply("u-news", "新闻");
		Element xml = DocumentHelper.parseText(send("domain.example", "u-news", "text", "<Content>更多</Content>")).getRootElement();
		assertEquals("2", xml.elementText("ArticleCount"));
		List<?> items = xml.element("Articles").elements("item");
		Element item = (Element) items.get(0);
		assertEquals("本周新闻", item.elementText("Title"));
		assertEquals("客户管理的新功能", item.elementText("Description"));
		assertEquals(base + "/m/weixin/crm/images/news.png", item.elementText("PicUrl"));
		// Article links go through /svr/weixin/<domain>/crm/webapp/ followed by the page path,
		// with the session key, the session's domain id and the sender added as query parameters.
		assertEquals(base + "/svr/weixin/domain.example/crm/webapp//m/weixin/crm/news.html?id=1&wxSessionId=u-newsgh_crm&domainId="
				+ session("u-news").getDomainId() + "&wxUserId=u-news", item.elementText("Url"));
		item = (Element) items.get(1);
		// An article with no description has no Description element, and absolute URLs pass
		// through unchanged.
		assertNull(item.element("Description"));
		assertEquals("http://www.example.com/logo.png", item.elementText("PicUrl"));
		assertEquals("https://www.example.com/", item.elementText("Url"));
	}

	@Test
	public void imageUrl() throws Exception {
		reply("u-image", "你好");
		Session session = session("u-image");
		// An image: prefix maps under /docroot/attachments on the server base, other values come
		// back as given, and null gives an empty string.
		assertEquals(base + "/docroot/attachments/icons/a.png", session.getImageUrl("image:/icons/a.png"));
		assertEquals("icons/a.png", session.getImageUrl("icons/a.png"));
		assertEquals("", session.getImageUrl(null));
	}
}
