/*
 * Pairs one registered object's file name with the time it was recorded; NewSeriesInfo keeps a
 * list of these.
 */
package mellevex.taskd;

import java.util.GregorianCalendar;

public class NewObjectInfo {
	
	private String filename;
	private GregorianCalendar lastUpdate;
	
	public NewObjectInfo(String filename, GregorianCalendar updateTime) {
		this.filename = filename;
		this.lastUpdate = updateTime;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public GregorianCalendar getLastUpdate() {
		return lastUpdate;
	}
	
}
