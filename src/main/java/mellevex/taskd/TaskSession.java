package mellevex.taskd;

import mellevex.util.DrWatson;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Vector;

/***
 * TaskSession contains a protocol for NewTaskd
 */
class TaskSession implements Runnable
{
	Socket m_socket;							// The socket to read from and write to
	String m_threadName;
	TaskSession ( Socket socket )
	{
		m_socket = socket;
		m_threadName = "??";
	}

	/**
	 * Closes the socket if run never reached its own close. Closing an already closed socket has
	 * no effect.
	 */
	protected void finalize()
	{
		Helper.DEBUG( "TaskSession of ["+m_threadName+"] finalized" );
		if ( m_socket != null )
		{
			try
			{
				m_socket.close();
			}
			catch ( IOException e )
			{
				Helper.defaultCatch( e );
			}
		}
	}

	@SuppressWarnings("resource")
	public void run()
	{
		try
		{
			Helper.DEBUG( "Thread starts" );
			// An idle client makes readLine throw SocketTimeoutException after 60 s. That is an
			// IOException, so the session ends quietly below.
			m_socket.setSoTimeout( 60000 );
			// close may block up to 60 s while unsent data is delivered.
			m_socket.setSoLinger( true, 60 );
			BufferedReader reader = new BufferedReader(new InputStreamReader( m_socket.getInputStream() ) );
			BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( m_socket.getOutputStream() ) );
			String command;
			// One command per line. null means the client closed its side.
			while ( (command = reader.readLine() ) != null )
			{
				Helper.DEBUG ("START command: "+command);
				// Use ping or ping2 to wait for commands. These commands have no side effects.
				if ( "ping".equals ( command ) )
				{
					Helper.DEBUG( "Ping" );
					writer.write( "OK\n" );
					writer.flush();
					// On ping we answer, then we quit
					m_socket.close();
					break;
				}
				else if ( "ping2".equals ( command ) )
				{
					Helper.DEBUG( "Ping 2" );
					writer.write( "OK\n" );
					writer.flush();
					// On ping2 we keep the session, so following commands will be processed
				}
				else if ( "info".equals ( command ) )
				{
					Helper.DEBUG( "Info" );
					// No newline is appended to the info text here.
					String info = Taskd.infoCommand();
					Helper.DEBUG( info );
					writer.write ( info );
					writer.flush();
				}
				else if ( "checkdirs".equals ( command ) )
				{
					Helper.DEBUG ( "checkdirs" );
					// While stopping, checkdirs is not run and the reply says so.
					if ( Taskd.isStopped() )
					{
						writer.write( "OK Stopping\n" );
					}
					else
					{
						Taskd.checkDirsCommand();
						writer.write( "OK\n" );
					}
					writer.flush();
				}
				else if ( "exit".equals ( command ) )
				{
					Helper.DEBUG ( "Exit" );
					// EXIT stops this session immediately
					m_socket.close();
					break;
				}
				else if ( "kill".equals ( command ) )
				{
					// No reply is written, and the session keeps reading commands.
					Helper.INFOLOG ( "TaskdListener: Kill" );
					// Kill initiates a stop of the whole taskd.
					Taskd.stop();
				}
				else if ( command.startsWith( "gc" ) )
				{
					// This is not a normal command, it's only for test purposes
					Helper.DEBUG( "Call Garbage collector" );
					System.gc();
					writer.write( "OK\n" );
					writer.flush();
					m_socket.close();
					break;
				}
				else
				{
					String error = null;
					int res = -1;
					try
					{
						// Expected form: "<action> <script> [args...]".
						Vector<String> cmd = IMScript.parseCommandLine( command );
						if ( cmd == null )
						{
							throw new Throwable( "Error when parsing commandline." );
						}
						//first item is the action (retry number, print or cleanup), second the scriptname, the rest is passed to script
						String actionName = cmd.get( 0 );
						// With fewer than two tokens this throws, and the client gets an ERROR
						// reply.
						String scriptName = cmd.get( 1 );
						String argv[] = cmd.subList( 2, cmd.size() ).toArray( new String[ 0 ] );
						if ( scriptName == null ) throw new Throwable( "Missing scriptname." );
						// An action that is not numeric and is neither print nor cleanup falls
						// back to retry 0.
						int retryNum = 0;
						boolean doPrint = false;
						boolean doCleanup = false;
						if ( "print".equals( actionName ) ) doPrint = true;
						else if ( "cleanup".equals( actionName ) ) doCleanup = true;
						else {
							//Otherwise it is the retry number
							try { retryNum = Integer.parseInt( actionName ); }
							catch ( Throwable th ) {}
						}
						IMScript script = Taskd.getScript( scriptName );
						if ( doPrint )
						{
							script.print( writer, argv );
							res = 0;
						}
						else if ( doCleanup )
						{
							script.cleanup( argv );
							res = 0;
						}
						else if ( Taskd.isStopped() )
						{
							// If we are stopping, we won't start new commands. No need for an exception.
							// The Watson message check and cleanup are omitted as well.
							Helper.INFOLOG ( "TaskdListener: command while stopping:"+command+" Not executed." );
						}
						else
						{
							// 0 means success, a positive value is replaced by the retry delay,
							// and a negative value is passed back unchanged.
							res = script.run( argv, retryNum, null, null );
							DrWatson watsonMessage = script.getWatsonMessage( argv, retryNum, res );
							if ( watsonMessage != null )
							{
								watsonMessage.CheckAndSend();
							}
							//On success cleanup
							if ( res == 0 )
							{
								script.cleanup( argv );
							}
							else if ( res > 0 )
							{
								// The client then receives "OK <seconds>" to wait before retrying.
								res = script.getRetrySec( retryNum );
							}
						}
					}
					catch ( Throwable th )
					{
						// On Throwable record error and return it to the client
						error = th.toString();
						if ( error == null ) error = "Exception caught.";
					}
					Helper.DEBUG ("END command: "+command);
					if ( error == null )
					{
						// Every script command gets exactly one reply line, "OK <res>" or "ERROR
						// <text>".
						writer.write( "OK "+res+"\n" );
					}
					else
					{
						writer.write( "ERROR "+error+"\n" );
					}
					writer.flush();
				}
			}
		}
		catch (IOException e)
		{
			// This also covers the 60 s read timeout.
			Helper.DEBUG ("IO Exception"+e);
			// These exceptions can be ignored, we just do not serve the current client
			// anymore, so we simply end this thread silently.
		}

		Helper.DEBUG( "Thread ends" );
		try
		{
			// This runs after ping, exit and gc have already closed the socket. A second close has
			// no effect.
			m_socket.close();
		}
		catch ( IOException e )
		{
			Helper.DEBUG( "Error closing socket" );
		}
		Helper.DEBUG( "Thread really ends" );
	}
}
