package apf.framework;

import apf.util.EntityManagerUtil;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Stand-in for the platform's start: sets the Framework from the ServletContext and opens the
 * database (schema from the mappings, demo rows loaded).
 */
public class FrameworkListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent event) {
		Framework.init(event.getServletContext());
		EntityManagerUtil.start();
	}

	public void contextDestroyed(ServletContextEvent event) {
		EntityManagerUtil.stop();
	}
}
