package com.melnoro.taojie.api;

import org.json.JSONObject;

/**
 * 请求回调接口
 *
 */
public interface APICallBack {

    //请求成功时用于解析返回的JSONObject
    public void callBack(JSONObject object);

    /**
     * 请求失败时的回调处理
     */
    public void onError(int errorcode);

}
