/*
 * Wraps two location sources: an androidquery LocationAjaxCallback used by locate(), and Baidu
 * LocationClient instances used by the coordinate, circle and address lookups.
 * getCurrentCoordinate and getCurrentCircle each start a throwaway client and take the first
 * non-null fix. They send it to a handler or pass it to TApi.getFirstLinks, then unregister and
 * stop. getLocationAddrStr uses the shared mLocationClient and keeps listening until a fix carries
 * an address. It then publishes the result to the application, the registered UIMsgHandler and the
 * address listener, and releases the client. The static addr field keeps the last address across
 * instances.
 */
package com.melnoro.taojie.manager;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.LocationAjaxCallback;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.melnoro.taojie.api.TApi;
import com.melnoro.taojie.framework.MsgDef;
import com.melnoro.taojie.framework.TApplication;
import com.melnoro.taojie.framework.UIMsgHandler;
import com.melnoro.taojie.struts.TLocationInfo;

/**
 * 类描述：LocationManager
 * 
 */
public class TLocationManager {
    private Context mContext;
    private LocationClient mLocationClient;
    /**
     * Static, so all instances share it. It holds the last address found, or the placeholder set
     * on the first address request.
     */
    private static String addr;
    private LocationAjaxCallback mLocationAjaxCallback;
    private OnLocatinCallBackListener mListener;
    private OnAddrLocateListener mAddrLocateListener;
    /**
     * Set through registerHandler and null until then; the sends below are skipped while it is
     * null.
     */
    private UIMsgHandler mUiMsgHandler;
    private boolean mFirstFix = true;

    /**
     * 设置监听
     * 
     * @param listener
     */
    public void setOnLocationCallBackListener(OnLocatinCallBackListener listener) {
        mListener = listener;
    }
    public void setOnAddrLocateListener(OnAddrLocateListener l){
        this.mAddrLocateListener = l;
    }

    // baidu locationClient
    public TLocationManager(Context context) {
        // The shared client is created here but started only by getLocationAddrStr.
        mContext = context;
        mLocationAjaxCallback = new LocationAjaxCallback();
        mLocationClient = new LocationClient(mContext);
    }

    /**
     * locate
     */
    public void locate() {
        // The callback is looked up by method name on this manager. The fix is given up after 40000
        // ms.
        mLocationAjaxCallback.weakHandler(this, "onlocateCallBack").timeout(40000);
        // The fix is started with the application context, not mContext.
        mLocationAjaxCallback.async(TApplication.getContext());
    }

    /**
     * 回调函数
     * 
     * @param url
     * @param loc
     * @param status
     */
    public void onlocateCallBack(String url, Location loc, AjaxStatus status) {
        mListener.onLocationCallBack(url, loc, status);
    }

    /**
     * getCurrentCoordinate annotate:获取地址坐标
     */
    public void getCurrentCoordinate(final Handler handler, final int msgDef) {
        Log.d("TLBS", "start..");
        final LocationClient locationClient = new LocationClient(mContext);
        final TLocationInfo locInfo = new TLocationInfo();
        locationClient.start();
        setLocationOption(locationClient, false, 2000);
        locationClient.requestLocation();
        locationClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceivePoi(BDLocation poi) {
            }

            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location != null) {
                    Log.d("TLBS", "call back");
                    final double longitude = location.getLongitude();
                    final double latitude = location.getLatitude();
                    locInfo.setLatitude(latitude);
                    locInfo.setLongitude(longitude);
                    Message msg = new Message();
                    msg.obj = locInfo;
                    msg.what = msgDef;
                    handler.sendMessage(msg);
                    locationClient.unRegisterLocationListener(this);
                    locationClient.stop();
                }
            }
        });
    }
    
    /**
     * Follows the same one-shot flow as getCurrentCoordinate, but the coordinates of the first
     * non-null fix go to TApi.getFirstLinks instead of to a handler.
     */
    public void getCurrentCircle(){
        Log.d("TLBS", "start..");
        final LocationClient locationClient = new LocationClient(mContext);
        final TLocationInfo locInfo = new TLocationInfo();
        locationClient.start();
        setLocationOption(locationClient, false, 2000);
        locationClient.requestLocation();
        locationClient.registerLocationListener(new BDLocationListener() {
            
            @Override
            public void onReceivePoi(BDLocation poi) {
                
            }
            
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location != null) {
                    Log.d("TLBS", "call back");
                    final double longitude = location.getLongitude();
                    final double latitude = location.getLatitude();
                    locInfo.setLatitude(latitude);
                    locInfo.setLongitude(longitude);
                    TApi.getInstance().getFirstLinks(latitude, longitude);
                    locationClient.unRegisterLocationListener(this);
                    locationClient.stop();
                }
            }
        });
    }

    /**
     * getLocationAddrStr annotate:获取地址
     */
    public String getLocationAddrStr() {
        Log.d("TLBS", "start..");
        // releaseResource sets the client to null, so a new one is created for the next request.
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(mContext);
        }
        mLocationClient.start();
        setLocationOption(mLocationClient, false, 2000);
        mLocationClient.requestLocation();
        if (addr == null) {
            addr = "Addr not found";
        }
        mLocationClient.registerLocationListener(new BDLocationListener() {

            // POI results are only logged.
            @Override
            public void onReceivePoi(BDLocation poi) {
                if (poi == null) {
                } else {
                    System.out.println("poi   " + poi);
                    if (poi.hasPoi()) {
                        System.out.println(poi.getPoi());
                    }
                }

            }

            @Override
            public void onReceiveLocation(BDLocation location) {
                // Each non-null fix replaces the application's stored location, even before an
                // address is known.
                if (location != null) {
                    Log.d("TLBS", "call back");
                    final TLocationInfo locInfo = new TLocationInfo();
                    double longitude = location.getLongitude();
                    double latitude = location.getLatitude();
                    locInfo.setLatitude(latitude);
                    locInfo.setLongitude(longitude);
                    if (null != mAddrLocateListener) {
                        // A fix where either coordinate equals -0.01 is not passed to
                        // onCoordinateObtain, though it is still stored on the application.
                        if (longitude!=-0.01d && latitude!=-0.01d) {
                            mAddrLocateListener.onCoordinateObtain(locInfo);
                        }
                    }
                    TApplication.getInstance().mTLocationInfo = locInfo;
                    if (mFirstFix) {
                        mFirstFix = false;
                    }
                    // A fix with an address ends the request: the address is cached in addr,
                    // stored on the application with the coordinates and sent out, and the client
                    // is released. Without an address the client keeps running at the 2000 ms
                    // span, so a later fix can supply one.
                    String addrStr = location.getAddrStr();
                    if (addrStr != null) {
                        addr = addrStr;
                        Log.d("TLBS", addrStr + longitude + latitude);
                        Message addrMsg = new Message();
                        locInfo.setAddr(addr);
                        locInfo.setLatitude(latitude);
                        locInfo.setLongitude(longitude);
                        TApplication.getInstance().mTLocationInfo = locInfo;
                        addrMsg.obj = locInfo;
                        // OBTAIN_LOCATION_ADDR carries the TLocationInfo including the address.
                        // ADDR_NOT_FOUND is sent empty when a fix has no address.
                        addrMsg.what = MsgDef.OBTAIN_LOCATION_ADDR;
                        if (mUiMsgHandler!=null) {
                            mUiMsgHandler.sendMessage(addrMsg);
                        }
                        if (mAddrLocateListener != null) {
                            mAddrLocateListener.onLocateFinish(locInfo);    
                        }
                        // Stops the shared client and sets it to null; the next getLocationAddrStr
                        // call builds a new one.
                        releaseResource();
                    } else {
                        Log.d("TLBS", "Addr not found,found again");
                        if (mUiMsgHandler!=null) {
                            mUiMsgHandler.sendEmptyMessage(MsgDef.ADDR_NOT_FOUND);
                            
                        }
                    }
                }
            }

        });

        return addr;
    }

    public void registerHandler(UIMsgHandler uiMsgHandler) {
        mUiMsgHandler = uiMsgHandler;
    }

    /**
     * Implements every MKSearchListener callback with an empty body.
     */
    public class MySearchListener implements MKSearchListener {

        @Override
        public void onGetAddrResult(MKAddrInfo info, int error) {
        }

        @Override
        public void onGetPoiResult(MKPoiResult result, int type, int error) {
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {

        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {
        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {

        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int iError) {
        }

    }

    /**
     * releaseResource 停止定位并释放LocationClient
     */
    public void releaseResource() {
        // Does nothing when the client is null or not started, so a second call has no effect.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
            Log.d("TLocMgr", "Release Resource");
            mLocationClient = null;
        }
    }

    /**
     * 定位回调
     * 
     */
    public static interface OnLocatinCallBackListener {
        /**
         * onLocationCallBack
         * 
         * @param url
         * @param loc
         * @param status
         */
        public void onLocationCallBack(String url, Location loc, AjaxStatus status);
    }
    
    /**
     * Configures the client the caller is using.
     */
    private void setLocationOption(LocationClient client, boolean isGPS, int ScanSpan) {
        // GPS is turned on only when isGPS is true. Coordinates come back in bd09ll, with up to 5
        // POIs within a 1000 distance.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(isGPS);
        option.setCoorType("bd09ll");
        option.setPoiNumber(5);
        option.setPoiDistance(1000.0f);
        // The scan span is set only when it is above 1000. The 2000 passed by every caller here
        // therefore gives repeated fixes, while 1000 or less leaves the client default.
        if (ScanSpan != 0 && ScanSpan > 1000) {
            option.setScanSpan(ScanSpan);
        }
        client.setLocOption(option);
    }

    /**
     * onCoordinateObtain can fire on each fix of getLocationAddrStr, possibly several times,
     * before onLocateFinish receives the fix that carries an address.
     */
    public interface OnAddrLocateListener{
        
        /** 地址信息获取成功 */
        public void onLocateFinish(TLocationInfo locInfo);
        
        /** 坐标获取成功 */
        public void onCoordinateObtain(TLocationInfo locInfo);
      
    }
    
}
