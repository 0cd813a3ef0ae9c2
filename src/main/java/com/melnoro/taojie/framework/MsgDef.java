/*
 * Defines int codes as compile-time constants, so each can serve as a case label in a switch, for
 * example in a handleMsg override that reads a Message's what field. Values are written partly in
 * decimal and partly in hexadecimal. Nothing here checks that two codes differ, so a new code must
 * be compared against both forms before it is added.
 */
package com.melnoro.taojie.framework;

public class MsgDef {
	public static final int FIRST_REGEISTER = 0;
	public static final int SUCCESS_REGEISTER = 1;
	public static final int SUCCESS_LOGIN = 2;
	public static final int SUCCESS_MODIFY = 3;
	public static final int SUCCESS_PHOTO_UPLOAD = 4;
	public static final int OBTAIN_LOCATION_ADDR = 5;
	public static final int ADDR_NOT_FOUND = 6;
	public static final int OBTAIN_CIRCLE_DATA = 7;
	public static final int OBTAIN_CITY_LIST = 8;
	public static final int OBTAIN_CATEGORY = 9;
	/**
	 * Numbering jumps from 9 to 53 here, and the order of declarations does not follow numeric
	 * order.
	 */
	public static final int IMG_LOGOUT = 53;
	public static final int FAIL_LOGIN = 54;
	public static final int REG_TID_FAIL = 55;
	public static final int REG_TID_FAIL_1 = 56;
	public static final int OBTAIN_CIRCLE_DATA_NEXT = 57;
	public static final int OBTAIN_FOLLOWS = 67;
	public static final int OBTAIN_STORE_FOLLOWS = 68;
	public static final int FOLLOW_SUCCESS = 69;
	public static final int CANCEL_FOLLOW_SUCCESS = 70;
	public static final int ON_REFRESH_MSG = 71;
	public static final int ON_LOADMORE_MSG = 72;
	public static final int STORE_DELETE_SUCCESS = 73;
	public static final int STORE_EDIT_SUCCESS = 80;
	public static final int OBTAIN_AUTH_CIRCLE = 81;
	/**
	 * Codes 82 to 89 continue the 80 and 81 entries above, one step at a time.
	 */
	public static final int ACT_REFRESH_COMPLETED = 82; // 商家活动刷新完成
	public static final int ACT_REFRESH_FAIL = 83; // 商家活动刷新失败
	public static final int CHNAGE_BACKGROUND_SUCCESS = 84; // 更换背景图成功
	public static final int AUTH_SUCCESS = 85;
	public static final int PULL_MSG_FAIL = 86; // 拉取通知失败
	public static final int UPLOAD_IMAGE = 87;
	public static final int UPLOAD_CACHE_DATA = 88; // 上传本地图片缓存
	public static final int STORE_INFO_MODIFY_SUCCESS = 89;
	/**
	 * This is a hexadecimal literal whose value lies far above every other code in this class.
	 */
	public static final int TEMP_SUCCESS_MODIFTY = 0x33333333; //临时有地点更新数据成功
	public static final int PUBLISH_STORE_START = 0x4044;
	// 首页猜你喜欢数据
	public static final int OBTAIN_FIRST_LINKS = 0x700001;
	
	/**
	 * These are distinct from FAVOR_SUCCESS and CANCEL_FAVOR_SUCCESS further down, which are 0x21
	 * (33) and 0x22 (34).
	 */
	public static final int FAVOR = 96; // 收藏
	public static final int UNFAVOUR = 97; // 取消收藏

	/** 推送登录成功 */
	public static final int ON_PUSH_LOGIN = 64;
	/** 接收推送启动 */
	public static final int ON_POLLING = 65;

	/**
	 * 66 completes the run from 64 to 66 above and sits directly below OBTAIN_FOLLOWS at 67.
	 */
	public static final int ON_POLLED_MSG = 66;

	/* 首页新数据消息 **/
	public static final int OBTAIN_ADV = 0x10;
	/* 商家活动一页数据获取成功 **/
	public static final int OBTAIN_STOREDETAIL = 0x11;
	/* 发布评论成功 **/
	public static final int COMMENT_SUCCESS = 0x13;
	/* 商家评论数据获取成功 **/
	public static final int OBTAIN_STOREDETAIL_COMMENT = 0x12;
	/* 收藏获取成功 **/
	public static final int OBTAIN_FAVOUR = 0x14;
	/* 最新动态成功 **/
	public static final int OBTAIN_DYNAMIC = 0x15;
	/* 下一页最新动态成功 **/
	public static final int OBTAIN_DYNAMIC_NEXT = 0x16;
	/* 删除发布中缓存头 **/
	public static final int DELETE_PUBLISHCACHEVIEW = 25;
	/* 首页数据获取成功 **/
	public static final int OBTAIN_STORE_INFO = 0x19;
	/* 商家信息下一页数据获取成功 **/
	public static final int OBTAIN_STORE_INFO_NEXT = 0x25;
	/* 商家信息刷新 **/
	public static final int REFRESH_STORE_INFO = 0x24;
	/* 发布失败 **/
	public static final int PUBLISH_FAIL = 0x23;
	/* 查看详情成功 **/
	public static final int GOTO_DETAILVIEW = 0x20;
	/* 收藏成功 **/
	public static final int FAVOR_SUCCESS = 0x21;
	/* 取消收藏成功 **/
	public static final int CANCEL_FAVOR_SUCCESS = 0x22;
	/* 我的评论下一页 **/
	public static final int OBTAIN_MY_COMMENT_NEXT = 0x29;
	/* 我的评论刷新 **/
	public static final int REFRESH_MY_COMMENT = 0x28;
	/* 发出授权 **/
	public static final int SEND_AUTH_OK = 0x30;
	/* 发出授权失败 **/
	public static final int SEND_AUTH_FAIL = 0x31;

	/* 获取用户类型成功 **/
	public static final int OBTAIN_USER_TYPE = 0x32;

	/* 获取版本升级成功 **/
	public static final int OBTAIN_UPDATE_SUCCESS = 0x33;

	/* mqtt 注册TID 成功 **/
	public static final int REG_TID_SUCCESS = 52;
	/* 我的评论获取成功 **/
	public static final int OBTAIN_MY_COMMENT = 0x27;

	/**
	 * 0x17 is 23, which falls between OBTAIN_DYNAMIC_NEXT (0x16, 22) and PUBLISH_STORE_SUCCESS
	 * (0x18, 24).
	 */
	public static final int ACCUSATION_SUCCESS = 0x17;
	/** 反馈成功 */
	public static final int FEED_BACK_SUCCESS = 0x26;

	/**
	 * 0x18 is 24, not 18, so hexadecimal codes here must be read in base 16 when compared with
	 * decimal ones.
	 */
	public static final int PUBLISH_STORE_SUCCESS = 0x18;

}
