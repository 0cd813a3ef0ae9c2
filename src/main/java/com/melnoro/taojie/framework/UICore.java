/*
 * Ties together the app's SQLite cache row, a private SharedPreferences file and a set of
 * navigation, dialog and network helpers, all reached through one process-wide instance.
 * getInstance must run first, because it fills the static database handle, cache record, context
 * and preferences that the other methods read. Feed JSON is kept as strings in a single
 * AppCacheData record, read back as a JSONArray by key type, and written to the database on each
 * update. The logged-in user lives both in preferences and in the in-memory mUserInfo, which
 * getUserInfo loads lazily and which saveUserInfo and clearUserDate keep in step with the stored
 * keys.
 */
package com.melnoro.taojie.framework;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.melnoro.taojie.AddFriendActivity;
import com.melnoro.taojie.BindWeiboActivity;
import com.melnoro.taojie.ContactsActivity;
import com.melnoro.taojie.DynamicActivity;
import com.melnoro.taojie.FollowOrFanActivity;
import com.melnoro.taojie.LocationEditActivity;
import com.melnoro.taojie.LoginActivity;
import com.melnoro.taojie.MainActivity;
import com.melnoro.taojie.MessageActivity;
import com.melnoro.taojie.MyPhotoActivity;
import com.melnoro.taojie.R;
import com.melnoro.taojie.RecommendActivity;
import com.melnoro.taojie.SearchFriendActivity;
import com.melnoro.taojie.SearchResultActivity;
import com.melnoro.taojie.StoreModeActivity;
import com.melnoro.taojie.TMAPActivity;
import com.melnoro.taojie.database.AppCacheData;
import com.melnoro.taojie.database.IBaseTableData;
import com.melnoro.taojie.struts.SettingInfo;
import com.melnoro.taojie.struts.UserInfo;
import com.melnoro.taojie.utils.JSONUtil;
import com.melnoro.taojie.views.componet.TaoDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App 核心类，管理数据缓存
 */
public class UICore {
    /**
     * Singleton slot; the statics below are filled with it on the first getInstance call and
     * shared by every later caller.
     */
    private static UICore			mInstance;
    /**
     * Writable database handle obtained once; the cache record is inserted and updated through it.
     */
    private static SQLiteDatabase	mdb;
    /**
     * The single cache record behind getCachesByKeyType and updateCacheByKeyTypes.
     */
    private static AppCacheData		mAppCacheData;
    private static Context			mContext;
    /**
     * Private preferences file named by SHARE_PARENCE_NAME, holding user fields, settings, refresh
     * times, click states and the location text.
     */
    private static SharedPreferences	mSharedPreferences;
    public static final String	SHARE_PARENCE_NAME	= "Taojie";
    /**用户信息实体类*/
    private UserInfo		mUserInfo;
    /**
     * Holds the last token returned by getToken, which recomputes it on every call.
     */
    private String			mToken;
    /**
     * Sent as the "type" extra by skipToTimeline in place of any argument.
     */
    private String 			type;

    /**
     * Builds the singleton lazily; mdb is assigned before getAppCacheData runs because that method
     * may insert a new record through mdb, which would otherwise still be null.
     */
    public static UICore getInstance() {
        if (mInstance == null) {
            mInstance = new UICore();
            mdb = TApplication.getmTSQLiteManager().getWritableDatabase();
            mAppCacheData = getAppCacheData();
            mContext = TApplication.getContext();
            mSharedPreferences = mContext.getSharedPreferences(SHARE_PARENCE_NAME, Context.MODE_PRIVATE);
        }
        return mInstance;
    }

    /**
     * Reuses the first row when the cache query returns any; otherwise creates an empty record and
     * inserts it, so a later launch finds it as row 0.
     */
    private static AppCacheData getAppCacheData() {
        AppCacheData appCache;
        if (TApplication.getmTSQLiteManager().queryAppCache().size() > 0) {
            appCache = (AppCacheData) TApplication.getmTSQLiteManager().queryAppCache().get(0);
        } else {
            appCache = new AppCacheData();
            appCache.insertTo(mdb);
        }
        return appCache;
    }

    /**
     * Returns the record loaded in getInstance; changes to it reach the database only when update
     * is called on it, as updateCacheByKeyTypes does.
     */
    public AppCacheData getAppCacheDatas() {
        return mAppCacheData;
    }

    public SQLiteDatabase getWritableDatabase(){
        return mdb;
    }

    /**
     * Maps a key type constant to its JSON string field and parses it. The result is null when the
     * type matches no branch or the stored string is null or empty, so callers must check for
     * null: HOT with a stored "" yields null, while HOT with "[...]" yields the parsed array.
     */
    public JSONArray getCachesByKeyType(int keyType) {
        JSONArray array = null;
        if (keyType == AppCacheData.HOME) {
            String home = mAppCacheData.get_home();
            if (home!=null&&home.length()>0)
            {array = JSONUtil.createJSONOArray(home);}
        } else if (keyType == AppCacheData.HOT) {
            String hot = mAppCacheData.get_hot();
            if (hot!=null&&hot.length()>0)
            {array = JSONUtil.createJSONOArray(hot);}
        } else if (keyType == AppCacheData.NEW) {
            String _new = mAppCacheData.get_new();
            if (_new!=null&&_new.length()>0)
            {array = JSONUtil.createJSONOArray(_new);}
        } else if (keyType == AppCacheData.DISCOUNT) {
            String discount = mAppCacheData.get_discount();
            if (discount!=null&&discount.length()>0)
            {array = JSONUtil.createJSONOArray(discount);}
        } else if (keyType == AppCacheData.ADV) {
            String adv = mAppCacheData.get_adv();
            if (adv!=null&&adv.length()>0)
            {array = JSONUtil.createJSONOArray(adv);}
        } else if (keyType == AppCacheData.ACTIVITY) {
            String activity = mAppCacheData.get_activity();
            if (activity!=null&&activity.length()>0)
            {array = JSONUtil.createJSONOArray(activity);}
        } else if (keyType == AppCacheData.DYNAMIC) {
            String dynamic = mAppCacheData.get_dynamic();
            if (dynamic!=null&&dynamic.length()>0)
            {array = JSONUtil.createJSONOArray(dynamic);}
        }else if (keyType == AppCacheData.CATOGERY) {
            String catogery = mAppCacheData.get_catogery();
            if (catogery!=null&&catogery.length()>0)
            {array = JSONUtil.createJSONOArray(catogery);}
        }
        return array;
    }

    /**
     * Serializes the array into the field chosen by keyType and then writes the whole record with
     * update(mdb), so every call costs one database write.
     */
    public void updateCacheByKeyTypes(int keyType, JSONArray array) {
        if (keyType == AppCacheData.HOME) {
            mAppCacheData.set_home(JSONUtil.JsonArray2String(array));
        } else if (keyType == AppCacheData.HOT) {
            mAppCacheData.set_hot(JSONUtil.JsonArray2String(array));
        } else if (keyType == AppCacheData.NEW) {
            mAppCacheData.set_new(JSONUtil.JsonArray2String(array));
        } else if (keyType == AppCacheData.DISCOUNT) {
            mAppCacheData.set_discount(JSONUtil.JsonArray2String(array));
        } else if (keyType == AppCacheData.ADV) {
            mAppCacheData.set_adv(JSONUtil.JsonArray2String(array));
        } else if (keyType == AppCacheData.ACTIVITY) {
            mAppCacheData.set_activity((JSONUtil.JsonArray2String(array)));
        } else if (keyType == AppCacheData.DYNAMIC) {
            mAppCacheData.set_dynamic((JSONUtil.JsonArray2String(array)));
        } else if(keyType == AppCacheData.CATOGERY) {
            mAppCacheData.set_catogery((JSONUtil.JsonArray2String(array)));
        }
        // Runs even when keyType matches no branch, in which case the record is rewritten
        // unchanged.
        mAppCacheData.update(mdb);
    }

    /**
     * Delegates straight to the SQLite manager's publish cache query; nothing is held in this
     * class.
     */
    public List<IBaseTableData> queryPublisCaches(){
        return TApplication.getmTSQLiteManager().queryPublishCache();
    }

    /**
     * Writes each non-null field under its own key in one commit. A null field leaves that key's
     * previous value in place rather than removing it, so stale values can survive a partial
     * update.
     */
    public void saveUserInfo(UserInfo userinfo) {
        if (userinfo != null) {
            Editor editor = mSharedPreferences.edit();
            if (userinfo.getNick() != null)
                editor.putString("nick", userinfo.getNick());
            if (userinfo.getIntro() != null)
                editor.putString("intro", userinfo.getIntro());
            if (userinfo.getGeohash() != null)
                editor.putString("geohash", userinfo.getGeohash());
            if (userinfo.getLinks() != null)
                editor.putString("links", userinfo.getLinks());
            if (userinfo.getToken() != null)
                editor.putString("token", userinfo.getToken());
            if (userinfo.getUser_no() != null)
                editor.putString("user_no", userinfo.getUser_no());
            if (userinfo.getCity() != null)
                editor.putString("city", userinfo.getCity());
            if (userinfo.getPortrait() != null)
                editor.putString("portrait", userinfo.getPortrait());
            if (userinfo.get_id() != null)
                editor.putString("_id", userinfo.get_id());
            if (userinfo.getType() != null)
                editor.putString("type", userinfo.getType());
            if(userinfo.getAccount() != null)
                editor.putString("account", userinfo.getAccount());
            if(userinfo.getUserUrl() != null)
                editor.putString("userUrl", userinfo.getUserUrl());
            if(userinfo.getIntro() != null)
                editor.putString("intro", userinfo.getIntro());
            if(userinfo.getBackGround() != null)
                editor.putString("background", userinfo.getBackGround());
            if(userinfo.getStore() != null)
                editor.putString("store", userinfo.getStore());
            // commit writes synchronously, so the values are on disk before the in-memory user is
            // replaced.
            editor.commit();
        }

        // Assigned even when userinfo is null, which drops the in-memory user while the stored
        // keys stay; getUserInfo then rebuilds the user from preferences on its next call.
        mUserInfo = userinfo;
    }

    /**
     * 将一个JSONObject转成UserInfo并且保存到mUserInfo里
     * @param obj
     */
    public void saveUserInfo(JSONObject obj) {
        // Starts from the current user, so fields this JSON does not carry, such as token, account
        // and userUrl, keep their values when the merged object is saved.
        UserInfo userInfo = getUserInfo();
        userInfo.setNick(JSONUtil.getString(obj, "nick"));
        userInfo.setIntro(JSONUtil.getString(obj, "intro"));
        userInfo.setGeohash(JSONUtil.getString(obj, "geohash"));
        // links is stored as the JSON text of the whole array, not as separate entries.
        userInfo.setLinks(JSONUtil.getJsonArrays(obj, "links").toString());
        userInfo.setUser_no(JSONUtil.getString(obj, "user_no"));
        userInfo.setCity(JSONUtil.getString(obj, "city"));
        userInfo.setPortrait(JSONUtil.getString(obj, "portrait"));
        userInfo.set_id(JSONUtil.getString(obj, "_id"));
        userInfo.setType(JSONUtil.getString(obj, "type"));
        userInfo.setBackGround(JSONUtil.getString(obj, "background"));
        userInfo.setStore(JSONUtil.getString(obj, "store"));
        // Persists the merged fields; this call already sets mUserInfo, so the next line repeats
        // the assignment.
        saveUserInfo(userInfo);
        mUserInfo = userInfo;
    }

    /**
     * Returns the cached user or rebuilds one from preferences. A stored _id marks a saved login;
     * without it the result is null and mUserInfo stays null, so a later call reads preferences
     * again.
     */
    public UserInfo getUserInfo() {
        if (mUserInfo == null) {
            mUserInfo = new UserInfo();
            String _id = mSharedPreferences.getString("_id", null);
            String user_no = mSharedPreferences.getString("user_no", null);
            String nick = mSharedPreferences.getString("nick", null);
            String password = mSharedPreferences.getString("password", null);
            String token = mSharedPreferences.getString("token", null);
            String phone = mSharedPreferences.getString("phone", null);
            String email = mSharedPreferences.getString("email", null);
            String portrait = mSharedPreferences.getString("portrait", null);
            String account = mSharedPreferences.getString("account", null);
            String links = mSharedPreferences.getString("links", null);
            String userUrl = mSharedPreferences.getString("userUrl", null);
            String type = mSharedPreferences.getString("type", null);
            String geohash = mSharedPreferences.getString("geohash", null);
            String intro = mSharedPreferences.getString("intro", null);
            String background = mSharedPreferences.getString("background", null);
            String store = mSharedPreferences.getString("store", null);

            // Only _id is required for the user to be restored; every other field may still come
            // back null.
            if (_id != null) {
                mUserInfo.set_id(_id);
                mUserInfo.setUser_no(user_no);
                mUserInfo.setNick(nick);
                mUserInfo.setPassword(password);
                mUserInfo.setToken(token);
                mUserInfo.setPhone(phone);
                mUserInfo.setEmail(email);
                mUserInfo.setPortrait(portrait);
                mUserInfo.setAccount(account);
                mUserInfo.setUserUrl(userUrl);
                mUserInfo.setType(type);
                mUserInfo.setLinks(links);
                mUserInfo.setGeohash(geohash);
                mUserInfo.setIntro(intro);
                mUserInfo.setBackGround(background);
                mUserInfo.setStore(store);
            } else
                mUserInfo = null;
        }
        return mUserInfo;
    }

    /**
     * Prefers the token of the in-memory user and falls back to the stored "token" key when no
     * user is loaded; the result is also kept in mToken.
     */
    public String getToken() {
        if (mUserInfo != null) {
            mToken = mUserInfo.getToken();
        } else {
            mToken = mSharedPreferences.getString("token", null);
        }
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    /**
     * Removes the listed keys in one commit and drops the in-memory user. Since _id is among them,
     * getUserInfo returns null afterwards even though keys such as nick, account, links and store
     * remain.
     */
    public void clearUserDate() {
        Editor editor = mSharedPreferences.edit();
        editor.remove("_id");
        editor.remove("user_no");
        editor.remove("password");
        editor.remove("token");
        editor.remove("phone");
        editor.remove("email");
        editor.remove("portrait");
        editor.remove("userUrl");
        editor.remove("intro");
        editor.remove("type");
        editor.commit();
        mUserInfo = null;
    }

    /**
     * Stores the push and XScreen flags as booleans under isPush and isXScreen; a null setting
     * writes nothing.
     */
    public void saveSetting(SettingInfo setting) {
        if (setting != null) {
            Editor editor = mSharedPreferences.edit();
            if (setting.isPushEnable() == false) {
                editor.putBoolean("isPush", false);
            } else
                editor.putBoolean("isPush", true);
            if (setting.isXScreenEnable() == false) {
                editor.putBoolean("isXScreen", false);
            } else
                editor.putBoolean("isXScreen", true);
            editor.commit();
        }
    }

    /**
     * Builds a fresh SettingInfo on each call; both flags default to true, so on a first run with
     * nothing saved, push and XScreen both read as enabled.
     */
    public SettingInfo getSettings() {
        SettingInfo setting = new SettingInfo();
        setting.setPushEnable(mSharedPreferences.getBoolean("isPush", true));
        setting.setXScreenEnable(mSharedPreferences.getBoolean("isXScreen", true));
        return setting;
    }

    /**
     * Starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears any activities above an
     * existing MainActivity in the task, carries exit_app set to 1, and then finishes the calling
     * activity.
     */
    public void exitApp(Activity activity) {

        Intent mIntent = new Intent();
        mIntent.setClass(activity, MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("exit_app", 1);
        activity.startActivity(mIntent);
        activity.finish();
    }

    /**
     * Returns true only when a user is loaded in memory and its token is non-empty. Whenever it
     * returns false it has also opened LoginActivity, so callers need only stop their own action.
     */
    public boolean isLogin(Activity currentActivity) {
        boolean res = false;
        if (mUserInfo == null) {
            Intent i = new Intent();
            i.setClass(currentActivity, LoginActivity.class);
            currentActivity.startActivity(i);
            return res;
        } else if(getToken() != null && !(getToken().length() == 0)) {
            res = true;
        } else {
            Intent i = new Intent();
            i.setClass(currentActivity, LoginActivity.class);
            currentActivity.startActivity(i);
        }
        return res;
    }

    public boolean isSelf(Context context, String userNo) {
        boolean res = false;
        if (mUserInfo == null) {
        }
        return res;
    }

    /**
     * True only when a user is loaded and its user_no equals userNo; a null userNo gives false
     * because String.equals(null) is false.
     */
    public boolean isSelf2(Context context, String userNo) {
        boolean res = false;
        if (mUserInfo == null) {
        } else {
            if (mUserInfo.getUser_no().equals(userNo)) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Shows a short-duration toast through the given context.
     */
    public void makeToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Button indices follow the array order, so which 0 is ok and 1 is cancel. Ok resets the app's
     * UI message handler, finishes the activity and dismisses the dialog; cancel only dismisses.
     */
    public void showExitDialog(final Activity activity) {
        TaoDialog.Builder builder = new TaoDialog.Builder(activity);
        builder.setTitle(R.string.exit)
        .setMessage(R.string.query_exit)
        .setDialogButtons(new int[] { R.string.ok, R.string.cancel },
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    TApplication.getInstance().getUIMsgHandler().reset();
                    activity.finish();
                    dialog.dismiss();
                    break;
                case 1:
                    dialog.dismiss();
                    break;
                }
            }
        }).show();
    }

    /**
     * getActiveNetworkInfo returns null when no network is active, which isNetworkConnected treats
     * as not connected.
     */
    private NetworkInfo getNetworkInfo(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * True only for a non-null info that reports isConnected; a network that is still connecting
     * counts as false.
     */
    private boolean isNetworkConnected(NetworkInfo info) {
        boolean res = false;
        if (info != null && info.isConnected())
            res = true;
        return res;
    }

    public boolean checkNetWork(Activity activity) {
        return isNetworkConnected(getNetworkInfo(activity));
    }

    /**
     * Wi-Fi needs both a live connection and TYPE_WIFI; a connected mobile network, or no network
     * at all, gives false.
     */
    public boolean isWifiNetwrok(Activity activity) {
        boolean isWifi = false;
        NetworkInfo info = getNetworkInfo(activity);
        // The connected check runs first, so getType is never called on a null info.
        if (isNetworkConnected(info) && info.getType() == ConnectivityManager.TYPE_WIFI)
            isWifi = true;
        return isWifi;
    }

    /**
     * The component is resolved against the application context, which only needs the package to
     * find the class, while the caller's activity does the launch.
     */
    public void skipToDynamicActivity(Activity activity, String url, String name, boolean isTakePhoto) {
        Intent intent = new Intent();
        intent.setClass(mContext, DynamicActivity.class);
        intent.putExtra("dynamic_url", url);
        intent.putExtra("dynamic_name", name);
        intent.putExtra("take_photo", isTakePhoto);
        activity.startActivity(intent);
    }
    /**
     * 跳转到DynamicActivity
     * @param activity 当前的Activity
     * @param comefrom 从哪里来
     * @param url 得到timeline的链接
     * @param name 动态名称
     * @param isTakePhoto 是否是拍摄照片
     * @param isFollowing 是否是关注的DynamicName
     * @param followUrl 关注的DynamicName链接
     */
    public void skipToDynamicActivity(Activity activity,String comefrom, String url, String name, boolean isTakePhoto,boolean isFollowing,String followUrl) {
        // Carries the same three extras as the shorter overload, plus the following state, the
        // follow link and the come_from label.
        Intent intent = new Intent();
        intent.setClass(mContext, DynamicActivity.class);
        intent.putExtra("dynamic_url", url);
        intent.putExtra("dynamic_name", name);
        intent.putExtra("take_photo", isTakePhoto);
        intent.putExtra("is_following", isFollowing);
        intent.putExtra("follow_url", followUrl);
        intent.putExtra("come_from", comefrom);
        activity.startActivity(intent);
    }
    /**
     * 跳到timeline页面
     * @param activity
     * @param timeLineHref
     * @param nick
     * @param iconUrl
     * @param user_no
     */
    public void skipToTimeline(Activity activity, String timeLineHref,String nick, String iconUrl, String user_no) {
        // Unlike nick, iconUrl and user_no, the type extra comes from the instance field rather
        // than from the arguments.
        Intent i = new Intent();
        i.putExtra("timeline", timeLineHref);
        i.putExtra("nick", nick);
        i.putExtra("iconUrl", iconUrl);
        i.putExtra("type", type);
        i.putExtra("user_no", user_no);
        i.setClass(activity, MyPhotoActivity.class);
        activity.startActivity(i);
    }

    /**
     * Passes url and name under recommend_url and recommend_name.
     */
    public void skipToRecommed(Activity activity, String url, String name) {
        Intent i = new Intent();
        i.putExtra("recommend_url", url);
        i.putExtra("recommend_name", name);
        i.setClass(activity, RecommendActivity.class);
        activity.startActivity(i);
    }

    /**
     * Passes name as the message_name extra.
     */
    public void skipToMessage(Activity activity, String url, String name) {
        Intent i = new Intent();
        i.setClass(activity, MessageActivity.class);
        i.putExtra("message_name", name);
        activity.startActivity(i);
    }

    public void skipToTMAP(Activity activity) {
        Intent i = new Intent();
        i.setClass(activity, TMAPActivity.class);
        activity.startActivity(i);
    }

    /**
     * url travels under the store_style key and title under store_title.
     */
    public void skipToStoreMode(Activity activity, String url, String title) {
        Intent i = new Intent();
        i.putExtra("store_style", url);
        i.putExtra("store_title", title);
        i.setClass(activity, StoreModeActivity.class);
        activity.startActivity(i);
    }

    public void skipToLoginActivity(Activity activity) {
        Intent i = new Intent();
        i.setClass(activity, LoginActivity.class);
        activity.startActivity(i);
    }

    /**
     * 保存推荐选项的上次刷新时间
     * @param lastRefreshTime
     */
    public void saveLastRecommendRefreshTime(int lastRefreshTime) {
        // Stored as an int under recommentLastRefreshTime, the key getLastRecommendRefreshTime
        // reads; commit writes it synchronously.
        Editor editor = mSharedPreferences.edit();
        editor.putInt("recommentLastRefreshTime", lastRefreshTime);
        editor.commit();
    }

    /**
     * 获取推荐选项的上次刷新时间
     * @return 刷新时间，没有时返回defalultTime
     */
    public int getLastRecommendRefreshTime(int defalultTime) {
        // Returns defalultTime only when the key has never been saved.
        return mSharedPreferences.getInt("recommentLastRefreshTime", defalultTime);
    }

    /**
     * 保存嘟里选项的上次刷新时间
     * @param lastRefreshTime
     */
    public void saveLastTeamRefreshTime(int lastRefreshTime) {
        // Same scheme as the recommend time, kept under its own teamLastRefreshTime key.
        Editor editor = mSharedPreferences.edit();
        editor.putInt("teamLastRefreshTime", lastRefreshTime);
        editor.commit();
    }

    /**
     * 获取嘟里选项的上次刷新时间
     * @return 刷新时间，没有时返回defaultTime
     */
    public int getLastTeamRefreshTime(int defaultTime) {
        return mSharedPreferences.getInt("teamLastRefreshTime", defaultTime);
    }


    /**
     * 保存推荐标题的上次单击状态
     */
    public void saveLastRecommendClickStatus(boolean defaultStatus) {
        Editor editor = mSharedPreferences.edit();
        // The argument is stored as given; getLastRecommendClickStatus returns false until this
        // has been called once.
        editor.putBoolean("recommendLastClickStatus", defaultStatus);
        editor.commit();
    }


    /**
     * 获取推荐标题的上次单击状态
     * @return true 表示有单击，false表示没有
     */
    public boolean getLastRecommendClickStatus() {
        return mSharedPreferences.getBoolean("recommendLastClickStatus", false);
    }

    /**
     * 保存嘟里标题的上次单击状态
     */
    public void saveLastTeamClickStatus(boolean defaultClickStatus) {
        Editor editor = mSharedPreferences.edit();
        // Stored as given under teamLastClickStatus; getLastTeamClickStatus returns false until
        // this has been called once.
        editor.putBoolean("teamLastClickStatus", defaultClickStatus);
        editor.commit();
    }

    /**
     * 获取嘟里标题的上次单击状态
     * @return true 表示有单击，false表示没有
     */
    public boolean getLastTeamClickStatus() {
        return mSharedPreferences.getBoolean("teamLastClickStatus", false);
    }

    /**
     * A null address is saved as an empty string, so getLocationAddr then returns "" rather than
     * its placeholder; the placeholder appears only when nothing has ever been saved.
     */
    public void saveLocationAddr(String locAddr) {
        if (locAddr == null)
            locAddr = "";
        Editor editor = mSharedPreferences.edit();
        editor.putString("loc_addr", locAddr);
        editor.commit();
    }

    public String getLocationAddr() {
        return mSharedPreferences.getString("loc_addr", "正在获取地理位置信息...");
    }

    /**
     * 跳转至添加关注
     * @param activity
     */
    public void skipToAddFriend(Activity activity) {
        Intent i = new Intent();
        i.setClass(activity, AddFriendActivity.class);
        activity.startActivity(i);
    }

    /**
     * 跳转至搜索朋友
     * @param activity
     */
    public void skipToSearchFriend(Activity activity) {
        Intent i = new Intent();
        i.setClass(activity, SearchFriendActivity.class);
        activity.startActivity(i);
    }

    /**
     * 跳转至绑定微博
     * @param activity
     */
    public void skipToBindWeibo(Activity activity) {
        Intent i = new Intent();
        i.setClass(activity, BindWeiboActivity.class);
        activity.startActivity(i);
    }
    /**
     * 跳转到通讯录好友页面
     * @param activity
     */
    public void skipToContactsActivity(Activity activity) {
        Intent i = new Intent();
        i.setClass(activity, ContactsActivity.class);
        activity.startActivity(i);
    }

    /**
     * Builds an smsto: URI from the recipient and puts the text in the sms_body extra, so
     * ACTION_SENDTO opens a messaging app with the message filled in for the user to send.
     */
    public void sendSms(Activity activity, String content, String sendTo) {
        Uri smsToUri = Uri.parse("smsto:" + sendTo);
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", content);
        activity.startActivity(intent);
    }
    /**
     * 显示对话框拨打电话
     * @param num
     */
    public void makeDialogPhoneCall(final Activity activity, final String num) {
        // The call is placed only after the user confirms in the dialog built by showDialog.
        showDialog(activity, num);
    }
    /**
     * 显示是否拨打电话的确认对话框
     * @param activity
     * @param num
     */
    private void showDialog(final Activity activity, final String num) {
        // Buttons run cancel then ok, so which 0 only dismisses while 1 dismisses and then dials;
        // this is the reverse of showExitDialog's order.
        TaoDialog.Builder builder = new TaoDialog.Builder(activity);
        builder.setTitle("街猫提醒")
        .setMessage("是否拨打电话 ?")
        .setDialogButtons(new int[] { R.string.cancel, R.string.ok },
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    dialog.dismiss();
                    break;
                case 1:
                    dialog.dismiss();
                    makePhoneCall(activity, num);
                    break;
                default:
                    break;
                }
            }
        }).show();
    }

    /**
     * A null or empty number returns without starting anything. Otherwise ACTION_CALL with a tel:
     * URI dials at once, which Android allows only when the app holds the CALL_PHONE permission.
     */
    public void makePhoneCall(Activity activity, String num) {
        if (num == null || num.equals(""))
            return;
        Intent intent = new Intent(android.content.Intent.ACTION_CALL, Uri.parse("tel:" + num));
        activity.startActivity(intent);
    }


    /**
     * 是否绑定微博
     * @return 始终返回false
     */
    public boolean isWeiboBind() {
        return false;
    }

    /**
     * 跳转至地址编辑页面
     * @param activity
     * @param addr 初始地址
     * @param requestCode 请求码
     */
    public void skipToLocationEdit(Activity activity, String addr,int requestCode) {
        // startActivityForResult returns the edited address to the caller's onActivityResult,
        // tagged with requestCode.
        Intent i = new Intent();
        i.putExtra("addr", addr);
        i.setClass(activity, LocationEditActivity.class);
        activity.startActivityForResult(i,requestCode);
    }

    /**
     * 跳转至关注或粉丝列表
     * @param activity
     */
    public void skipToFollowOrFans(Activity activity,String url,int type) {
        // type is sent as an int extra, so the receiving activity must read it with an int getter.
        Intent i = new Intent();
        i.putExtra("url", url);
        i.putExtra("type", type);
        i.setClass(activity, FollowOrFanActivity.class);
        activity.startActivity(i);
    }

    /**
     * 跳转至搜索结果页面
     * @param keyWord 搜索的关键字
     * @param activity
     */
    public void skipToSearchResult(Activity activity ,String keyWord) {
        // keyWord is passed under the key_word extra.
        Intent i = new Intent();
        i.putExtra("key_word", keyWord);
        i.setClass(activity, SearchResultActivity.class);
        activity.startActivity(i);
    }

    /**
     * 显示街猫商城对话框
     * @param activity
     * @param listener
     */
    public void showJieMallDialog(Activity activity,String title,String msg,DialogInterface.OnClickListener listener) {
        // The buttons run cancel then ok, so the listener receives which 0 for cancel and 1 for
        // ok, as in showDialog, where the listener dismisses the dialog itself.
        TaoDialog.Builder builder = new TaoDialog.Builder(activity);
        builder.setTitle(title)
        .setMessage(msg)
        .setDialogButtons(new int[] {R.string.cancel,R.string.ok},listener)
        .show();
    }

}
