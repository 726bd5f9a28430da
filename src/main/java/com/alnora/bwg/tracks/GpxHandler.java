/*
 * SAX callbacks fill one TrackedDataSet. startElement clears the text buffer and opens a Location
 * for each trkpt from its lat and lon attributes, and characters gathers element text. endElement
 * applies that text to the open point (ele, time) or to the track (name, desc), and adds the point
 * to the list when its trkpt closes. Read the result with getTrackedDataSet once parsing has
 * ended.
 */
package com.alnora.bwg.tracks;

import android.location.Location;
import android.location.LocationManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a GPX file as GpxFile writes it: the track name and description, and each trkpt with its
 * lat/lon, ele and time (UTC).
 */
public class GpxHandler extends DefaultHandler {

	private TrackedDataSet dataSet = new TrackedDataSet();
	private StringBuilder text = new StringBuilder();
	private boolean inTrk = false;
	private Location curLocation = null;
	/**
	 * The pattern and zone match TimeUtils.getGMTTimeString, so "2011-05-01T08:30:00Z" parses back
	 * to the same millisecond time.
	 */
	private SimpleDateFormat sdf;

	public GpxHandler() {
		sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public TrackedDataSet getTrackedDataSet() {
		return dataSet;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// A parser that is not namespace-aware leaves localName empty and sets only qName.
		String name = localName.length() > 0 ? localName : qName;
		text.setLength(0);
		if (name.equals("trk")) {
			inTrk = true;
		} else if (name.equals("trkpt")) {
			curLocation = new Location(LocationManager.GPS_PROVIDER);
			curLocation.setLatitude(Double.parseDouble(attributes.getValue("lat")));
			curLocation.setLongitude(Double.parseDouble(attributes.getValue("lon")));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = localName.length() > 0 ? localName : qName;
		String value = text.toString().trim();
		if (name.equals("trk")) {
			inTrk = false;
		} else if (name.equals("trkpt")) {
			dataSet.getLocationList().add(curLocation);
			curLocation = null;
		} else if (curLocation != null) {
			if (name.equals("ele")) {
				curLocation.setAltitude(Double.parseDouble(value));
			} else if (name.equals("time")) {
				try {
					curLocation.setTime(sdf.parse(value).getTime());
				} catch (ParseException e) {
					throw new SAXException(e);
				}
				// Only the first time seen is kept as the track start, as raw text.
				if (dataSet.getTrackStartGMTTime() == null) {
					dataSet.setTrackStartGMTTime(value);
				}
			}
		} else if (inTrk) {
			if (name.equals("name")) {
				// Untrimmed, unlike ele and time, so surrounding whitespace stays in the name.
				dataSet.setTrackName(text.toString());
			} else if (name.equals("desc")) {
				dataSet.setTrackDescription(text.toString());
			}
		}
		text.setLength(0);
	}
}
