/*
 * Orders jobs by creation time, earliest first, for InfoCollector's sorted job list.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.Job;

import java.util.Comparator;

class JobDateComparator implements Comparator<Job>{

	@Override
	public int compare(Job a, Job b) {
		return a.getJobCreationTime().compareTo(b.getJobCreationTime());
	}

}
