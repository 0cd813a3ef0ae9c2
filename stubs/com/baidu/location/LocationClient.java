// Stand-in for the Baidu location SDK client (com.baidu.location.LocationClient): a device stand-in taking the fix
// from Android's LocationManager (newest last known location of the enabled providers) and the address from
// android.location.Geocoder, delivered to the listeners on the main thread.
package com.baidu.location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted;
	private static Geocoder sGeocoder;

	private Runnable mScan = new Runnable() {
		@Override
		public void run() {
			if (!mStarted) {
				return;
			}
			BDLocation location = locate();
			if (location != null) {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
			if (mStarted && mOption.getScanSpan() > 1000) {
				mHandler.postDelayed(this, mOption.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void start() {
		mStarted = true;
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScan);
	}

	public boolean isStarted() {
		return mStarted;
	}

	/** Asks for a fix, delivered later on the main thread; returns 1 when the client is not started, else 0. */
	public int requestLocation() {
		// This stub returns only 1 or 0, while the Baidu SDK also returns 2 when no listener is
		// registered and 6 when requests come too close together.
		if (!mStarted) {
			return 1;
		}
		mHandler.removeCallbacks(mScan);
		mHandler.post(mScan);
		return 0;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	/** The device's geocoder, one per process. */
	public static Geocoder geocoder(Context context) {
		if (sGeocoder == null) {
			sGeocoder = new Geocoder(context.getApplicationContext());
		}
		return sGeocoder;
	}

	/** null when no provider has a fix yet */
	private BDLocation locate() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (fix == null || l.getTime() > fix.getTime())) {
				fix = l;
			}
		}
		if (fix == null) {
			return null;
		}
		String addr = null;
		String poi = null;
		try {
			List<Address> list = geocoder(mContext).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
			if (list != null && !list.isEmpty()) {
				Address a = list.get(0);
				addr = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
				poi = a.getFeatureName();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new BDLocation(fix.getLatitude(), fix.getLongitude(), addr, poi);
	}
}
