package ime.webui.template;

import apf.framework.Framework;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Stand-in for the platform's template engine: Velocity 1.7 with the file loader on the web
 * application's folder + templateUrl.
 */
public class TemplateEngine {
	private VelocityEngine engine = new VelocityEngine();

	public TemplateEngine(String propertiesFile, String appUrl, String templateUrl) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(propertiesFile);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		p.setProperty("file.resource.loader.path", Framework.instance().getApplicationPath() + templateUrl);
		engine.init(p);
	}

	public VelocityContext newContext() {
		return new VelocityContext();
	}

	public Template getTemplate(String path) throws Exception {
		try {
			return engine.getTemplate(path, "UTF-8");
		} catch (ResourceNotFoundException e) {
			return null;
		}
	}

	public void mergeTemplate(Template template, VelocityContext context, HttpServletResponse response)
			throws Exception {
		template.merge(context, response.getWriter());
		response.getWriter().flush();
	}

	public String evaluate(VelocityContext context, String text) throws Exception {
		StringWriter writer = new StringWriter();
		engine.evaluate(context, writer, "evaluate", text);
		return writer.toString();
	}
}
