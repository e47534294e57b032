/*
 * Tracks one job's info properties, relative priority, open task count and subjob table, and
 * decides when the job may be treated as old. Tasks are counted with countTask and released with
 * taskOver. Once the count reaches zero a kill time is set, and isOld reports true only after that
 * time has passed while the count is still at or below zero. A job built without info properties
 * starts out temporary.
 */
package mellevex.taskd;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Properties;

class JobIDTableObject
{
	private final static int KILLTIME=121; //Minutes until the job counts as old after its last task is over
	private Properties m_jobInfo;
	private int m_relPriority;
	private int m_taskCount;
	private GregorianCalendar m_killDateTime;
	private Hashtable<String, SubjobIDTableObject> m_subjobIDTable;
	private boolean m_temporary;
	
	JobIDTableObject(Properties jobInfo, int relPriority)
	{
		m_jobInfo=jobInfo;
		m_relPriority=relPriority;
		// The creating task counts as the first, so a job with three tasks needs two countTask
		// calls and three taskOver calls to reach zero.
		m_taskCount=1;
		m_killDateTime=null;
		m_subjobIDTable=new Hashtable<String, SubjobIDTableObject>();
		m_temporary = false;
	}
	
	JobIDTableObject(int relPriority)
	{
		m_jobInfo=new Properties();
		m_relPriority=relPriority;
		m_taskCount=1;
		m_killDateTime=null;
		m_subjobIDTable=new Hashtable<String, SubjobIDTableObject>();
		m_temporary = true;
	}
	
	public boolean isTemporary() {
		return m_temporary;
	}

	public void setTemporary(boolean temp) {
		m_temporary = temp;
	}

	public Properties getJobInfo() {
		return m_jobInfo;
	}
	
		//gets parameter out of m_jobInfo
	public String getJobInfoProp(String colid){
		return m_jobInfo.getProperty(colid);
	}
	
	public void setJobInfo(Properties mJobInfo) {
		m_jobInfo = mJobInfo;
	}
	public int getRelPriority() {
		return m_relPriority;
	}
	public void setRelPriority(int mRelPriority) {
		m_relPriority = mRelPriority;
	}
	public Hashtable<String, SubjobIDTableObject> getSubjobIDTable() {
		return m_subjobIDTable;
	}
	public void setSubjobIDTable(Hashtable<String, SubjobIDTableObject> mSubjobIdTable) {
		m_subjobIDTable = mSubjobIdTable;
	}
	public SubjobIDTableObject getSubjobObj(String subjobID)
	{
		return m_subjobIDTable.get(subjobID);
	}
	public SubjobIDTableObject createNewSubjobObj(TaskObject taskObj)
	{
		SubjobIDTableObject subjobObj=new SubjobIDTableObject(taskObj.getSubjobName());
		m_subjobIDTable.put(taskObj.getSubjobID(), subjobObj);
		return subjobObj;
	}
	public synchronized void countTask()
	{
		m_taskCount++;
	}
	public synchronized void taskOver()
	{
		m_taskCount--;
		if(m_taskCount<=0)
		{
			m_killDateTime=new GregorianCalendar();
			// Each taskOver call at or below zero pushes the kill time to KILLTIME minutes after
			// that call.
			m_killDateTime.add(Calendar.MINUTE, KILLTIME);
		}
	}
	public boolean isOld()
	{
		return (m_taskCount <= 0 && m_killDateTime != null && m_killDateTime.before(new GregorianCalendar()));
	}
}
