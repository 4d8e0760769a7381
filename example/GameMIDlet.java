/*
 * A sample MIDlet that drives the Main_XJ SDK: startApp builds the canvas and one Main_XJ, passing
 * itself as the Handler_XJ whose methods print each reply. handleLinked issues parameter, item,
 * time and log requests, and handleScore uses scoreStep to chain a save round and a read round.
 * Pressing fire on the canvas draws an icon and calls buy, and handleReturn repaints so the
 * balance in Main_XJ.userTVDou is redrawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.bravaro.xinJiang.Define;
import com.bravaro.xinJiang.Handler_XJ;
import com.bravaro.xinJiang.Main_XJ;

// 示例：游戏一方如何使用新疆平台SDK。每个回调都打印出来，在游戏画面按确定键购买道具
public class GameMIDlet extends MIDlet implements Handler_XJ {
	/**
	 * Created only in startApp; the key handler and callbacks use it, so they depend on startApp
	 * having run.
	 */
	private Main_XJ xj;
	private Canvas screen;
	/**
	 * Counts handleScore calls: the first reply saves scores, the second reads them back, later
	 * replies are only printed.
	 */
	private int scoreStep;

	// 游戏画面
	private class GameScreen extends Canvas {
		GameScreen() {
			setFullScreenMode(true);
		}

		protected void paint(Graphics g) {
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			g.drawString("示例游戏：按确定键购买血瓶（300tv豆）", 20, 40, 0);
			g.drawString("现有tv豆：" + Main_XJ.userTVDou, 20, 80, 0);
		}

		protected void keyPressed(int keyCode) {
			if (getGameAction(keyCode) == FIRE) {
				// A 48x48 mutable image with a red filled circle serves as the item picture for a
				// 300-bean purchase.
				Image icon = Image.createImage(48, 48);
				Graphics g = icon.getGraphics();
				g.setColor(0xcc0000);
				g.fillArc(4, 4, 40, 40, 0, 360);
				xj.buy(icon, 300, "恢复全部生命值，闯关必备的道具。", "血瓶", "example-buy");
			}
		}
	}

	protected void startApp() {
		// startApp can be called again after a pause; the null check keeps a single screen and SDK
		// object.
		if (xj == null) {
			screen = new GameScreen();
			Display.getDisplay(this).setCurrent(screen);
			xj = new Main_XJ(false, this, this, "1001", "8", "example-md5", null);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	private void print(String s) {
		System.out.println("[示例] " + s);
	}

	public void handleLinked() {
		print("handleLinked()");
		xj.saveParam("level", "第3关");
		xj.saveParam(null, "默认存档");
		xj.getParam("level");
		xj.getParam(null);
		xj.saveItem(new int[][] { { 1, 5 }, { 2, 1 } });
		xj.getItem();
		xj.server.GetSvrTime();
		xj.server.GameLog(Define.USERLOG_USEITEM, "示例日志", 1);
	}

	public void handleScore(int mission, int score) {
		print("handleScore(" + mission + ", " + score + ")");
		scoreStep++;
		if (scoreStep == 1) {
			// 登录后取回了总分：保存总分和第1关，关卡分数在下一次回答之后才存好
			xj.saveScore(0, score + 100);
			xj.saveScore(1, 60);
			xj.getScore(1);
		} else if (scoreStep == 2) {
			xj.getScore(1);
			xj.getScore(0);
		}
	}

	public void handleParam(String name, String value) {
		print("handleParam(" + name + ", " + value + ")");
	}

	public void handleItem(int[][] items) {
		StringBuffer sb = new StringBuffer();
		// For {{1, 5}, {2, 1}} this builds "{1, 5}, {2, 1}"; an empty array gives "handleItem()".
		for (int i = 0; i < items.length; i++) {
			sb.append(i == 0 ? "{" : ", {");
			for (int j = 0; j < items[i].length; j++) {
				sb.append(j == 0 ? "" : ", ").append(items[i][j]);
			}
			sb.append("}");
		}
		print("handleItem(" + sb + ")");
	}

	public void handleShop() {
		print("handleShop()");
	}

	public void handleReturn() {
		print("handleReturn()，现有tv豆：" + Main_XJ.userTVDou);
		// Repaint so paint shows the updated balance.
		screen.repaint();
	}
}
