package com.alnora.bwg.tracks;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

	/**
	 * The GPX time of a point: UTC, e.g. "2011-05-01T08:30:00Z".
	 */
	public static String getGMTTimeString(long millis) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date(millis));
	}

	/**
	 * A duration as hours, minutes and seconds, e.g. 3723000 gives "01:02:03".
	 */
	public static String getDurationString(long durationMs) {
		long s = durationMs / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}
}
