/*
 * Runs a process-wide Jetty server on localhost, at the WebSocket port found in configuration, and
 * later mounts the taskd WebSocket servlet at /taskd. getInstance loads the default and site
 * configuration once and builds the publisher, whose constructor resolves the port and starts the
 * server. exportTaskdFacade must then be called to add the servlet and record the facade that
 * getLocalTaskdFacade returns.
 */
package mellevex.taskd.ws;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.connector.ConnectorException;
import com.erad.pacs.connector.config.ConnectorConfigException;
import com.erad.pacs.connector.config.HostConfig;
import com.erad.pacs.connector.config.MachineConfig;
import com.erad.pacs.connector.config.SystemConfig;

import java.rmi.AccessException;
import java.rmi.RemoteException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WebSocketPublisher
{
	private static final String SERVICE_URL = "/taskd";

	private static WebSocketPublisher publisher = null;
	
	private Server jettyServer;

	private ServletContextHandler rootContext;
	
	private TaskdFacade taskdFacade;
	
	public static synchronized WebSocketPublisher getInstance() throws ConnectorConfigException, Exception
	{
		// Synchronized so that only one server is built. If construction throws, publisher stays
		// null and the next call tries again.
		if (publisher == null)
		{
			SystemConfig defaultConfig = SystemConfig.load("/home/medsrv/component/classes/com/erad/pacs/connector/config/xml/modules.xml", true);
			SystemConfig config = SystemConfig.load("/home/medsrv/var/conf/modules.xml", false);
			publisher = new WebSocketPublisher(defaultConfig, config);
		}
		return publisher;
	}
	
	protected WebSocketPublisher(SystemConfig defaultConfig, SystemConfig config) throws Exception
	{
		final String myMachineId = System.getProperty("pacs.self.machine", "local");
		final String myHostName = System.getProperty("pacs.self.host", "");
		
		Integer webSocketPort = null;
		MachineConfig selfMachine = null;
		// The machine is looked up in the site configuration first, then in the defaults. The host
		// is then looked up only within whichever machine was found.
		if (config != null)
		{
			selfMachine = config.findMachine(myMachineId);
			if (null == selfMachine)
			{
				selfMachine = defaultConfig.findMachine(myMachineId);
			}
		}
		else
		{
			selfMachine = defaultConfig.findMachine(myMachineId);
		}
		if (null != selfMachine)
		{
			HostConfig selfHost = selfMachine.findHost(myHostName);
			if (null != selfHost)
			{
				webSocketPort = selfHost.getWebSocketPort();
			}
		}
		// A missing machine, host or port all end here, before any server is created.
		if (null == webSocketPort)
		{
			throw new ConnectorException("No WebSocket port is found for machine (" + myMachineId + ") / host (" + myHostName + ") in configuration!");
		}
		
		jettyServer = new Server();

		ServerConnector http = new ServerConnector(jettyServer);
		http.setHost("localhost");
		http.setPort(webSocketPort.intValue());

		jettyServer.addConnector(http);

		rootContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
		rootContext.setContextPath("/");
		
		jettyServer.setHandler(rootContext);

		// The server starts with an empty context, and servlets are added later by
		// exportTaskdFacade.
		jettyServer.start();
	}
	
	public void stop()
	{
		try
		{
			jettyServer.stop();
			// join waits for the server's threads to finish after stop, and any exception is only
			// printed.
			jettyServer.join();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void exportTaskdFacade(TaskdFacade facade) throws AccessException, RemoteException
	{
		taskdFacade = facade;
		rootContext.addServlet(new ServletHolder(new MyWebSocketServlet(facade)), SERVICE_URL);
	}
	
	public TaskdFacade getLocalTaskdFacade()
	{
		return taskdFacade;
	}
}
