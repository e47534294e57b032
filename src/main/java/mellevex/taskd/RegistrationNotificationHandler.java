/*
 * Keeps an in-memory, process-wide map from study UID to the series and object file names
 * registered for it, with a timestamp on each level. notifyNewObject records each registration
 * under the current time. getNewObjectsForStudy returns the objects recorded after a client's
 * given time, together with a server time to use on the next poll. Both methods purge studies with
 * no update in the last MINUTES_TO_KEEP minutes, notify after inserting and the query before
 * reading. All access goes through synchronized methods of the single instance.
 */
package mellevex.taskd;

import com.erad.pacs.modules.gwt.descriptors.taskd.NewObjectsInSeries;
import com.erad.pacs.modules.gwt.descriptors.taskd.NewObjectsResult;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of newly registered objects for each study.
 * Allows clients to retrieve new objects since a specific time.
 * 
 * Will also remove entries from study lists older than 5 minutes.
 * 
 */

public class RegistrationNotificationHandler {
	
	/**
	 * Purge window: a study is dropped once its latest registration is more than this many minutes
	 * old; only whole studies are removed, so an active study keeps all its older series and
	 * objects.
	 */
	private final static int MINUTES_TO_KEEP = 5;

	private static RegistrationNotificationHandler instance = null;
	
	/**
	 * Lazily creates the single instance; the static method is synchronized on the class, so
	 * concurrent first calls still build only one.
	 */
	public synchronized static RegistrationNotificationHandler getInstance() {
		if (null == instance) {
			instance = new RegistrationNotificationHandler();
		}
		
		return instance;
	}
	
	/**
	 * Only read or changed inside synchronized instance methods, so one lock guards the whole
	 * tree.
	 */
	private Map<String, NewStudyInfo> studies = new HashMap<String, NewStudyInfo>();
	
	private RegistrationNotificationHandler() {}
	
	public synchronized void notifyNewObject(String studyUid, String seriesUid, String objectFilename) {
		
		// Study, series and object all receive this same timestamp for the registration.
		GregorianCalendar now = (GregorianCalendar)GregorianCalendar.getInstance();
		
		NewStudyInfo studyInfo = null;
		
		// Gather the study, series and objects for this study in memory
		studyInfo = studies.get(studyUid);
		if (null == studyInfo) {
			studyInfo = new NewStudyInfo(studyUid, now);
			studies.put(studyUid, studyInfo);
		}
		// The purge that follows cannot remove this study, since its time was just set to now.
		studyInfo.addObject(seriesUid, objectFilename, now);
		
		// Keep memory clean
		purgeOldStudies();
	}
	
	private synchronized void purgeOldStudies() {
		// purge studies older than 5 minutes without updates
		GregorianCalendar purgeTime = (GregorianCalendar)GregorianCalendar.getInstance();
		// Cutoff is now minus five minutes: on a call at 10:07, a study last updated at 10:01 is
		// before 10:02 and removed, while one updated at 10:03 stays.
		purgeTime.add(Calendar.MINUTE, -MINUTES_TO_KEEP);
		// An explicit iterator is used so entries can be removed during the scan without a
		// ConcurrentModificationException.
		Iterator<Map.Entry<String,NewStudyInfo>> it = studies.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, NewStudyInfo> entry = it.next();
			String studyUid = entry.getKey();
			NewStudyInfo studyInfo = entry.getValue();
			if (studyInfo.getLastUpdate().before(purgeTime)) {
				System.out.println("Purging study: " + studyUid + " " + DateFormat.getDateTimeInstance().format(studyInfo.getLastUpdate().getTime()));
				it.remove();
			}
		}
	}
	
	/**
	 * Gets an object describing all the new objects for a study.
	 */
	public synchronized NewObjectsResult getNewObjectsForStudy(String studyUid, GregorianCalendar since) {
		// cleanup old study information
		purgeOldStudies();
		
		// Taken before the scan and returned so the caller can pass it as since on its next poll.
		GregorianCalendar now = (GregorianCalendar)GregorianCalendar.getInstance();
		
		List<NewObjectsInSeries> seriesList = new ArrayList<NewObjectsInSeries>();
		
		NewStudyInfo studyInfo = studies.get(studyUid);
		// Comparisons are strict at every level, pruning by study and series time first: with
		// since at 10:00:00, an object recorded at 10:00:05 is returned and one at exactly
		// 10:00:00 is not. An unknown or purged study yields an empty series list, not null.
		if (null != studyInfo && studyInfo.getLastUpdate().after(since)) {
			for (NewSeriesInfo seriesInfo : studyInfo.getSeries()) {
				if (seriesInfo.getLastUpdate().after(since)) {
					List<String> filenames = new ArrayList<String>();
					for (NewObjectInfo objectInfo : seriesInfo.getObjects()) {
						if (objectInfo.getLastUpdate().after(since)) {
							filenames.add(objectInfo.getFilename());
						}
					}
					
					NewObjectsInSeries series = new NewObjectsInSeries(seriesInfo.getSeriesUid(), filenames);
					seriesList.add(series);
				}
			}
		}
		
		return new NewObjectsResult(now.getTime(), seriesList);
	}
	
	/**
	 * Prints the whole tree to standard output, with each level's last update time.
	 */
	public synchronized void debug() {
		
		DateFormat df = DateFormat.getDateTimeInstance();
		
		for (NewStudyInfo studyInfo : studies.values()) {
			System.out.println(studyInfo.getStudyUid() + " - " + df.format(studyInfo.getLastUpdate().getTime()));
			
			for (NewSeriesInfo seriesInfo : studyInfo.getSeries()) {
				System.out.println("  " + seriesInfo.getSeriesUid() + " - " + df.format(seriesInfo.getLastUpdate().getTime()));
				
				for (NewObjectInfo objectInfo : seriesInfo.getObjects()) {
					System.out.println("    " + objectInfo.getFilename() + " - " + df.format(objectInfo.getLastUpdate().getTime()));
				}
			}
		}
		
	}
}
