/*
 * Jetty WebSocket creator that builds a new TaskdWebSocket for each upgrade request, all sharing
 * the facade given at construction; the request and response are not consulted.
 */
package mellevex.taskd.ws;

import com.erad.pacs.common.interfaces.TaskdFacade;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

public class MyWebSocketCreator implements WebSocketCreator
{
	private TaskdFacade taskdFacade;
	
	public MyWebSocketCreator(TaskdFacade taskdFacade)
	{
		super();
		this.taskdFacade = taskdFacade;
	}

	@Override
    public Object createWebSocket(ServletUpgradeRequest request, ServletUpgradeResponse response)
    {
		return new TaskdWebSocket(taskdFacade);
    }
}
