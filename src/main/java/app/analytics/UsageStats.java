/*
 * Tracks one casting session for a report. setStartTime begins a session and clears the video
 * count, incrementVideoCount counts videos, and buildReport puts the type, elapsed whole seconds
 * and count into a JSON object.
 */
package app.analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageStats {
	private long startTime = 0;
	private int videoCount = 0;

	public void incrementVideoCount() {
		videoCount++;
	}
	
	public JSONObject buildReport(String castingType) throws JSONException{
		JSONObject result = new JSONObject();
		// Whole seconds since startTime, truncated: a start of 10000 ms and a current time of
		// 75500 ms give 65.
		long seconds = (System.currentTimeMillis() - startTime) / 1000;
		result.put("type", castingType);
		result.put("times", seconds);
		result.put("videos", videoCount);
		return result;
	}
	
	public long getStartTime() {
		return startTime;
	}

	public void reset() {
		startTime = 0;
		videoCount = 0;
	}
	
	public void setStartTime(long startTime) {
		reset();
		this.startTime = startTime;
	}
}
