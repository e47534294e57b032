// Stand-in for the PACS host's repository handler: where a study's data lies in each repository.
package mellevex.repohandler;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;

/**
 * Finds and removes study resources in the repository folders {@code $STUDY_DATA/<repository>/<name>}.
 */
public class RepositoryHandler
{
    /**
     * @param repository the repository
     * @param name       the resource (a study, or a file name like {@code <study>.ima})
     * @return the path of the resource in that repository
     */
    static File getFile(Repository repository, String name)
    {
        return new File(IMEnvBase.getEnv("STUDY_DATA") + "/" + repository.name().toLowerCase() + "/" + name);
    }

    /**
     * @param repository the repository
     * @param study      Study Instance UID
     * @return the study's folder in the repository, or null where there is none
     */
    public static String getLocation(Repository repository, String study)
    {
        File dir = getFile(repository, study);
        return dir.isDirectory() ? dir.getPath() : null;
    }

    /**
     * Removes a resource (folder or file) from a repository.
     *
     * @param repository the repository
     * @param name       the resource
     * @return true when it is gone (or never was there)
     */
    public static boolean removeResource(Repository repository, String name)
    {
        return Helper.removeDirectoryRecursively(getFile(repository, name).getPath());
    }
}
