// Stand-in for the PACS host's obsolescence records: which studies are obsoleted and which objects invalidated.
package mellevex.util;

import mellevex.dicom.DicomFile;
import mellevex.exception.IMException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads the obsolescence marks that {@code StudyRemover} leaves in a study's storestate.rec: {@code Obsolete="yes"}
 * (obsoleted or nuked) and {@code InvalidatedBefore="<YYYYMMDDHHMMSS>"} (objects created before are invalid).
 */
public class ObsolescenceInfo
{
    /**
     * @param study Study Instance UID
     * @return whether the study is obsoleted or nuked
     */
    public static boolean isStudyObsolete(String study)
    {
        StoreState state = new StoreState(study);
        try {
            state.load();
        } catch (IMException e) {
            return false;
        }
        return "yes".equals(state.getAttribute("Obsolete"));
    }

    /**
     * @param study Study Instance UID
     * @param file  the object file (full path)
     * @return whether the object was created (instance creation date/time, else file time) before the study's
     *         invalidation time
     * @throws IOException where the study is invalidated and the file cannot be read
     * @throws IMException where the study's record cannot be read
     */
    public static boolean isDicomFileObsolete(String study, String file) throws IOException, IMException
    {
        StoreState state = new StoreState(study);
        state.load();
        String before = state.getAttribute("InvalidatedBefore");
        if (before == null)
            return false;
        String created = new DicomFile(file).getValueForDbName("RCVDATETIME");
        if (created == null || created.length() < 8)
            created = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(new File(file).lastModified()));
        String digits = created.replaceAll("[^0-9]", "") + "00000000000000";
        return digits.substring(0, 14).compareTo((before.replaceAll("[^0-9]", "") + "00000000000000").substring(0, 14)) < 0;
    }
}
