/*
 * Accepts local TCP connections for the task daemon and hands each one to a TaskSession running on
 * its own thread. The port comes from JAVA_SERVER_PORT, with 5555 as the fallback. run first binds
 * to localhost, retrying while the port is busy, and then accepts connections in a loop that never
 * ends.
 */
package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TaskdListener implements Runnable {
    int m_port = 5555;
    int m_backLog = 10;

    ServerSocket m_serverSocket = null;

    public TaskdListener() {
        m_port = 5555;
        // Any failure, such as a missing or non-numeric value, is swallowed and the port stays
        // 5555.
        try {
            m_port = Integer.parseInt(IMEnvBase.getEnv("JAVA_SERVER_PORT"));
        } catch (Throwable th) {
        }
        m_backLog = 10;
    }

    public void run() {
        Helper.DEBUG("Taskd Listener v1.0 started");
        Helper.DEBUG("Port: " + m_port);
        Helper.DEBUG("Max Backlog: " + m_backLog);
        int bindAttemptCounter = 0;
        int sleepMSec;
        // The loop ends by break once binding succeeds, or by return when binding is abandoned.
        while (m_serverSocket == null) {
            try {
                m_serverSocket = new ServerSocket(m_port, m_backLog, InetAddress.getByName("localhost"));
                // A 150 ms accept timeout makes accept return regularly, and the loop below
                // ignores the resulting SocketTimeoutException.
                m_serverSocket.setSoTimeout(150);
                break;
            } catch (BindException beEx) {
                System.err.println("Cannot bind:" + beEx);
                // The counter is post-incremented, so the waits are 2^1*5=10 ms up to 2^10*5=5120
                // ms over the first ten failures. After that come 289 one-second waits, and the
                // thread exits when the counter reaches 300.
                if (bindAttemptCounter++ < 10) {
                    // first, try binding quickly with exponentially growing delays
                    sleepMSec = ((int) Math.pow(2, bindAttemptCounter)) * 5;
                    System.err.println("Retry binding after " + sleepMSec + " msecs");
                    try {
                        Thread.sleep(sleepMSec);
                    } catch (InterruptedException e) {
                        // ignore InterruptedException
                    }
                    continue;
                } else if (bindAttemptCounter < 300) {
                    // still can't bind and some time has passed, switch to second-long intervals
                    System.err.println("Retry binding after 1000 msecs");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // ignore InterruptedException
                    }
                    continue;
                } else {
                    // still can't bind and way too much time has passed, exit.
                    System.err.println("Cannot bind for " + bindAttemptCounter + " time. Exiting");
                    return;
                }
            } catch (IOException e) {
                // other IOExceptions - probably non-recoverable, exit
                System.err.println("Cannot create socket:" + e);
                // Any other I/O error ends the listener thread without a retry.
                return;
            }
        }

        while (true) {
            try {
                Socket c = m_serverSocket.accept();
                TaskSession ts = new TaskSession(c);
                new Thread(ts).start();
                ts = null;
                c = null;
            } catch (SocketTimeoutException timeout) {
            } catch (Throwable t) {
                // Errors other than timeouts are only logged, and accepting continues.
                Helper.defaultCatch(t);
            }
        }
    }

    protected void finalize() {
        Helper.DEBUG("Taskd Listener has been stopped");
        if (null != m_serverSocket) {
            try {
                m_serverSocket.close();
            } catch (IOException e) {
                Helper.defaultCatch(e);
            }
        }
        System.gc();
        Helper.DEBUG("Taskd Listener shutdown (2)");
    }
}
