/*
 * Exports a TaskdFacade over RMI by wrapping it in a TaskdFacadeRMIServer, and names it with the
 * fixed registry name TaskdFacade.
 */
package mellevex.taskd;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.common.interfaces.rmi.TaskdFacadeRMIServer;
import com.erad.pacs.connector.Exporter;

import java.rmi.Remote;

public class TaskdExporter implements Exporter<TaskdFacade> {
	
	private TaskdFacade facade;
	
	public TaskdExporter(TaskdFacade facade) {
		this.facade = facade;
	}

	public Remote createRMIImpl() {
		return new TaskdFacadeRMIServer(facade);
	}

	public String getRegistryName() {
		return "TaskdFacade";
	}

}
