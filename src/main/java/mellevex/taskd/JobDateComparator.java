package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.Job;

import java.util.Comparator;

class JobDateComparator implements Comparator<Job>{

	@Override
	public int compare(Job arg0, Job arg1) {
		return arg0.getJobCreationTime().compareTo(arg1.getJobCreationTime());
	}

}
