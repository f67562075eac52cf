package com.telmerex.storage.persistence.session;

import com.telmerex.storage.session.SessionManagerFactory;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Context listener to initialize and shutdown the session management module.
 * 
 */
public class SessionManagementContextListener implements ServletContextListener {

	/**
	 * The returned manager is ignored, so the setup cost is paid at deployment rather than on
	 * first use.
	 */
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		//touch the SessionManage facility and let the factory method handle the configuration of the session management framework.
		SessionManagerFactory.getSessionManager();
	}

	/**
	 * Ties the session manager's lifetime to that of the web application.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		// true shutdown of the SessionManagementFramework
		SessionManagerFactory.getSessionManager().shutDown();
	}

}
