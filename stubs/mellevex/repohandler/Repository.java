// Stand-in for the PACS host's repository handler: the kinds of study storage.
package mellevex.repohandler;

/**
 * The repositories that hold study data; each is a folder {@code $STUDY_DATA/<name in lower case>}.
 */
public enum Repository
{
    /** the DICOM objects of the studies */
    DICOM,
    /** cached (rendered) study data */
    CACHE,
    /** processed study data */
    PROCESSED
}
