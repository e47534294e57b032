// Stand-in for the PACS host's dotcom HTTP client: a peer is a folder on this machine (the HOST of its Target row),
// and a page request to it is written to the peer folder's http.log.
package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class Dotcom
{
    /**
     * @param device ID of the device
     * @return the folder that plays the device, null for an unknown device
     */
    public static String peerFolder(String device) throws SQLException
    {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(
                "select HOST from " + IMEnvBase.getEnv("TARGETTBL") + " where ID=?"))
        {
            ps.setString(1, device);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString("HOST") : null;
        }
    }

    /**
     * Requests a page of the device: appends the request to the device folder's http.log.
     *
     * @param device ID of the device
     * @param page path and query of the page
     * @param requestHeaders headers to send, may be null
     * @param postData data to post, null for a GET
     * @param contentType type of the posted data, may be null
     * @return the request line written
     */
    public static String getHttpPage(String device, String page, Properties requestHeaders, String postData,
                                     String contentType) throws IOException, SQLException
    {
        String folder = peerFolder(device);
        if (folder == null)
            throw new IOException("Unknown device " + device);
        String line = (postData == null ? "GET " : "POST ") + page + (requestHeaders == null ? "" : " " + requestHeaders)
                + (postData == null ? "" : " [" + contentType + "] " + postData) + "\n";
        Files.write(Paths.get(folder, "http.log"), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return line;
    }
}
