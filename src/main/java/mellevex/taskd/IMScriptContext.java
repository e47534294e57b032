/*
 * Carries a task's job identity (job ID, sub-job ID, job info text and relative priority) and uses
 * it to create child tasks and to pass the job along HTTP calls. A context comes from the daemon's
 * job and sub-job IDs, from a freshly generated job ID, or from the IMJobID, IMJobInfo and
 * IMJobRelativePriority request headers or a serializable JobContext; addJobContextTo writes those
 * same headers back out. createChildTask derives each child's sub-job ID from this context's
 * sub-job ID and a per-type child number kept in m_childMap. Peer info read from a request wins
 * over local JobInfo when filling a child's job info, whereas getJobContext prefers the local
 * JobInfo.
 */
package mellevex.taskd;

import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class IMScriptContext implements Serializable {

    private static final long serialVersionUID = -5995023731015434664L;

    public static class JobInfo implements Serializable {

        private static final long serialVersionUID = 8978564549992443880L;
        String m_user;
        String m_displayName;

        public JobInfo (String user, String displayName) {
            m_user = user;
            m_displayName = displayName;
        }

        /**
         * Builds "#1USE=<user>#1JNA=<name>", leaving out a null part; user "u" with no name gives
         * "#1USE=u", and null when both are null.
         */
        public String getJobInfo () {
            StringBuffer jobInfo = new StringBuffer(256);
            if (m_user != null)
                jobInfo.append("#1USE=").append(m_user);
            if (m_displayName != null)
                jobInfo.append("#1JNA=").append(m_displayName);
            if (jobInfo.length() == 0)
              return null;
            return jobInfo.toString();
        }

    }

    private static class ChildType implements Serializable {

        private static final long serialVersionUID = 612304645756040229L;
        private final int m_childNum;

        ChildType (int num) {
            m_childNum = num;
        }

        int getChildNum () {
            return m_childNum;
        }

    }

    private String m_jobID = null;
    private String m_subJobID = null;
    /**
     * Set only by the constructor used when reading a context from a request or JobContext; null
     * otherwise.
     */
    private final String m_peerJobInfo;
    private final int m_peerRelativePriority;
    private JobInfo m_jobInfo;
    /**
     * Maps a priority type to the child number that names its children in sub-job IDs.
     */
    private final HashMap<String, ChildType> m_childMap;
    
    /**
     * The first lookup of a type assigns one more than the highest number already used, and later
     * lookups return the same object. Example: with A mapped to 1 and B to 4, a new type C gets 5.
     */
    ChildType getChildType(String taskType) {
        ChildType childType = m_childMap.get(taskType);
        if (childType == null) {
            int max = 0;
            for (ChildType other : m_childMap.values())
                max = Math.max(max, other.getChildNum());
            childType = new ChildType(max + 1);
            m_childMap.put(taskType, childType);
        }
        return childType;
    }

    /**
     * Fixes the number only for a type not yet assigned; an existing assignment is kept and id is
     * ignored.
     */
    public void setChildID (String taskType, int id) {
        ChildType childType = m_childMap.get(taskType);
        if (childType == null) {
            childType = new ChildType(id);
            m_childMap.put(taskType, childType);
        }
    }
    
    
    public IMScriptContext () {
        this (0);
    }
    
    /**
     * If native generation returns null the job ID stays null, which is only logged.
     */
    public IMScriptContext (int relativePriority) {
        m_childMap = new HashMap<String, ChildType>();
        generateNewJobID();
        m_subJobID = null;
        m_jobInfo = null;
        m_peerJobInfo = null;
        m_peerRelativePriority = relativePriority;
    }
    
    /**
     * Used by IMScript.run; there is no JobInfo and the relative priority is 0.
     */
    public IMScriptContext(String jobId, String subJobId) {
        m_jobID = jobId;
        m_subJobID = subJobId;
        m_childMap = new HashMap<String, ChildType>();
        m_peerJobInfo = null;
        m_peerRelativePriority = 0;
    }
    
    public IMScriptContext (JobInfo jobInfo) {
        this();
        m_jobInfo = jobInfo;
    }
    
    public IMScriptContext (JobInfo jobInfo, int relativePriority) {
        this(relativePriority);
        m_jobInfo = jobInfo;
    }
    
    /**
     * The sub-job ID stays null here, so children created from such a context get a null sub-job
     * ID.
     */
    IMScriptContext (String jobId, String jobInfo, int relativePriority) {
        m_jobID = jobId;
        m_peerJobInfo = jobInfo;
        m_peerRelativePriority = relativePriority;
        m_childMap = new HashMap<String, ChildType>();
    }

    /**
     * Without an IMJobID header a fresh context with a new job ID is returned; a missing or
     * non-numeric priority header counts as 0.
     */
    public static IMScriptContext readJobContextFrom(
            HttpServletRequest request) {
        Helper.DEBUG("jobcontext", "Reading JOB context from HTTP request");
        String jobId = request.getHeader("IMJobID");
        if (jobId == null) {
            Helper.DEBUG("jobcontext", "There is no JOB context in the HTTP request");
            return new IMScriptContext();
        }
        String jobInfo = request.getHeader("IMJobInfo");
        int priority = 0;
        try {
            priority = Integer.parseInt(request.getHeader("IMJobRelativePriority"));
        } catch (Throwable th) {}
        Helper.DEBUG("jobcontext", "JOB context read from HTTP request : " + jobId + " [" + jobInfo + "; " + priority + "] ");
        return new IMScriptContext(jobId, jobInfo, priority);
    }
    
    /**
     * IMJobID is set for any non-null ID, but info and priority are added only inside the taskd
     * VM, and only when they differ from "" and "0".
     */
    public static void addJobContextTo(String jobId, Properties requestHeaders) {
        if (jobId == null) {
            return;
        }

        requestHeaders.setProperty("IMJobID", jobId);

        if (!TaskToolbox.isInTaskdVM())
            return;
        
        String jobInfo = Taskd.getJobInfo(jobId);
        String relativePriority = Taskd.getRelPriority(jobId);
            
        Helper.DEBUG("jobcontext", "Adding JOB context to HTTP request: " + jobId + " [" + jobInfo + "; " + relativePriority + "] ");

        if (!"".equals(jobInfo))
            requestHeaders.setProperty("IMJobInfo", jobInfo);
        
        if (!"0".equals(relativePriority))
            requestHeaders.setProperty("IMJobRelativePriority", relativePriority);
    }
    

    
    /**
     * A null JobContext or one without a job ID yields a fresh context with a new job ID.
     */
    public static IMScriptContext readJobContextFrom(JobContext jc) {
        if (jc == null || jc.m_jobId == null)
            return new IMScriptContext();
        Helper.DEBUG("jobcontext", "JOB context read from HTTP request : " + jc.m_jobId + " [" + jc.m_jobInfo + "; " + jc.m_priority + "] ");
        return new IMScriptContext (jc.m_jobId, jc.m_jobInfo, jc.m_priority);
    }

    
    /**
     * Returns an all-empty JobContext rather than null when no job ID is set.
     */
    public JobContext getJobContext () {
        if (m_jobID == null)
            return new JobContext (null, null, 0);
        return new JobContext(m_jobID, m_jobInfo != null ? m_jobInfo.getJobInfo() : m_peerJobInfo, m_peerRelativePriority);
    }
    
    public static class JobContext implements Serializable {

        private static final long serialVersionUID = 1L;
        public final String m_jobId;
        public final String m_jobInfo;
        public final int m_priority;

        public JobContext(String jobId, String jobInfo, int relPriority) {
            m_jobId = jobId;
            m_jobInfo = jobInfo;
            m_priority = relPriority;
        }
    }

    public void addJobContextTo(Properties requestHeaders) {
        addJobContextTo(m_jobID, requestHeaders);
    }

    public String getJobId() {
        return m_jobID;
    }

    /**
     * Returns true only when CreateTaskFile.createTask returns 0; the child always inherits this
     * job ID and relative priority. Without childId the per-type number is used. The sub-job ID
     * bumps the leading level and appends the child ID: "2_1" with child 3 gives "3_1_3", "0"
     * gives "1_3", and a non-numeric level counts as 0. A null m_subJobID gives the child a null
     * sub-job ID.
     */
    public boolean createChildTask(String priorityType, String command, String type, String deltaType, String jobInfo, String childId) {
        if (priorityType == null || command == null) {
            Helper.ERRORLOG("IMScript.createChildScript", "No priorityType or command!");
            return false;
        }
        if (childId == null) {
            ChildType childType = getChildType(priorityType);
            childId = "" + childType.getChildNum();
        }
        String subjobID = null;
        
        if (m_subJobID != null) {
            int limitPos = m_subJobID.indexOf('_');
            String levelStr, otherPart = "";
            
            if (limitPos == -1) 
                levelStr = m_subJobID;
            else {
                levelStr = m_subJobID.substring(0, limitPos);
                otherPart = m_subJobID.substring(limitPos);
            }
            
            int level = 0;
            try {
                level = Integer.parseInt(levelStr);
            } catch (Throwable err) {
            }
            
            level++;
            
            if (childId != null)
                otherPart += "_" + childId;
            
            subjobID = level + otherPart;
        }
        
        // An explicit jobInfo wins, then peer info, then the local JobInfo.
        if (jobInfo == null) {
            if (m_peerJobInfo != null) 
                jobInfo = m_peerJobInfo;
            else if (m_jobInfo != null)
                jobInfo = m_jobInfo.getJobInfo();
        }

        return CreateTaskFile.createTask(priorityType, command, type, deltaType,
                m_jobID, subjobID, jobInfo, m_peerRelativePriority) == 0;
    }

    public boolean createChildTask(String priorityType, String command) {
        return createChildTask(priorityType, command, null, null, null, null);
    }
    
    public boolean createChildTask(String priorityType, String command, String type) {
        return createChildTask(priorityType, command, type, null, null, null);
    }

    public boolean createChildTask(String priorityType, String command, String type, String deltaType) {
        return createChildTask(priorityType, command, type, deltaType, null, null);
    }

    public boolean createChildTask(String priorityType, String command, String type, String deltaType, String jobInfo) {
        return createChildTask(priorityType, command, type, deltaType, jobInfo, null);
    }

    
    /**
     * On a null result the previous job ID is kept.
     */
    public void  generateNewJobID() {
        String jobID = CreateTaskFile.generateJobIDNative();
        if (jobID == null)
            Helper.ERRORLOG("IMScriptContext", "Job ID generated is null");
        else
            m_jobID = jobID;
    }    
}
