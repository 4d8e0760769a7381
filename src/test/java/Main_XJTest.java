/*
 * Runs Main_XJ inside headless MicroEmulator through TestMIDlet, against one PlatformServer shared
 * by the whole class. It checks login, link checks, buying, recharging, offline behaviour and
 * saving of scores, items and named data. Each test launches a fresh MIDlet under its own user
 * name, so balances and data kept per user on the server do not mix between tests. Tests drive the
 * game with key presses, read dialog state by reflection, and synchronise on handler callbacks or
 * server log lines. Server answers come in request order, which tests use to know an earlier save
 * has been applied.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import com.bravaro.xinJiang.Define;
import com.bravaro.xinJiang.Dlg_base_XJ;
import com.bravaro.xinJiang.Main_XJ;
import com.bravaro.xinJiang.Server_XJ;

// 各项功能：游戏经由Main_XJ使用，对面是平台服务器的替身
public class Main_XJTest {
	static PlatformServer platform;

	@BeforeClass
	public static void startPlatform() throws Exception {
		// Port 0 picks a free port; a 300 ms link-check interval lets an answer arrive soon after
		// login.
		platform = new PlatformServer(0, 300);
	}

	@AfterClass
	public static void stopPlatform() throws Exception {
		platform.close();
	}

	// 启动并等到登录完成、余额和总分已取回
	static TestMIDlet linked(String user) throws Exception {
		// PlatformServer refuses only an empty token, and game 8 matches the gameid in the JAD.
		TestMIDlet m = TestMIDlet.launch(platform.getPort(), user, "tk", "8");
		// Waiting for the startup score answer means the startup requests are done before the test
		// sends its own.
		m.await("linked");
		m.await("score 0 0");
		return m;
	}

	static void waitLog(String line) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about 10 seconds, because the server writes its log on
		// its client threads.
		for (int i = 0; i < 100 && !platform.log.contains(line); i++) {
			Thread.sleep(100);
		}
		assertTrue(line, platform.log.contains(line));
	}

	// 游戏买一个300tv豆的血瓶
	static void buy(TestMIDlet m, String reason) {
		m.main.buy(Image.createImage(40, 40), 300, "加血道具", "血瓶", reason);
	}

	// 对话框按show的坐标画出来，图片缺了就会出错
	static void paint(TestMIDlet m) {
		m.main.dlg_base_XJ.show(Image.createImage(Define.SCR_W, Define.SCR_H).getGraphics());
	}

	@Test
	public void linksAndAnswersLinkCheck() throws Exception {
		TestMIDlet m = linked("link");
		assertEquals(Server_XJ.LINKED, m.main.server.getLinkState());
		waitLog("连接验证应答 link");
	}

	@Test
	public void debugStartLinksToServerIpSetting() throws Exception {
		// The test expects debug mode to connect to the serverIp host on port 10221, hence the
		// second server there. It also expects login as tester, the user given to Main_XJ in
		// TestMIDlet.startApp, not the JAD userid.
		System.setProperty("serverIp", "127.0.0.1");
		PlatformServer test = new PlatformServer(10221, 60000);
		TestMIDlet.debug = true;
		try {
			TestMIDlet.launch(platform.getPort(), "ignored", "tk", "8").await("linked");
			assertTrue(test.log.contains("用户进入游戏服务器：tester"));
		} finally {
			// Reset in finally because debug is static and later launches would otherwise start in
			// debug mode.
			TestMIDlet.debug = false;
			test.close();
		}
	}

	@Test
	public void wrongGameIdShowsErrorAndEnds() throws Exception {
		// The JAD still says gameid 8 while Main_XJ gets 9; this mismatch must set startFail
		// before launch returns.
		TestMIDlet m = TestMIDlet.launch(platform.getPort(), "wrong", "tk", "9");
		assertTrue(Main_XJ.startFail);
		assertEquals(Dlg_base_XJ.TYPE_RESULTINFO, m.main.dlg_base_XJ.getType());
		assertTrue(Dlg_base_XJ.errInfo.startsWith("参数配置错误"));
		paint(m);
		// Confirming the error ends the MIDlet, after which the emulator's current MIDlet is its
		// launcher.
		m.key(Main_XJ.KEY_FIRE);
		// notifyDestroyed之后模拟器回到启动器
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void buysWithEnoughTvDou() throws Exception {
		// Set before login so startup fetches 500; buying 300 leaves 500 - 300 = 200.
		platform.setMoney("rich", 500);
		TestMIDlet m = linked("rich");
		buy(m, "buy1");
		assertEquals(Dlg_base_XJ.TYPE_BUGGOODS, m.main.dlg_base_XJ.getType());
		assertFalse(Main_XJ.needRecharge);
		paint(m);
		m.key(Main_XJ.KEY_FIRE);
		// await discards other callbacks, so shop must come before return, or the second wait
		// times out.
		m.await("shop");
		m.await("return");
		assertEquals(200, Main_XJ.userTVDou);
		waitLog("UseMoney 300 buy1");
	}

	@Test
	public void rechargesThroughCheckCode() throws Exception {
		TestMIDlet m = linked("poor");
		// User poor starts at 0 tv dou, so a 300 purchase needs a recharge.
		buy(m, "buy2");
		assertTrue(Main_XJ.needRecharge);
		paint(m);
		// 选10元
		m.key(Main_XJ.KEY_FIRE, Main_XJ.KEY_RIGHT, Main_XJ.KEY_FIRE);
		assertEquals(10, Main_XJ.rcg_money);
		assertEquals(Dlg_base_XJ.TYPE_CHECKCODE, m.main.dlg_base_XJ.getType());
		paint(m);
		// The wrong code 0000 must set erro and clear input_code; 9 followed by BACK must leave it
		// empty again.
		m.key(Main_XJ.KEY_0, Main_XJ.KEY_0, Main_XJ.KEY_0, Main_XJ.KEY_0, Main_XJ.KEY_FIRE);
		assertEquals(Boolean.TRUE, m.dialog("erro"));
		assertEquals("", m.dialog("input_code").toString());
		paint(m);
		m.key(Main_XJ.KEY_9, Main_XJ.KEY_BACK);
		assertEquals("", m.dialog("input_code").toString());
		typeCode(m);
		// The server answers the recharge as unpaid (101), so the result dialog must mention 101.
		assertEquals(Dlg_base_XJ.TYPE_RESULTINFO, waitType(m));
		assertTrue(Dlg_base_XJ.errInfo.indexOf("101") > 0);
		waitLog("Recharge 10 未付");
		m.key(Main_XJ.KEY_FIRE);
		m.await("return");

		// 付款成功：充5元后扣费
		platform.setRechargePaid(true);
		try {
			buy(m, "buy3");
			// With payment on, two FIRE presses take 5 yuan, credited as 5 * 100 = 500; the
			// balance goes 0 + 500 - 300 = 200.
			m.key(Main_XJ.KEY_FIRE, Main_XJ.KEY_FIRE);
			typeCode(m);
			m.await("shop");
			m.await("return");
			assertEquals(200, Main_XJ.userTVDou);
		} finally {
			// Reset because the server is shared by every test in this class.
			platform.setRechargePaid(false);
		}
	}

	static void typeCode(TestMIDlet m) throws Exception {
		String code = m.dialog("checkCode").toString();
		for (int i = 0; i < code.length(); i++) {
			// Relies on KEY_0 to KEY_9 being consecutive codes.
			m.key(Main_XJ.KEY_0 + code.charAt(i) - '0');
		}
		m.key(Main_XJ.KEY_FIRE);
	}

	static int waitType(TestMIDlet m) throws InterruptedException {
		// Returns whatever type is shown after about 10 seconds, which may still be 0.
		for (int i = 0; i < 100 && m.main.dlg_base_XJ.getType() == 0; i++) {
			Thread.sleep(100);
		}
		return m.main.dlg_base_XJ.getType();
	}

	@Test
	public void cancelsBuyAndRecharge() throws Exception {
		TestMIDlet m = linked("cancel");
		buy(m, "buy4");
		m.key(Main_XJ.KEY_RIGHT, Main_XJ.KEY_FIRE);
		m.await("return");
		buy(m, "buy4");
		m.key(Main_XJ.KEY_FIRE, Main_XJ.KEY_DOWN, Main_XJ.KEY_FIRE);
		m.await("return");
		// Both key sequences must end in return; type 0 then shows no dialog is left open.
		assertEquals(0, m.main.dlg_base_XJ.getType());
	}

	@Test
	public void refusedTokenLeavesOffline() throws Exception {
		// An empty token makes the server answer login with ERR_USERLOGINCHKERRTOKEN.
		TestMIDlet m = TestMIDlet.launch(platform.getPort(), "notoken", "", "8");
		assertEquals(Dlg_base_XJ.TYPE_RESULTINFO, waitType(m));
		assertTrue(Dlg_base_XJ.errInfo.startsWith("连接中断"));
		buy(m, "buy5");
		assertTrue(Dlg_base_XJ.errInfo.startsWith("目前处于离线状态"));
		m.key(Main_XJ.KEY_FIRE);
		m.await("return");
	}

	@Test
	public void savesBetterScoresAndTotal() throws Exception {
		TestMIDlet m = linked("score");
		// 关卡分数在取回之后才保存；道具的回答排在其后，收到它时已经存好
		m.main.saveScore(1, 10);
		m.main.getItem();
		m.await("item []");
		m.main.saveScore(2, 20);
		m.main.getItem();
		m.await("item []");
		// PlatformServer stores any score it is sent. Keeping 10 over 5, and sending the total 10
		// + 20 = 30, must therefore happen in Main_XJ.
		m.main.saveScore(1, 5);
		m.main.getScore(1);
		m.await("score 1 10");
		m.main.getScore(0);
		m.await("score 0 30");
		// Mission 0 reads back the total, 40 after saving 25 and then 40.
		m.main.saveScore(0, 25);
		m.main.saveScore(0, 40);
		m.main.getScore(0);
		m.await("score 0 40");
	}

	@Test
	public void savesAndGetsItems() throws Exception {
		TestMIDlet m = linked("item");
		m.main.saveItem(new int[][] { { 1, 2 }, { 3, 4, 5 } });
		m.main.getItem();
		m.await("item [[1, 2], [3, 4, 5]]");
	}

	@Test
	public void savesNamedAndDefaultData() throws Exception {
		TestMIDlet m = linked("param");
		m.main.saveParam("level", "第5关");
		// An empty name saves the unnamed value; getParam(null) reads it back and reports a null
		// name to handleParam.
		m.main.saveParam("", "默认存档");
		m.main.getParam("level");
		m.await("param level=第5关");
		m.main.getParam(null);
		m.await("param null=默认存档");
	}

	@Test
	public void serverTimeLogAndCfg() throws Exception {
		TestMIDlet m = linked("misc");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Captures standard output as UTF-8 with autoflush so the printed answers can be searched;
		// the server's own log lines land in the same buffer.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			m.main.server.GetSvrTime();
			m.main.server.GetCfg();
			m.main.server.GameLog(Define.USERLOG_BUYITEM, "买血瓶", 1);
			m.main.getItem(); // 按顺序回答，道具返回时前面的都已处理
			m.await("item []");
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString("UTF-8").contains("时间："));
		// The empty config answer must not be reported as an unknown reply.
		assertFalse(out.toString("UTF-8").contains("未知网络返回"));
		waitLog("GameLog 10000 买血瓶 1");
	}
}
