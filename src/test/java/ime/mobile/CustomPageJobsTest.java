/*
 * Checks the custom page kind, whose template and scripts come from a page XML. Covered: filtered
 * and full renders, a one-column query, the greet service, the calendar page, rebuilding the
 * generated .vm template when the XML is newer, an empty answer with no XML, and the logging of
 * script errors. Tests that edit the XML do so through changeXml, and restoreXml puts back its
 * bytes and time and deletes the template after each test.
 */
package ime.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ime.document.DocumentStorage;
import ime.mobile.page.CustomerMobilePage;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Custom page, calendar; then the custom page's rules: template regenerated from a newer
 * page XML, no XML, script errors.
 */
public class CustomPageJobsTest extends WebTestBase {
	/**
	 * The page XML in the document store, which the tests rewrite in place.
	 */
	private static final File XML = new File(DocumentStorage.getAbsolutePath("",
			"rootdm/applications/app-crm/Mobile/pages/crm.custom.xml"));
	/**
	 * The template generated from that XML; deleting it makes the next render build it again.
	 */
	private static final File VM = new File("src/main/webapp/m/jmt/pages/crm.custom.vm");
	/**
	 * Bytes and modification time from before a test's first edit; null means there is nothing to
	 * restore.
	 */
	private byte[] original;
	private long originalTime;

	@Test
	public void customPage() throws Exception {
		// code filters the query: I03 gives one row, and without it all five show.
		String html = get("/crm/custom.mxpt?code=I03");
		assertEquals(200, status);
		assertTrue(html, html.contains("<p>代码 I03：显示 1 条，首条 教育</p>"));
		assertTrue(html.contains("<tr><td>教育</td><td>I03</td></tr>"));
		// a query of one text column, also on pages rendered at once
		assertTrue(html.contains("<p>制造 金融 教育 </p>"));
		// Each of ten concurrent renders must also run the one-column query.
		for (String page : getAtOnce("/crm/custom.mxpt", 10)) {
			assertTrue(page, page.contains("<p>制造 金融 教育 </p>"));
		}
		assertTrue(html.contains("<form action=\"/crm/custom.mxpt\">"));
		assertTrue(html.contains("var greetSOA =  new AjaxSOA(\"/svr/soa\", \"MXPTAjax\", \"call\", {\"_service_\":\"greet\",\"_mapp_\":\"crm\",\"_mpage_\":\"custom\"})"));
		assertTrue(get("/crm/custom.mxpt").contains("<p>全部行业：显示 5 条，首条 "));

		// The greet answer is two levels deep: the ajax result holds a result map with the text
		// and the service name.
		Map<?, ?> result = (Map<?, ?>) ((Map<?, ?>) ajax("custom", "greet", "{\"name\":\"张三\"}").get("result")).get("result");
		assertEquals("你好，张三", result.get("text"));
		assertEquals("greet", result.get("service"));
	}

	@Test
	public void calendar() throws Exception {
		String html = get("/crm/calendar.mxpt");
		assertEquals(200, status);
		assertTrue(html, html.contains("<title>日历</title>"));
		assertTrue(html.contains("<table id=\"calendar\">"));
	}

	@Test
	public void templateRegeneratedWhenXmlNewer() throws Exception {
		get("/crm/custom.mxpt");
		// The template is rebuilt only when the XML is newer: a minute older keeps the old output,
		// and a minute newer picks up the edit.
		changeXml("<h1>$!title</h1>", "<h1>新版 $!title</h1>");
		XML.setLastModified(VM.lastModified() - 60000);
		assertFalse(get("/crm/custom.mxpt").contains("新版"));
		XML.setLastModified(VM.lastModified() + 60000);
		assertTrue(get("/crm/custom.mxpt").contains("<h1>新版 行业速查</h1>"));
	}

	@Test
	public void noXmlAnswersEmpty() throws Exception {
		// custom_empty has no page XML, so greet answers an empty JSON object.
		assertEquals("{}", ajax("custom_empty", "greet", "{\"name\":\"张三\"}").get("result").toString());
	}

	@Test
	public void scriptErrorLogged() throws Exception {
		// One undefined call goes into the render script and one into the greet script.
		changeXml("var rows = ", "nosuch(); var rows = ");
		changeXml("({text:", "nosuch2(); ({text:");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger logger = Logger.getLogger(CustomerMobilePage.class);
		logger.addAppender(appender);
		// Additivity off keeps these errors out of the root logger while the test runs.
		logger.setAdditivity(false);
		try {
			String html = get("/crm/custom.mxpt");
			assertEquals(200, status);
			// The render still answers 200 with the count and first row left empty and only logs
			// the error, while the service returns its error to the caller and logs it too.
			assertTrue(html, html.contains("<p>全部行业：显示  条，首条 </p>"));
			JSONObject answer = ajax("custom", "greet", "{}");
			assertTrue(answer.toString(), String.valueOf(answer.get("error")).contains("\"nosuch2\" is not defined"));
		} finally {
			logger.removeAppender(appender);
			logger.setAdditivity(true);
		}
		assertTrue(log.toString(), log.toString().contains("\"nosuch\" is not defined"));
		assertTrue(log.toString().contains("\"nosuch2\" is not defined"));
	}

	/** Changes the page XML's text (kept once to restore after the test). */
	private void changeXml(String from, String to) throws Exception {
		// Only a test's first change keeps the original, so a second edit builds on the first
		// while restore still returns the untouched file.
		if (original == null) {
			original = Files.readAllBytes(XML.toPath());
			originalTime = XML.lastModified();
		}
		String text = new String(Files.readAllBytes(XML.toPath()), "UTF-8");
		Files.write(XML.toPath(), text.replace(from, to).getBytes("UTF-8"));
	}

	@After
	public void restoreXml() throws Exception {
		if (original != null) {
			Files.write(XML.toPath(), original);
			XML.setLastModified(originalTime);
			VM.delete();
		}
	}
}
