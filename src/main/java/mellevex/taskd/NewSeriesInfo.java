/*
 * Collects the objects registered in one series in arrival order and tracks the series' latest
 * update time.
 */
package mellevex.taskd;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class NewSeriesInfo {
	private String seriesUid;
	private List<NewObjectInfo> objects = new ArrayList<NewObjectInfo>();
	private GregorianCalendar lastUpdate;
	
	public NewSeriesInfo(String seriesUid, GregorianCalendar updateTime) {
		this.seriesUid = seriesUid;
		this.lastUpdate = updateTime;
	}
	
	public String getSeriesUid() {
		return seriesUid;
	}
	
	public GregorianCalendar getLastUpdate() {
		return lastUpdate;
	}
	
	public List<NewObjectInfo> getObjects() {
		return objects;
	}
	
	public void addNewObject(String objectFilename, GregorianCalendar updateTime) {
		NewObjectInfo newObject = new NewObjectInfo(objectFilename, updateTime);
		objects.add(newObject);
		// lastUpdate is overwritten, not compared, so it takes whatever time the most recent call
		// passes in.
		this.lastUpdate = updateTime;
	}
}
