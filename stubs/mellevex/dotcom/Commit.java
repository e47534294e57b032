// Stand-in for the PACS host's dotcom storage commitment interface, called on a peer through RMISubstitute.
package mellevex.dotcom;

public interface Commit
{
    /** @return whether the peer holds the study's object file (commits it) */
    boolean commit(String study, String file, String transid);
}
