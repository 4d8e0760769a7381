// 替身：新疆IPTV平台的登录服务器和游戏服务器（真服务器在此无法取得）。
// 只供测试和示例使用：一个端口同时担任两种角色，只监听127.0.0.1，数据只存在内存中。
// 计费：每个用户的tv豆从0开始，充值一律回答未付款(101)；只有测试自己调用setMoney/setRechargePaid才能改变。
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import basenet.base_ftnetdata;
import basenet.base_math;
import basenet.base_netdefine;

import com.bravaro.xinJiang.Define;

public class PlatformServer implements Runnable {

	private static final int LOGIN_SERVER = 450649561;
	private static final int GAME_SERVER = 1037556956;

	private final ServerSocket server;
	private final int linkChkMs;
	private final Hashtable users = new Hashtable();
	private final Vector clients = new Vector();
	private boolean rechargePaid;
	private int nextNetID = 100;
	// 收到并打印过的记录
	public final Vector log = new Vector();

	// 用户在内存中的数据
	private static class User {
		String name;
		int money;
		int total;
		Hashtable missions = new Hashtable();
		int[][] items = new int[0][];
		Hashtable params = new Hashtable();
		String param = "";
	}

	// 一个客户端连接
	private class Client implements Runnable {
		Socket socket;
		OutputStream os;
		int netID;
		User user;

		public void run() {
			try {
				DataInputStream is = new DataInputStream(socket.getInputStream());
				for (;;) {
					byte[] head = new byte[4];
					is.readFully(head);
					int len = base_math.vtolh(head, 0) >> 4;
					byte[] buf = new byte[len + 4];
					System.arraycopy(head, 0, buf, 0, 4);
					is.readFully(buf, 4, len);
					int type = buf[0] & 0xF;
					int func = base_math.vtolh(buf, 8);
					base_ftnetdata pAgv = len > 8 ? new base_ftnetdata(buf, len, 0) : null;
					if (type == base_netdefine.MSG_SYSTYPE) {
						onSystemMsg(this, func, pAgv);
					} else {
						onUserMsg(this, func, pAgv);
					}
				}
			} catch (IOException e) {
				clients.removeElement(this);
			}
		}

		synchronized void send(int type, int func, base_ftnetdata pAgv) throws IOException {
			int len = 8 + (pAgv == null ? 0 : pAgv.LengthOfBuffer());
			byte[] temp = new byte[len + 4];
			System.arraycopy(base_math.tolh(len << 4 | type), 0, temp, 0, 4);
			System.arraycopy(base_math.tolh(netID), 0, temp, 4, 4);
			System.arraycopy(base_math.tolh(func), 0, temp, 8, 4);
			if (pAgv != null) {
				System.arraycopy(pAgv.m_pBuff, 0, temp, 12, pAgv.LengthOfBuffer());
			}
			os.write(temp);
			os.flush();
		}
	}

	// port为0时取一个空闲端口；linkChkMs为连接验证的间隔
	public PlatformServer(int port, int linkChkMs) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.linkChkMs = linkChkMs;
		Thread t = new Thread(this);
		t.setDaemon(true);
		t.start();
		Thread chk = new Thread(new Runnable() {
			public void run() {
				linkCheck();
			}
		});
		chk.setDaemon(true);
		chk.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	// 测试专用：设定用户的tv豆
	public void setMoney(String userId, int tvDou) {
		getUser(userId).money = tvDou;
	}

	// 测试专用：让充值成功
	public void setRechargePaid(boolean paid) {
		rechargePaid = paid;
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		try {
			for (;;) {
				Client c = new Client();
				c.socket = server.accept();
				c.os = c.socket.getOutputStream();
				Thread t = new Thread(c);
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			print("服务器关闭");
		}
	}

	private void linkCheck() {
		for (;;) {
			try {
				Thread.sleep(linkChkMs);
				for (int i = 0; i < clients.size(); i++) {
					((Client) clients.elementAt(i)).send(base_netdefine.MSG_USERTYPE, Define.RE_LinkChk, null);
				}
			} catch (Exception e) {
				print("连接验证失败：" + e);
			}
		}
	}

	private synchronized User getUser(String userId) {
		User u = (User) users.get(userId);
		if (u == null) {
			u = new User();
			u.name = userId;
			users.put(userId, u);
		}
		return u;
	}

	private void print(String s) {
		log.addElement(s);
		System.out.println("[平台替身] " + s);
	}

	private void onSystemMsg(Client c, int func, base_ftnetdata pAgv) throws IOException {
		if (func != 2056591447) {
			print("未知系统消息：" + func);
			return;
		}
		int objID = pAgv.GetInt(1);
		synchronized (this) {
			c.netID = nextNetID++;
		}
		base_ftnetdata ans = new base_ftnetdata();
		ans.AddInt(pAgv.GetInt(0));
		ans.AddInt(objID);
		c.send(base_netdefine.MSG_SYSTYPE, 1603122901, ans);
		if (objID == GAME_SERVER) {
			// msg为"userId,gameId,token"
			String sMsg = pAgv.GetString(5);
			String sUserID = sMsg.substring(0, sMsg.indexOf(','));
			c.user = getUser(sUserID);
			clients.addElement(c);
			print("用户进入游戏服务器：" + sUserID);
			ans = new base_ftnetdata();
			ans.AddInt(Define.ERR_SUCCESS);
			ans.AddString("玩家" + sUserID);
			c.send(base_netdefine.MSG_USERTYPE, Define.RE_GameServerLinkOK, ans);
		} else if (objID != LOGIN_SERVER) {
			print("未知服务器对象：" + objID);
		}
	}

	private void onUserMsg(Client c, int func, base_ftnetdata pAgv) throws IOException {
		User u = c.user;
		base_ftnetdata ans = new base_ftnetdata();
		int nArgs = pAgv == null ? 0 : pAgv.LengthOfAgv() - 1;
		switch (func) {
		case -1042135354: // AskLogin
			if ("".equals(pAgv.GetString(2))) {
				ans.AddInt(Define.ERR_USERLOGINCHKERRTOKEN);
			} else {
				ans.AddInt(Define.ERR_SUCCESS);
				ans.AddString("127.0.0.1");
				ans.AddInt(getPort());
				ans.AddString("link" + pAgv.GetString(1));
				ans.AddString("pass");
			}
			c.send(base_netdefine.MSG_USERTYPE, Define.RE_AnsLogin, ans);
			break;
		case Define.SEND_GetMoney:
			ans.AddInt(u.money);
			c.send(base_netdefine.MSG_USERTYPE, Define.RE_RetMoney, ans);
			break;
		case Define.SEND_GetScore:
			if (nArgs == 0) {
				ans.AddInt(u.total);
			} else {
				Integer score = (Integer) u.missions.get(new Integer(pAgv.GetInt(0)));
				ans.AddInt(score == null ? 0 : score.intValue());
				ans.AddInt(pAgv.GetInt(0));
			}
			c.send(base_netdefine.MSG_USERTYPE, Define.RE_RetScore, ans);
			break;
		case Define.SEND_UpdateScore:
			if (nArgs == 1) {
				u.total = pAgv.GetInt(0);
			} else {
				u.missions.put(new Integer(pAgv.GetInt(1)), new Integer(pAgv.GetInt(0)));
			}
			break;
		case Define.SEND_GetItem:
			ans.AddIntVar(u.items);
			c.send(base_netdefine.MSG_USERTYPE, Define.RE_RetItem, ans);
			break;
		case Define.SEND_SaveItem:
			u.items = pAgv.GetIntVar2(0);
			break;
		case Define.SEND_GetParamEx: {
			String value = (String) u.params.get(pAgv.GetString(0));
			ans.AddString(pAgv.GetString(0));
			ans.AddString(value == null ? "" : value);
			c.send(base_netdefine.MSG_USERTYPE, Define.RE_RetParamEx, ans);
			break;
		}
		case Define.SEND_SaveParam:
			if (nArgs == 1) {
				u.param = pAgv.GetString(0);
			} else {
				u.params.put(pAgv.GetString(0), pAgv.GetString(1));
			}
			break;
		case -1050536021: // getParam
			ans.AddString(u.param);
			c.send(base_netdefine.MSG_USERTYPE, -1811217605, ans);
			break;
		case Define.SEND_UseMoney:
			synchronized (u) {
				if (u.money < pAgv.GetInt(0)) {
					ans.AddInt(Define.ERR_USERMONEYNOTENOUGH);
				} else {
					u.money -= pAgv.GetInt(0);
					ans.AddInt(Define.ERR_SUCCESS);
					ans.AddInt(u.money);
				}
			}
			print("UseMoney " + pAgv.GetInt(0) + " " + pAgv.GetString(1));
			c.send(base_netdefine.MSG_USERTYPE, Define.RE_AnsUseMoney, ans);
			break;
		case Define.SEND_Recharge:
			if (rechargePaid) {
				u.money += pAgv.GetInt(0) * 100;
				ans.AddInt(Define.ERR_SUCCESS);
				ans.AddInt(u.money);
			} else {
				ans.AddInt(Define.ERR_RECHARGE_SYSERR);
			}
			print("Recharge " + pAgv.GetInt(0) + (rechargePaid ? " 已付" : " 未付"));
			c.send(base_netdefine.MSG_USERTYPE, Define.RE_Recharge, ans);
			break;
		case Define.SEND_GetSvrTime:
			ans.AddString(new Date().toString());
			c.send(base_netdefine.MSG_USERTYPE, Define.RE_RetSvrTime, ans);
			break;
		case Define.SEND_GetCfg:
			c.send(base_netdefine.MSG_USERTYPE, Define.RE_RetCfg, ans);
			break;
		case Define.SEND_GameLog:
			print("GameLog " + pAgv.GetInt(0) + " " + pAgv.GetString(1) + " " + pAgv.GetInt(2));
			break;
		case Define.SEND_LinkChk:
			print("连接验证应答 " + c.user.name);
			break;
		default:
			print("未知用户消息：" + func);
		}
	}

	// 启动：java PlatformServer 端口 [连接验证间隔毫秒]
	public static void main(String[] args) throws Exception {
		PlatformServer s = new PlatformServer(Integer.parseInt(args[0]),
				args.length > 1 ? Integer.parseInt(args[1]) : 60000);
		s.print("监听 127.0.0.1:" + s.getPort());
		synchronized (s) {
			s.wait();
		}
	}
}
