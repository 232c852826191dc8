package apf.framework;

import javax.servlet.ServletContext;

/**
 * Stand-in for the platform's Framework: the web application's name and folder, set from the
 * ServletContext by FrameworkListener.
 */
public class Framework {
	private static Framework _instance = new Framework();

	private String applicationName = "";
	private String applicationPath = "";

	public static Framework instance() {
		return _instance;
	}

	public static void init(ServletContext context) {
		String name = context.getContextPath();
		_instance.applicationName = name.startsWith("/") ? name.substring(1) : name;
		_instance.applicationPath = context.getRealPath("/");
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationPath() {
		return applicationPath;
	}
}
