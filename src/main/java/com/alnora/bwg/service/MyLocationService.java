/*
 * Forwards location callbacks to the handler given at construction. Track mode posts each fix
 * under the guide map's add-location code and ignores status and provider events. The other mode
 * turns every callback into a CRLF-ended line that is appended to the log record file and posted
 * under the back-door show-info code.
 */
package com.alnora.bwg.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alnora.bwg.AudioTourActivity;
import com.alnora.bwg.BackDoorActivity;
import com.alnora.bwg.GuideMapActivity;
import com.alnora.bwg.utils.DefinitionAdv;

/**
 * GPS listener. In track mode each fix goes to the guide map's handler as a Location; otherwise
 * each event is logged as a text line for BackDoorActivity.
 */
public class MyLocationService implements LocationListener {

	private boolean trackMode;
	private Handler handler;

	public MyLocationService(boolean trackMode, Handler handler) {
		this.trackMode = trackMode;
		this.handler = handler;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stored before the mode check, so the shared current location gets every fix in both
		// modes.
		AudioTourActivity.currentLocation = location;
		if (trackMode) {
			Message msg = handler.obtainMessage(GuideMapActivity.MethodAddLocation, location);
			handler.sendMessage(msg);
		} else {
			log("onLocationChanged: longitude=" + location.getLongitude() + ", latitude="
					+ location.getLatitude() + "\r\n");
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (!trackMode) {
			log("onStatusChanged: " + provider + " status=" + status + "\r\n");
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (!trackMode) {
			log("onProviderEnabled: " + provider + "\r\n");
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (!trackMode) {
			log("onProviderDisabled: " + provider + "\r\n");
		}
	}

	private void log(String text) {
		// The file write comes first, then the handler gets the same text, line break included.
		BackDoorActivity.WriteLog(DefinitionAdv.LOG_RECORD_FILE, text);
		Message msg = handler.obtainMessage(BackDoorActivity.MethodShowInfo, text);
		handler.sendMessage(msg);
	}
}
