/*
 * Handles one WebSocket connection. Each binary message is parsed as a protobuf BaseMessage. An
 * add-task request is forwarded to the facade, and the returned task name is sent back as an
 * AddTaskResponse, split into frames of at most 8192 bytes. Any other message case closes the
 * session with BAD_DATA, and I/O errors while parsing, adding or sending close it with
 * SERVER_ERROR.
 */
package mellevex.taskd.ws;

import com.erad.pacs.common.interfaces.TaskdFacade;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

import service.taskd.Taskd;

public class TaskdWebSocket extends WebSocketAdapter
{
	private final static int FRAME_SIZE = 8192;
	
	private TaskdFacade taskdFacade;
	
	public TaskdWebSocket(TaskdFacade taskdFacade)
	{
		super();
		this.taskdFacade = taskdFacade;
	}
	
	private void sendBytes(ByteBuffer bytes, int maxFrameSize) throws IOException
	{
	   int originalLimit = bytes.limit();
	   int originalPosition = bytes.position();
	   
	   // For 20000 bytes starting at 0, the frames are [0,8192), [8192,16384) and [16384,20000),
	   // and only the last is marked final. The buffer keeps the last frame's position and limit
	   // afterwards.
	   for(int pos = originalPosition; pos < originalLimit; pos += maxFrameSize)
	   {
		   int newLimit = originalLimit;
		   boolean endFrame = true;
		   if(newLimit - pos > maxFrameSize)
		   {
			   newLimit = pos + maxFrameSize;
			   endFrame = false;
		   }
		   bytes.position(pos);
		   bytes.limit(newLimit);
		   getRemote().sendPartialBytes(bytes, endFrame);
	   }
	}
	
	/**
	 * Maps the protobuf enum to the facade's enum; any unlisted value falls back to JavaClass.
	 */
	private TaskType convertTaskType(Taskd.TaskType taskType)
	{
		switch (taskType)
		{
			case JavaClass: return TaskType.JavaClass;
			case ShellScript: return TaskType.ShellScript;
			default:
				return TaskType.JavaClass;
		}
	}

	@Override
    public void onWebSocketBinary(byte[] payload, int offset, int len)
    {
		super.onWebSocketBinary(payload, offset, len);
    	
		InputStream is = new ByteArrayInputStream(payload, offset, len);
		
    	try
		{
			Taskd.BaseMessage baseMessage = Taskd.BaseMessage.parseFrom(is);
			switch (baseMessage.getTheMessageCase())
			{
			   case ADDTASKREQUEST:
			   {
			   	   Taskd.AddTaskRequest addTaskRequest = baseMessage.getAddTaskRequest();
			   	   
			   	   // The time type is fixed to Normal, so no delay or future suffix is added. A
			   	   // RemoteException from the facade is an IOException and lands in the catch
			   	   // below.
			   	   String taskName = taskdFacade.addTask(addTaskRequest.getPriorityType(), addTaskRequest.getCommand(), convertTaskType(addTaskRequest.getTaskType()), TimeType.Normal, addTaskRequest.getDeltaType(), addTaskRequest.getJobId(), addTaskRequest.getSubJobId(), addTaskRequest.getJobInfo(), addTaskRequest.getRelPriority());
			   	   
			   	   Taskd.BaseMessage response = Taskd.BaseMessage.newBuilder().setAddTaskResponse(Taskd.AddTaskResponse.newBuilder().setTaskName(taskName)).build();
			   	   ByteBuffer rsp = ByteBuffer.wrap(response.toByteArray());
			   	   sendBytes(rsp, FRAME_SIZE);
			   	   break;
			   }
			   default:
				   this.getSession().close(StatusCode.BAD_DATA, "Wrong type of message!");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.getSession().close(StatusCode.SERVER_ERROR, "Cannot handle the message!");
		}
    }
}
