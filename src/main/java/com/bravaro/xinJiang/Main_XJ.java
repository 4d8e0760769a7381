/*
 * A full-screen canvas that links a game to a remote server and shows a dialog over the game for
 * purchases, errors and results. The constructor reads the link values from application
 * properties, or uses test values in debug mode. If any value is missing, or the gameid property
 * does not match, it shows an error dialog, sets startFail and returns without creating the
 * server. Otherwise a background thread asks the server to link. Once linked, the save and load
 * methods pass requests to the server. showOut and returnToGame switch the screen to this canvas
 * and back.
 */
package com.bravaro.xinJiang;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main_XJ extends Canvas implements Runnable{
	public MIDlet midlet;
	public static final String VERSION = "XJ_P_T_V_1.7";
	public Server_XJ server;
	public Handler_XJ handler_XJ;
	public Dlg_base_XJ dlg_base_XJ;
	public Displayable gobackView;
	private String userId;
	private String serverIp;
	private String serverPort;
	private String token;
	public boolean savingScore;
	/**
	 * Static flag that keeps the run loop going, and stops showOut from being called again while
	 * the dialog is already on screen.
	 */
	public static boolean visible;
	public static int userTVDou;
	public static boolean needRecharge;
	public static int goodsPrice;
	public static int rcg_money;//充值金额
	public static String shop_reason;
	public static int scoreTotail;//历史总成绩
	public static int score_mission;//当前关卡成绩
	public static int mission;//当前关卡
	public static boolean startFail;
	public static final Font FONT_ITD_XJ = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	/**
	 * Width of one digit in the info font.
	 */
	public static final int WIDTH_FONT_ITD = FONT_ITD_XJ.charWidth('8');
	public static final int HEIGHT_FONT_ITD = Main_XJ.FONT_ITD_XJ.getHeight();
	public static final Font FONT_BASE_XJ = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Width of one CJK character in the base font; subStr uses the same character to measure rows.
	 */
	public static final int WIDTH_FONT_BASE = FONT_BASE_XJ.charWidth('国');
	public static final int HEIGHT_FONT_BASE = Main_XJ.FONT_BASE_XJ.getHeight();
	
	/**
	 * Codes 48 to 57 are the character codes of '0' to '9'.
	 */
	public static final int KEY_0 = 48;
	public static final int KEY_1 = 49;
	public static final int KEY_2 = 50;
	public static final int KEY_3 = 51;
	public static final int KEY_4 = 52;
	public static final int KEY_5 = 53;
	public static final int KEY_6 = 54;
	public static final int KEY_7 = 55;
	public static final int KEY_8 = 56;
	public static final int KEY_9 = 57;
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_FIRE = -5;
	public static final int KEY_BACK = -31;
	public static final int KEY_BACK_ZX = -7;
	
	public Main_XJ(boolean debug, MIDlet midlet, Handler_XJ handler_XJ, String cpId, String gameId, String xj_md5_pw, String testUserId) {
		setFullScreenMode(true);
		this.midlet = midlet;
		this.handler_XJ = handler_XJ;
		dlg_base_XJ = new Dlg_base_XJ(this, 0);// 初始化新疆地区基础弹出框
		// 获取参数
		if (debug == true) {
			userId = testUserId;
			// The server address can be overridden by the serverIp system property.
			serverIp = System.getProperty("serverIp", "203.0.113.10");
			serverPort = "10221";
			token = "iptv";
		} else {
			getLinkParam(midlet);
		}
		System.out.println("userId: " + userId);
		System.out.println("serverIp: " + serverIp);
		System.out.println("serverPort: " + serverPort);
		// The token value is masked so it never appears in the log.
		System.out.println("token: " + (token == null ? "null" : "***"));

		// 判断参数是否错误
		if (userId == null || serverIp == null || serverPort == null || token == null || (!debug && (midlet.getAppProperty("gameid") == null || !midlet.getAppProperty("gameid").equals(gameId)))) {
			// 参数配置错误
			Dlg_base_XJ.errInfo = "参数配置错误，游戏启动失败，按‘确定’退出游戏。";
			dlg_base_XJ.changeTypeTo(Dlg_base_XJ.TYPE_RESULTINFO);
			startFail = true;
			if (!visible)
				showOut();
			// Returning here leaves server null.
			return;
		} 
		
		// The link password joins cpId, gameId and the hashed password with commas.
		String xj_link_pw = cpId + "," + gameId + "," + xj_md5_pw;
		server = new Server_XJ(serverIp, Integer.parseInt(serverPort), 
				this, userId, gameId, xj_link_pw, token);
		// Link server
		Thread t = new Thread(new Runnable() {
			public void run() {			
				while(true){
					// UNLINK starts a link attempt and LINKED ends the thread. In the LINKING
					// state the thread only waits.
					if(server.getLinkState() == Server_XJ.UNLINK){
						netInit();
					}else if(server.getLinkState() == Server_XJ.LINKED){
						break;
					}
					try
				    {
						// Checks every five minutes, so a failed link is retried at most that
						// often.
						Thread.sleep(300000);// 5分钟
				    }
				    catch ( InterruptedException e )
				    {
				      e.printStackTrace();
				    }
				}
			}
		});
		t.start();
	}
	
	private void getLinkParam(MIDlet midlet){
		userId = midlet.getAppProperty("userid");
		serverIp = midlet.getAppProperty("ip");
		serverPort = midlet.getAppProperty("port");
		token = midlet.getAppProperty("token");
	}
	
	private void netInit(){
		server.Link();
		// Setting LINKING after the call keeps the watcher thread from calling Link again unless
		// the state returns to UNLINK.
		server.setLinkState(Server_XJ.LINKING);
	}

	protected void paint(Graphics g) {
		dlg_base_XJ.show(g);
	}

	public void showOut() {
		// Saves the current screen so that returnToGame can restore it.
		gobackView = Display.getDisplay(midlet).getCurrent();
		Display.getDisplay(midlet).setCurrent(this);
		visible = true;
		new Thread(this).start();
	}
	
	//获取商品详细信息
	public void buy(Image img_goods_icon, int price, String goods_info, String goods_name, String reason){
		//离线时不能购买，只给出提示
		if(server.getLinkState() != Server_XJ.LINKED){
			// When offline only a notice is shown, but the dialog is still brought up below.
			Dlg_base_XJ.errInfo = "目前处于离线状态，您无法购买道具，并且您的游戏数据及成绩将不被保存。";
			dlg_base_XJ.changeTypeTo(Dlg_base_XJ.TYPE_RESULTINFO);
		}else{
			goodsPrice = price;
			shop_reason = reason;
			// A balance equal to the price is enough. For example, a balance of 10 with a price of
			// 10 gives needRecharge false.
			if(userTVDou < price){
				needRecharge = true;
			}else{
				needRecharge = false;
			}
			// Wraps the description to a width of 225 pixels in the info font.
			String[] a_info = subStr(225, Main_XJ.FONT_ITD_XJ, goods_info);
			dlg_base_XJ.setGoodsParams(img_goods_icon, goods_name, a_info);
			dlg_base_XJ.changeTypeTo(Dlg_base_XJ.TYPE_BUGGOODS);
		}
		if(!visible){
			showOut();
		}
	}
	
	// 存储数据
	public void saveParam(String paramName, String param) {
		if(server.getLinkState() != Server_XJ.LINKED) return;
		// A null or empty name uses the unnamed save call.
		if (paramName == null || paramName.equals("")) {
			server.saveParam(param);
		} else {
			server.SaveParamEX(paramName, param);
		}
	}

	// 获取数据
	public void getParam(String paramName) {
		if(server.getLinkState() != Server_XJ.LINKED) return;
		if (paramName == null || paramName.equals("")) {
			server.getParam();
		} else {
			server.GetParamEx(paramName);
		}
	}

	// 存储成绩，mission为0时为总成绩
	public void saveScore(int mission, int score) {
		if(server.getLinkState() != Server_XJ.LINKED) return;
		if (mission == 0) {
			// The total is only sent when it beats the cached best. For example, with a cached
			// 500, a score of 450 sends nothing.
			if (score > scoreTotail) {
				server.UpdateScore(score);
				scoreTotail = score;
			}
		} else {
			// The score is not saved here. The score and mission are kept in static fields, and
			// only the stored score for the mission is requested.
			savingScore = true;// 标记需要保存关卡成绩，先取回该关卡的成绩
			Main_XJ.score_mission = score;
			Main_XJ.mission = mission;
			server.GetScore(mission);
		}
	}

	// 获取成绩
	public void getScore(int mission) {
		if(server.getLinkState() != Server_XJ.LINKED) return;
		if (mission == 0) {
			server.GetScore();
		} else {
			server.GetScore(mission);
		}
	}

	// 存储道具
	public void saveItem(int[][] item) {
		if(server.getLinkState() != Server_XJ.LINKED) return;
		server.SaveItem(item);

	}

	// 获取道具
	public void getItem() {
		if(server.getLinkState() != Server_XJ.LINKED) return;
		server.GetItem();
	}
	protected void keyPressed(int keyCode){
		dlg_base_XJ.keyPressed(keyCode);
		// Repaints at once so the dialog's reaction to the key is drawn before the method returns.
		repaint();
        serviceRepaints();
	}
	
	// 显示弹出框
	public void run(){
		// Runs the dialog logic about every 200 ms. When visible is cleared, the loop ends after
		// its current sleep.
		while(visible){
			dlg_base_XJ.logic();
			repaint();
	        serviceRepaints();
	        try{
	        	Thread.sleep(200);
	        }catch(InterruptedException e){
	        	e.printStackTrace();
	        };
		}
	}
	public void returnToGame() {
		// Resets the dialog to type 0 before the game screen comes back.
		dlg_base_XJ.changeTypeTo(0);
		Display.getDisplay(midlet).setCurrent(gobackView);
		visible = false;
		handler_XJ.handleReturn();
	}
	
	//subStr工具
	public static String[] subStr(int width_show, Font font, String str_target) {
		String[] result = null;
		int w_font = font.charWidth('国');
		int amountRow = width_show / w_font;// 每行显示字数，取整
		int length = str_target.length();
		int row = length % amountRow == 0 ? length / amountRow : length / amountRow + 1;
		result = new String[row];
		for (int i = 0; i < row; i++) {
			if (i == row - 1) {
				result[i] = str_target.substring(i * amountRow, length);
			} else {
				result[i] = str_target.substring(i * amountRow, i * amountRow + amountRow);
			}
		}
		return result;
	}
}
