// Stand-in for the PACS host's folder tools: converts old style shortcuts (symbolic links in $STUDY_DATA from one study
// to another study's folder) to the new format (a folder holding the file "shortcut" that names the target).
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

public class FolderToolbox
{
    /**
     * @return the number of old style shortcuts that could not be converted
     * @throws IMException where $STUDY_DATA cannot be read
     */
    public static int convertOldShortcuts(IMScriptContext context) throws IMException, SQLException
    {
        int left = 0;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(IMEnvBase.getEnv("STUDY_DATA"))))
        {
            for (Path link : ds)
            {
                if (!Files.isSymbolicLink(link))
                    continue;
                try
                {
                    Path target = Files.readSymbolicLink(link);
                    Files.delete(link);
                    Files.createDirectory(link);
                    Files.writeString(link.resolve("shortcut"), target + "\n");
                    Helper.INFOLOG("Shortcut " + link + " -> " + target + " converted");
                }
                catch (IOException e)
                {
                    Helper.ERRORLOG("FolderToolbox", "Shortcut " + link + " not converted: " + e);
                    left++;
                }
            }
        }
        catch (IOException e)
        {
            throw new IMException("Cannot read " + IMEnvBase.getEnv("STUDY_DATA") + ": " + e);
        }
        return left;
    }
}
