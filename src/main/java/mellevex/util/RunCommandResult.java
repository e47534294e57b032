package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The outcome of an external command: its exit code and its output (stdout and stderr together).
 */
public class RunCommandResult
{
    private final int m_exitCode;
    private final String m_output;

    /**
     * @param exitCode the command's exit code
     * @param output   what the command printed
     */
    public RunCommandResult(int exitCode, String output)
    {
        m_exitCode = exitCode;
        m_output = output;
    }

    /**
     * Runs a command, waits for its end and collects its output.
     *
     * @param command the program and its arguments
     * @return the exit code and output
     * @throws IOException where the program cannot be started
     * @throws InterruptedException where the waiting thread is interrupted
     */
    public static RunCommandResult run(String[] command) throws IOException, InterruptedException
    {
        // Merging stderr into stdout leaves one stream to read, so neither pipe can fill up unread
        // and block the command.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin gives the command end-of-input at once, so one that reads input does not
        // wait forever.
        p.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // The output is read fully before waitFor. Otherwise a command whose output fills the
            // pipe buffer would block and never exit.
            in.transferTo(out);
        }
        // toString decodes with the platform's default charset.
        return new RunCommandResult(p.waitFor(), out.toString());
    }

    /** @return the command's exit code */
    public int getExitCode()
    {
        return m_exitCode;
    }

    /** @return what the command printed */
    public String getOutput()
    {
        return m_output;
    }
}
