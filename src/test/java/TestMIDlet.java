/*
 * Game MIDlet that MicroEmulator loads by class name. launch writes a JAD, runs the emulator
 * headless and returns the instance that startApp stored. startApp builds Main_XJ with this object
 * as both MIDlet and Handler_XJ. Each callback becomes a string in events for await; key feeds key
 * codes through the emulator's display, and dialog reads private dialog fields by reflection.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.bravaro.xinJiang.Handler_XJ;
import com.bravaro.xinJiang.Main_XJ;

// 测试用的游戏MIDlet：创建Main_XJ，把每个回调记下来
public class TestMIDlet extends MIDlet implements Handler_XJ {
	/**
	 * Static because the emulator creates the instance; launch sets it for startApp, while the JAD
	 * always says gameid 8.
	 */
	public static String gameId = "8";
	public static boolean debug;
	/**
	 * Volatile because startApp may set it on another thread than the one launch reads it on.
	 */
	public static volatile TestMIDlet current;
	public final LinkedBlockingQueue events = new LinkedBlockingQueue();
	public Main_XJ main;

	// 如同在一台新手机上启动游戏：写好JAD，由MicroEmulator启动本MIDlet
	public static TestMIDlet launch(int port, String user, String token, String game) throws Exception {
		gameId = game;
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
		w.write("MIDlet-Name: test\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\nuserid: " + user
				+ "\nip: 127.0.0.1\nport: " + port + "\ntoken: " + token + "\ngameid: 8\n");
		w.close();
		// With the system class loader, the MIDlet shares this test's classes and static fields.
		// launch relies on startApp having run when Headless.main returns; otherwise current is
		// null or the previous instance.
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "TestMIDlet" });
		return current;
	}

	// 按键如同模拟器的键盘：在事件线程上交给当前画面的keyPressed，等它处理完
	public void key(int... codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			MIDletBridge.getMIDletAccess(this).getDisplayAccess().keyPressed(codes[i]);
		}
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the key events already queued, so the countdown means they were
		// handled; after 5 seconds the wait ends without error.
		Display.getDisplay(this).callSerially(done::countDown);
		done.await(5, TimeUnit.SECONDS);
	}

	// 对话框的私有状态（验证码等）
	public Object dialog(String name) throws Exception {
		// getDeclaredField finds only fields declared on the dialog's own runtime class, not
		// inherited ones.
		Field f = main.dlg_base_XJ.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(main.dlg_base_XJ);
	}

	protected void startApp() {
		current = this;
		// Static flags survive between launches in one JVM, so they are cleared before each new
		// Main_XJ.
		Main_XJ.visible = false; // 每次都如同新手机
		Main_XJ.startFail = false;
		main = new Main_XJ(debug, this, this, "cp", gameId, "pw", "tester");
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void handleShop() {
		events.add("shop");
	}

	public void handleParam(String paramName, String param) {
		events.add("param " + paramName + "=" + param);
	}

	public void handleItem(int[][] item) {
		events.add("item " + java.util.Arrays.deepToString(item));
	}

	public void handleLinked() {
		events.add("linked");
	}

	public void handleReturn() {
		events.add("return");
	}

	public void handleScore(int mission, int score) {
		events.add("score " + mission + " " + score);
	}

	// 等到某个回调，其间的其他回调丢弃
	public void await(String event) throws InterruptedException {
		Object e;
		// Each poll allows 10 seconds, so only 10 seconds with no callback at all ends the wait;
		// other callbacks keep it going.
		while ((e = events.poll(10, TimeUnit.SECONDS)) != null) {
			if (e.equals(event)) {
				return;
			}
		}
		throw new AssertionError("没有等到：" + event);
	}
}
