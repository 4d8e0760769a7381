/*
 * Constants for the game client: design screen size, debug flag, version, link kinds, error codes,
 * user log codes, and integer function IDs for replies from the game server (RE_) and requests to
 * it (SEND_). The IDs follow no pattern and must equal the values the other end uses. RE_Recharge
 * and SEND_Recharge share one value, so a single switch statement cannot list both as case labels.
 */
package com.bravaro.xinJiang;

/**
 * Every field is a static final constant, so classes that read one get its value inlined when
 * compiled and must be recompiled after any change here.
 */
public class Define {

	// 设计屏幕的长宽
	public static final int SCR_W = 640;
	public static final int SCR_H = 530;
	// 系统Debug
	public static final boolean SYSTEM_DEBUG = true;
	// 系统版本信息
	public static final String VERSION = ("1.1.6-" + "20130523");
	// 与服务器通讯的类型
	public static final int LINK_LOGINSERVER = 0;
	/**
	 * Only two link kinds are defined, 0 and 1, and any other link type value matches neither
	 * constant.
	 */
	public static final int LINK_GAMESERVER = 1;
	// 错误返回信息
	public static final int ERR_SUCCESS = 0;
	public static final int ERR_PLAYERNUM_OVERMAX = 1;
	public static final int ERR_ADDLOGINLIST_FALD = 2;
	public static final int ERR_NOOBJ_FIND = 3;
	/**
	 * No constant uses 4, and later groups jump to 7 and to 101, so these codes are not a dense
	 * range that could serve as array indices.
	 */
	public static final int ERR_LINKGAMESVRCHKFAIL = 5;
	public static final int ERR_LINKGAMENOLOGIN = 6;
	// 余额不足
	public static final int ERR_USERMONEYNOTENOUGH = 7;
	// 用户验证错误，token验证错误
	public static final int ERR_USERLOGINCHKERRTOKEN = 8;
	// 用户验证错误，没有用户信息
	public static final int ERR_USERLOGINCHKNOUSERDATA = 9;
	// 充值系统，系统错误
	public static final int ERR_RECHARGE_SYSERR = 101;
	// 充值系统，用户超过充值单笔限额
	public static final int ERR_RECHARGE_USEROVERCHARGE = 105;
	// 充值系统，没有用户账号信息
	public static final int ERR_RECHARGE_NOUSERACCOUNTDATA = 110;
	// 充值系统，充值密码不正确
	public static final int ERR_RECHARGE_ERRORCHARGEPASS = 115;
	// 充值系统，系统忙碌中
	public static final int ERR_RECHARGE_SYSBUSY = 116;
	// 充值系统，系统错误，Cart回传的错误
	public static final int ERR_RECHARGE_SYSERR1 = 117;
	// 充值系统，系统错误，在添加服务器上获取不到用户信息
	public static final int ERR_RECHARGE_SYSERR2 = 118;

	// 用户购买道具
	public static final int USERLOG_BUYITEM = 10000;
	// 使用道具
	public static final int USERLOG_USEITEM = 10001;
	// 游戏服务器返回的信息
	// 游戏服务器连接验证返回
	public static final int RE_LinkChk = -182104582;
	// 游戏服务器连接成功后返回
	public static final int RE_GameServerLinkOK = 1703648259;
	// 游戏服务器错误型消息;
	public static final int RE_GameSvrErr = 46332108;
	// 获得用户某一项的金钱的返回
	public static final int RE_RetMoney = 1867285764;

	// 获得游戏内配置的返回
	public static final int RE_RetCfg = -1514485328;
	// 获得游戏服务器时间的返回
	public static final int RE_RetSvrTime = -889178650;
	// 获得用户积分信息
	public static final int RE_RetScore = -358429784;
	// 获得游戏中的相关参数
	public static final int RE_RetParamEx = 1084848482;
	// 消费或降低用户资金的返回
	public static final int RE_AnsUseMoney = -1143153939;
	// 登入游戏服务器验证
	public static final int RE_AnsLogin = 503556055;
	// 收到用户充值的处理
	public static final int RE_Recharge = 13632283;
	// 获得用户的道具信息
	public static final int RE_RetItem = 2084314821;

	// ------------------client->server------------------
	// 验证连接
	public static final int SEND_LinkChk = -1218795813;
	// 获得用户金钱
	public static final int SEND_GetMoney = -263776582;
	// 获得用户物品
	public static final int SEND_GetItem = 739521248;
	// 获得服务器时间
	public static final int SEND_GetSvrTime = -1950818288;

	// 获得相关积分
	public static final int SEND_GetScore = -1850454379;
	// 获得游戏内配置
	public static final int SEND_GetCfg = 724978062;

	// 保存用户道具
	public static final int SEND_SaveItem = -1311402484;
	// 更改用户金钱
	public static final int SEND_UseMoney = 1467982357;
	// 查询拓展数据
	public static final int SEND_GetParamEx = 214595067;
	// 保存用户的扩展数据
	public static final int SEND_SaveParam = -821659321;
	// 更新游戏积分
	public static final int SEND_UpdateScore = 225489659;
	/**
	 * 当服务器接受到用户充值的时候
	 */
	public static final int SEND_Recharge = 13632283;

	/**
	 * 增加log
	 */
	public static final int SEND_GameLog = 1561935751;
}
