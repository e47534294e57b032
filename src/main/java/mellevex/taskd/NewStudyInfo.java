/*
 * Groups a study's newly registered objects by series and tracks the time of the study's latest
 * addition.
 */
package mellevex.taskd;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class NewStudyInfo {
	private String studyUid;
	private GregorianCalendar lastUpdate;
	private List<NewSeriesInfo> series = new ArrayList<NewSeriesInfo>();
	
	public NewStudyInfo(String studyUid, GregorianCalendar updateTime) {
		this.studyUid = studyUid;
		this.lastUpdate = updateTime;
	}
	
	public String getStudyUid() {
		return studyUid;
	}
	
	public GregorianCalendar getLastUpdate() {
		return lastUpdate;
	}
	
	public List<NewSeriesInfo> getSeries() {
		return series;
	}
	
	/**
	 * Finds the series by UID with a linear scan, creating and appending it on first sight, so
	 * each UID appears once while the list is filled only here; study and series both take
	 * updateTime as their last update.
	 */
	public void addObject(String seriesUid, String objectFilename, GregorianCalendar updateTime) {
		NewSeriesInfo seriesInfo = null;
		for (NewSeriesInfo si : series) {
			if (si.getSeriesUid().equals(seriesUid)) {
				seriesInfo = si;
			}
		}
		
		if (null == seriesInfo) {
			seriesInfo = new NewSeriesInfo(seriesUid, updateTime);
			series.add(seriesInfo);
		}
		
		seriesInfo.addNewObject(objectFilename, updateTime);
		this.lastUpdate = updateTime;
	}
}
