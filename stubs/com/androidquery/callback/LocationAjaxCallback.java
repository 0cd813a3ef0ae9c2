// Stand-in for AQuery's LocationAjaxCallback (absent from the served 0.25.9 jar): takes the fix from Android's
// LocationManager and calls the handler's method back with (url, Location, AjaxStatus) on the main thread.
package com.androidquery.callback;

import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationAjaxCallback extends AbstractAjaxCallback<Location, LocationAjaxCallback> {
	private int mTimeout = 30000;

	public LocationAjaxCallback() {
		type(Location.class);
	}

	@Override
	public LocationAjaxCallback timeout(int timeout) {
		mTimeout = timeout;
		return super.timeout(timeout);
	}

	/** Delivers the newest last known fix of the enabled providers, else the first update within the timeout, else a failure. */
	@Override
	public void async(Context context) {
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final Handler handler = new Handler(Looper.getMainLooper());
		status = new AjaxStatus().source(AjaxStatus.DEVICE);
		List<String> providers = lm.getProviders(true);
		Location fix = null;
		for (String provider : providers) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (fix == null || l.getTime() > fix.getTime())) {
				fix = l;
			}
		}
		if (fix != null) {
			final Location last = fix;
			handler.post(new Runnable() {
				@Override
				public void run() {
					deliver(last);
				}
			});
			return;
		}
		final LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				lm.removeUpdates(this);
				handler.removeCallbacksAndMessages(null);
				deliver(location);
			}
		};
		for (String provider : providers) {
			lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lm.removeUpdates(listener);
				failure(AjaxStatus.NETWORK_ERROR, "timeout");
			}
		}, mTimeout);
	}

	private void deliver(Location location) {
		result = location;
		status.code(200).done();
		callback();
	}
}
