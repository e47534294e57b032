/*
 * Jetty WebSocket servlet whose configure installs a creator bound to the given facade, so sockets
 * opened at its mapped path talk to that facade.
 */
package mellevex.taskd.ws;

import com.erad.pacs.common.interfaces.TaskdFacade;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class MyWebSocketServlet extends WebSocketServlet
{

	private static final long serialVersionUID = -7188304001268812669L;
	
	private TaskdFacade taskdFacade;
	
	public MyWebSocketServlet(TaskdFacade taskdFacade)
	{
		this.taskdFacade = taskdFacade;
	}
	
	@Override
    public void configure(WebSocketServletFactory factory)
    {
		factory.setCreator(new MyWebSocketCreator(taskdFacade));
    }
}
