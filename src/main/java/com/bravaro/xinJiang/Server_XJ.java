/*
 * Drives a client's two-stage connection. It first registers with a login server and asks it to
 * log the user in; on a successful answer it closes that link and reconnects to the game server
 * address returned, registering there with user, game and token. After the game server confirms,
 * OnUserMsg decodes each reply and forwards saves, items, scores and balance to Main_XJ's handler
 * and dialogs, while the send methods issue purchases, saves and queries. m_nStatus picks which
 * registration OnConnected sends, m_nFlag tells OnConnectClosed to reconnect, and linkState
 * records whether the game link is up.
 */
package com.bravaro.xinJiang;

import basenet.base_ftnetdata;
import basenet.base_link;
import basenet.base_netdefine;

public class Server_XJ extends base_link {

	private Main_XJ main_xj;
	private String userId, gameId;
	private String xj_link_pw;
	private String token;

	/**
	 * Starts as UNLINK; becomes LINKED when the game server confirms the link, and returns to
	 * UNLINK on a connection error or timeout, apart from changes made through setLinkState.
	 */
	private int linkState = UNLINK;
	public static final int LINKED = 1;
	public static final int LINKING = 2;
	public static final int UNLINK = 3;

	public Server_XJ(String sAddr, int nPort, Main_XJ main_XJ, String userId, String gameId, String xj_link_pw, String token) {
		super(sAddr, nPort);
		main_xj = main_XJ;
		this.userId = userId;
		this.gameId = gameId;
		this.xj_link_pw = xj_link_pw;
		this.token = token;
	}

	protected void CreateNetObj(int nNetID, base_ftnetdata pAgv) {

	}

	protected void OnConnected() {

		// m_nStatus is 0 until AnsLoginOK sets it to 1, so the first connection registers with the
		// login server and the reconnect registers with the game server, passing user, game id and
		// token joined by commas, e.g. "u1,7,abc".
		switch (m_nStatus) {
		case 0: {
			// 初始化登录服务器
			CreateServerPlayer(462396213, 450649561, "loginid", "loginpass", xj_link_pw,
					"");
			break;
		}
		case 1: // 初始化游戏服务器
			CreateServerPlayer(1324955614, 1037556956, m_sGameSvrID, m_sGameSvrPass, xj_link_pw,
					userId + "," + gameId + "," + token);
			break;
		default:
			break;
		}
	}

	protected void OnConnectError() {
		System.out.println("网络连接中断！请重新登录！");
		linkState = UNLINK;
	}

	protected void OnConnectOutTime() {
		System.out.println("网络连接超时！请稍后重试！");
		linkState = UNLINK;
	}

	/**
	 * Packs the six values in this order into one system-type message, so the order of the Add
	 * calls is part of the message layout; the same log text is printed for login and game
	 * registration.
	 */
	protected void CreateServerPlayer(int nGroupID, int nObjID, String sName, String sPass, String sAddr, String sMsg) {
		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddInt(nGroupID);
		pAgv.AddInt(nObjID);
		pAgv.AddString(sName);
		pAgv.AddString(sPass);
		pAgv.AddString(sAddr);
		pAgv.AddString(sMsg);
		Send(base_netdefine.MSG_SYSTYPE, 0, 2056591447, pAgv);
		System.out.println("初始化登录服务器");
	}

	protected void CreateClientPlayer(int nNetID, int nClassID) {
		// Every send method that goes through m_pSender needs this object, so none of them may be
		// called before this callback has run.
		m_pSender = new Sender(nNetID, this);
		switch (nClassID) {
		case 450649561: // 登录服务器
			// gameId must be a decimal integer string, or parseInt throws NumberFormatException
			// here.
			AskLogin(Integer.parseInt(gameId), userId, token, 0);
			break;
		default:

			break;
		}
	}

	private Sender m_pSender;

	public void AskLogin(int nGameID, String sUserID, String sToken, int nBindGameID) {
		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddInt(nGameID);
		pAgv.AddString(sUserID);
		pAgv.AddString(sToken);
		pAgv.AddInt(nBindGameID);
		m_pSender.Send(-1042135354, pAgv);
	}

	private String m_sGameIP;
	private int m_nGamePort;
	private int m_nFlag;

	protected void OnConnectClosed() {
		// m_nFlag is 1 only after AnsLoginOK closed the login link, so an ordinary close does
		// nothing; clearing the flag first makes the reconnect happen once, and an empty IP, a
		// zero port or a failed ChangeAddr leaves the client disconnected.
		switch (m_nFlag) {
		case 1:
			m_nFlag = 0;
			if ("".equals(m_sGameIP) || m_nGamePort == 0)
				return;
			if (!ChangeAddr(m_sGameIP, m_nGamePort))
				return;
			Link();
			break;
		}
	}

	private String m_sGameSvrPass;
	private String m_sGameSvrID;
	private int m_nStatus; // 0.初始化登录服务器(初始化)
							// 1.初始化游戏本机(AnsLoginOK之后，要对新的服务器地址初始化)

	public void AnsLoginOK(int nErr, String sIP, int nPort, String sLinkID, String sLinkPass) {
		// The flag and Close() come before the error check, so the login link is closed whatever
		// nErr is; the stored address and credentials are read later by OnConnectClosed and
		// OnConnected.
		m_nFlag = 1;
		Close();
		if (nErr != Define.ERR_SUCCESS) {
			System.out.println("验证失败：" + nErr);
			return;
		}
		System.out.println("验证成功，转向游戏服务:");
		m_sGameIP = sIP;
		m_nGamePort = nPort;
		m_sGameSvrID = sLinkID;
		m_sGameSvrPass = sLinkPass;
		// Switches OnConnected to game-server registration for the coming reconnect.
		m_nStatus = 1;

	}

	protected void OnUserMsg(int nFuncID, base_ftnetdata pAgv) {
		String sParam;

		switch (nFuncID) {

		case Define.RE_RetCfg:
			break;
		case -1811217605: {
			System.out.println("---------返回游戏存档数据---------");
			sParam = pAgv.GetString(0);
			System.out.println(sParam);
			main_xj.handler_XJ.handleParam(null, pAgv.GetString(0));
		}
			break;
		case Define.RE_RetParamEx: {
			System.out.println("---------返回游戏存档数据---------");
			System.out.println(pAgv.GetString(0) + ":" + pAgv.GetString(1));
			main_xj.handler_XJ.handleParam(pAgv.GetString(0), pAgv.GetString(1));
		}
			break;
		case Define.RE_RetSvrTime: {
			sParam = pAgv.GetString(0);
			System.out.println("时间：" + sParam);
		}
			break;
		case Define.RE_RetItem: {
			int[][] szItem = pAgv.GetIntVar2(0);
			main_xj.handler_XJ.handleItem(szItem);
			System.out.println("---------返回用户道具---------");
			for (int i = 0; i < szItem.length; i++) {
				for (int j = 0; j < szItem[i].length; j++) {
					System.out.print(szItem[i][j] + ",");
				}
				System.out.println();
			}
		}
			break;
		case Define.RE_RetScore: {
			// The reply length decides its meaning: two values carry the total score in slot 0,
			// three carry a level score and its level, and any other length is ignored.
			if (pAgv.LengthOfAgv() == 2) {
				// 总分数
				System.out.println("排行榜得分：" + pAgv.GetInt(0));
				Main_XJ.scoreTotail = pAgv.GetInt(0);
				main_xj.handler_XJ.handleScore(0, pAgv.GetInt(0));
				break;
			} else if (pAgv.LengthOfAgv() != 3) {
				break;
			}
			int score = pAgv.GetInt(0);
			int mission = pAgv.GetInt(1);
			// savingScore marks a reply to a fetch made before saving: the new level score is sent
			// only for the current mission and only if it beats the stored one, and the total
			// rises by the difference, e.g. stored 50, new 80, total 300 sends 80 for the level
			// and 330 as total. Clearing the flag limits this to once per fetch.
			if (main_xj.savingScore) {
				main_xj.savingScore = false;
				// 返回数据之后，看看是否需要保存分数
				if (mission == Main_XJ.mission && Main_XJ.score_mission > score) {
					// 保存当前关卡分数，只执行一次
					UpdateScore(Main_XJ.score_mission, mission);
					// 保存总分数 服务器返回的分数加上这次得到的评分再减去当前关卡原先的得分
					// 若当前关卡重玩时分数比原先高,则会将原先的加上去
					UpdateScore(Main_XJ.scoreTotail += Main_XJ.score_mission - score);
				}
			} else {
				// 返回关卡分数
				main_xj.handler_XJ.handleScore(mission, score);
			}
			System.out.println("排行榜得分：" + score + "---等级或关卡：" + mission);
		}
			break;
		case Define.RE_GameServerLinkOK: {
			// On success the link counts as up, the handler is told, and the balance and total
			// score are requested at once.
			if (pAgv.GetInt(0) == Define.ERR_SUCCESS) {
				System.out.println("昵称：" + pAgv.GetString(1));
				linkState = LINKED;
				main_xj.handler_XJ.handleLinked();
				GetMoney();
				GetScore();
			} else {
				SysOutErr(pAgv.GetInt(0));
			}
		}
			break;
		case Define.RE_AnsLogin: {
			if (pAgv.GetInt(0) == Define.ERR_SUCCESS) {
				// Reply slots are read as error code, game IP, port, link id and link password, in
				// that order.
				AnsLoginOK(pAgv.GetInt(0), pAgv.GetString(1), pAgv.GetInt(2), pAgv.GetString(3), pAgv.GetString(4));
			} else {
				SysOutErr(pAgv.GetInt(0));
			}
		}
			break;
		case Define.RE_GameSvrErr: {
			SysOutErr(pAgv.GetInt(0));
		}
			break;
		case Define.RE_Recharge: {
			// After a successful recharge the new balance is compared with goodsPrice: if it is
			// still short the recharge dialog reopens, otherwise the purchase is charged straight
			// away with shop_reason.
			if (pAgv.GetInt(0) == Define.ERR_SUCCESS) {
				System.out.println("剩余tvd：" + pAgv.GetInt(1));
				Main_XJ.userTVDou = pAgv.GetInt(1);
				// 扣费
				if (Main_XJ.userTVDou < Main_XJ.goodsPrice) {
					// 金币不够，再次进入充值页面
					main_xj.dlg_base_XJ.changeTypeTo(Dlg_base_XJ.TYPE_RECHARGE);
				} else {
					// 扣除金币
					UseMoney(Main_XJ.goodsPrice, Main_XJ.shop_reason, 8777);
				}
			} else {
				SysOutErr(pAgv.GetInt(0));
			}
		}
			break;
		case Define.RE_AnsUseMoney: {
			// Success runs the shop handler, stores the remaining balance and returns to the game.
			if (pAgv.GetInt(0) == Define.ERR_SUCCESS) {
				// 购买成功
				main_xj.handler_XJ.handleShop();
				System.out.println("剩余tvd：" + pAgv.GetInt(1));
				Main_XJ.userTVDou = pAgv.GetInt(1);
				main_xj.returnToGame();
			} else {
				SysOutErr(pAgv.GetInt(0));
			}
		}
			break;
		case Define.RE_RetMoney: {
			System.out.println("剩余tvd：" + pAgv.GetInt(0));
			Main_XJ.userTVDou = pAgv.GetInt(0);
		}
			break;
		// Answers the server's link check with an empty message so the connection stays alive.
		case Define.RE_LinkChk:
			// 心跳应答
			m_pSender.Send(Define.SEND_LinkChk, null);
			break;
		default:
			System.out.println("未知网络返回：" + nFuncID);
		}
	}

	private void SysOutErr(int nErr) {
		// Codes are grouped: link and login failures, recharge system errors and the spending
		// limit set errInfo, switch the dialog to the result page and show the window if hidden; a
		// wrong recharge password is only logged, and an unlisted code does nothing.
		switch (nErr) {
		case Define.ERR_PLAYERNUM_OVERMAX:
		case Define.ERR_ADDLOGINLIST_FALD:
		case Define.ERR_NOOBJ_FIND:
		case Define.ERR_LINKGAMESVRCHKFAIL:
		case Define.ERR_LINKGAMENOLOGIN:
		case Define.ERR_USERLOGINCHKERRTOKEN:
		case Define.ERR_USERLOGINCHKNOUSERDATA:
			System.out.println("连接中断,您的成绩无法保存，并无法使用道具！请重新登录！" + nErr);
			Dlg_base_XJ.errInfo = "连接中断,您的成绩无法保存，并无法使用道具！请重新登录！ ";
			main_xj.dlg_base_XJ.changeTypeTo(Dlg_base_XJ.TYPE_RESULTINFO);
			if (!Main_XJ.visible)
				main_xj.showOut();
			break;
		case Define.ERR_RECHARGE_ERRORCHARGEPASS:
			System.out.println("充值密码错误!" + nErr);
			break;
		case Define.ERR_RECHARGE_SYSERR:
		case Define.ERR_RECHARGE_SYSBUSY:
		case Define.ERR_RECHARGE_SYSERR1:
		case Define.ERR_RECHARGE_SYSERR2:
			System.out.println("由于网络繁忙充值失败，请稍后尝试！\n客服热线400-000-0000 错误代码 " + nErr);
			Dlg_base_XJ.errInfo = "由于网络繁忙充值失败，请稍后尝试！客服热线400-000-0000 ，错误代码： " + nErr;
			main_xj.dlg_base_XJ.changeTypeTo(Dlg_base_XJ.TYPE_RESULTINFO);
			if (!Main_XJ.visible)
				main_xj.showOut();
			break;
		case Define.ERR_RECHARGE_USEROVERCHARGE:
			Dlg_base_XJ.errInfo = "您的宽带当月消费已达上限，如需继续充值，请拨打声讯电话:10000000进行充值。";
			System.out.println("您的宽带当月消费已达上限，如需继续充值，请拨打声讯电话:10000000进行充值。" + nErr);
			main_xj.dlg_base_XJ.changeTypeTo(Dlg_base_XJ.TYPE_RESULTINFO);
			if (!Main_XJ.visible)
				main_xj.showOut();
			break;
		}
	}

	// 使用金币
	public void UseMoney(int nmoney, String sReason, int nflag) {
		// The balance is not checked here; the RE_Recharge branch checks it before calling, and
		// the server's answer comes back as RE_AnsUseMoney.
		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddInt(nmoney);
		pAgv.AddString(sReason);
		pAgv.AddInt(nflag);
		m_pSender.Send(Define.SEND_UseMoney, pAgv);
		System.out.println("发送>>>使用金币：" + nmoney + "原因：" + sReason);
	}

	// 充值
	public void Recharge(int m, String psw, int flag) {
		// The result arrives as RE_Recharge, which then charges the pending purchase if the new
		// balance covers it.
		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddInt(m);
		pAgv.AddString(psw);
		pAgv.AddInt(flag);
		m_pSender.Send(Define.SEND_Recharge, pAgv);
		System.out.println("发送>>>充值：" + m + "人民币。");
	}

	public void GameLog(int type, String log, int data) {
		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddInt(type);
		pAgv.AddString(log);
		pAgv.AddInt(data);
		m_pSender.Send(Define.SEND_GameLog, pAgv);
		System.out.println("发送>>>GameLog：" + type + ",原因：" + log + ",数量：" + data);
	}

	public void GetSvrTime() {
		m_pSender.Send(Define.SEND_GetSvrTime, null);
		System.out.println("发送>>>取服务器时间");
	}

	public void GetCfg() {
		m_pSender.Send(Define.SEND_GetCfg, null);
		System.out.println("发送>>>取网络游戏配置");
	}

	public void GetMoney() {
		m_pSender.Send(Define.SEND_GetMoney, null);
		System.out.println("发送>>>取金币");
	}

	public void GetItem() {
		m_pSender.Send(Define.SEND_GetItem, null);
		System.out.println("发送>>>取道具");
	}

	public void GetScore() {
		m_pSender.Send(Define.SEND_GetScore, null);
		System.out.println("发送>>>取分数");
	}

	/**
	 * Uses the same request id as GetScore() with an index appended; per-level answers are handled
	 * by the three-value RE_RetScore branch.
	 */
	public void GetScore(int nIndex) {
		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddInt(nIndex);
		m_pSender.Send(Define.SEND_GetScore, pAgv);
		System.out.println("发送>>>取分数" + nIndex);
	}

	public void GetParamEx(String paramName) {
		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddString(paramName);
		m_pSender.Send(Define.SEND_GetParamEx, pAgv);
		System.out.println("发送>>>取游戏保存数据-扩展" + paramName);
	}

	public void getParam() {
		// Its reply is handled by the single-string case in OnUserMsg, which passes a null name to
		// handleParam.
		m_pSender.Send(-1050536021, null);
		System.out.println("发送>>>取游戏保存数据-默认");
	}

	public void SaveItem(int[][] item) {
		base_ftnetdata pAgv = new base_ftnetdata();
		// The whole two-dimensional array goes in one argument, matching the GetIntVar2 read in
		// the RE_RetItem branch.
		pAgv.AddIntVar(item);
		m_pSender.Send(Define.SEND_SaveItem, pAgv);
		System.out.println("===发送>>>保存道具===");
		for (int i = 0; i < item.length; i++) {
			for (int j = 0; j < item[i].length; j++) {
				System.out.print(item[i][j] + ",");
			}
			System.out.println();
		}
		System.out.println("");
	}

	public void SaveParamEX(String paramName, String sParam) {
		// Sends under the same request id as saveParam, with the parameter name placed before the
		// value.
		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddString(paramName);
		pAgv.AddString(sParam);
		m_pSender.Send(Define.SEND_SaveParam, pAgv);
		System.out.println("发送>>>保存：" + paramName +":"+ sParam);
	}

	public void saveParam(String sParam) {
		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddString(sParam);
		m_pSender.Send(Define.SEND_SaveParam, pAgv);
		System.out.println("发送>>>存档：" + sParam);
	}

	// 保存分数
	public void UpdateScore(int nScore) {
		// Sends only a value, which the RE_RetScore branch uses for the running total; the
		// two-argument form adds a level index.
		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddInt(nScore);
		m_pSender.Send(Define.SEND_UpdateScore, pAgv);
		System.out.println("发送>>>保存分数：" + nScore);
	}

	// 保存分数
	public void UpdateScore(int nScore, int nIndex) {
		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddInt(nScore);
		pAgv.AddInt(nIndex);
		m_pSender.Send(Define.SEND_UpdateScore, pAgv);
		System.out.println("发送>>>保存分数：" + nScore + "nIndex：" + nIndex);
	}

	public int getLinkState() {
		// Returns one of LINKED, LINKING or UNLINK as set in this class or through setLinkState.
		return linkState;
	}

	public void setLinkState(int linkState) {
		this.linkState = linkState;
	}
}
