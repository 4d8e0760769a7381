/*
 * Runs an in-game shop dialog that switches between a purchase prompt, a recharge amount picker, a
 * recharge confirmation, an error message and a four-digit check code entry. The owner calls logic
 * each tick, show to paint and keyPressed for input, while changeTypeTo swaps screens by freeing
 * the old screen's images, preparing text or a new code, loading the new images and only then
 * setting type. Prices, balance, chosen amount and start-up failure are read from statics on
 * Main_XJ. Confirming a purchase or entering the right code hides the dialog (type 0) and then
 * calls the server.
 */
package com.bravaro.xinJiang;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Dlg_base_XJ{

	public Main_XJ main_Control;
	
	/**
	 * Value 0 makes show return without drawing, which is how the dialog is hidden.
	 */
	private int type;// 类型（0不显示，其余见TYPE_常量）
	
	private Image img_back;
	private Image img_yesWord;
	private Image img_noWord;
	private Image img_top_bar;// 蓝带
	private Image img_goods_icon;// 商品小图
	
	private Image[] a_img_rmb_btn;// 选择充值的人民币按钮
	private Image img_cancel_btn;// 取消按钮
	
	private Image img_input_bar;//验证码输入框
	
	/**
	 * On the yes/no screens 0 is the left button and 1 the right one; on the recharge screen 0 to
	 * 3 are the amount buttons and 4 is cancel.
	 */
	private int index;// 当前选中项
	/**
	 * Filled by setGoodsParams for the purchase screen and by changeTypeTo, from errInfo, for the
	 * error screen.
	 */
	private String[] a_s_word_row;// 分行显示的文字
	
	private String goods_name;
	private int heightRow;
	
	/**
	 * Always four digits, from initCheckCode.
	 */
	private int checkCode;//验证码
	/**
	 * Digits the user has typed, capped at four by keyPressed.
	 */
	private StringBuffer input_code;
	/**
	 * Counts ticks from 0 to 10 in logic and drives b_cursor.
	 */
	private int blink_count;
	private boolean b_cursor;//光标闪烁
	/**
	 * Set by a wrong code and cleared by the next key press of any kind.
	 */
	private boolean erro;
	
	public static String errInfo;// 异步操作出现异常，记录到这里，之后创建一个对应的声明框然后显示出来
	
	public static final int TYPE_BUGGOODS = 1;//商品购买时
	public static final int TYPE_RECHARGE = 2;//账号自定义充值的时候
	public static final int TYPE_CONF = 3;//指定金额充值确认
	public static final int TYPE_RESULTINFO = 4;//过程出错时提示信息
	public static final int TYPE_CHECKCODE = 5;//充值的时候验证码
	
	/**
	 * Shared by code generation and the per-frame random highlight colour.
	 */
	public static final Random R = new Random();
	

	//-------------------------------------公共------------------------
	
	public Dlg_base_XJ(Main_XJ main_Control, int type){
		this.main_Control = main_Control;
		this.type = type;
		
		// Row step for wrapped text is the font height plus two pixels of spacing.
		heightRow = Main_XJ.FONT_ITD_XJ.getHeight() + 2;
	}
	
	/** 销毁资源，空值释放内存 */
	
	public void removeResource(int type){
		// Takes the type as an argument because changeTypeTo has already set this.type to 0 before
		// calling it.
		img_back = null;
		
		switch(type){
		case TYPE_BUGGOODS:			
			img_yesWord = null;
			img_noWord = null;
			img_top_bar = null;
			break;
		case TYPE_RECHARGE:
			
			index = 1;
			
			// The array must have been loaded by loadResource for TYPE_RECHARGE, or this loop
			// throws a NullPointerException.
			for(int i=0;i<4;i++){
				a_img_rmb_btn[i] = null;
			}
			a_img_rmb_btn = null;
			img_cancel_btn = null;
			break;
		case TYPE_CONF:
			img_yesWord = null;
			img_noWord = null;
			break;
		case TYPE_RESULTINFO:
			img_yesWord = null;
			break;
		case TYPE_CHECKCODE:
			img_input_bar = null;
			img_yesWord = null;
			img_noWord = null;
			break;
		
		}
	}
	/**
	 * 根据类型不同，加载不同资源
	 * 
	 * @param type
	 */
	public void loadResource(int type) {
		
		// An IOException only prints its stack trace, and images after the failing one in that
		// case stay unloaded.
		try {
			switch(type){
			case TYPE_BUGGOODS:
				index = 0;
				img_back = Image.createImage("/xj_dialog/back_xj.png");
				// With too few beans the left button reads as recharge, and keyPressed then opens
				// the amount picker instead of buying.
				if(Main_XJ.needRecharge){
					img_yesWord = Image.createImage("/xj_dialog/recharge_xj.png");
				} else {
					img_yesWord = Image.createImage("/xj_dialog/yesWord_xj.png");
				}
				img_noWord = Image.createImage("/xj_dialog/noWord_xj.png");
				img_top_bar = Image.createImage("/xj_dialog/top_bar_xj.png");
				break;
			case TYPE_RECHARGE:
				// The picker starts on the second button, which keyPressed maps to 5 yuan.
				index = 1;
				img_back = Image.createImage("/xj_dialog/back_xj.png");
				a_img_rmb_btn = new Image[4];
				for(int i=0;i<4;i++){
					a_img_rmb_btn[i] = Image.createImage("/xj_dialog/rmb_btn_" + i + ".png");
				}
				img_cancel_btn = Image.createImage("/xj_dialog/btn_cancel.png");
				break;
			case TYPE_CONF:
				index = 1;
				img_back = Image.createImage("/xj_dialog/back_xj.png");
				img_yesWord = Image.createImage("/xj_dialog/yesWord_xj.png");
				// The cancel image doubles as the "no" button here and on the check code screen.
				img_noWord = Image.createImage("/xj_dialog/btn_cancel.png");
				break;
			case TYPE_RESULTINFO:			
				img_back = Image.createImage("/xj_dialog/back_xj.png");//错误信息窗体背景
				img_yesWord = Image.createImage("/xj_dialog/yesWord_xj.png");
				break;
			case TYPE_CHECKCODE:
				index = 0;
				img_back = Image.createImage("/xj_dialog/back_xj.png");
				img_input_bar = Image.createImage("/xj_dialog/input_bar.png");
				
				img_yesWord = Image.createImage("/xj_dialog/yesWord_xj.png");
				img_noWord = Image.createImage("/xj_dialog/btn_cancel.png");
				break;
			}			

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public void logic(){
		
		// Cursor is shown while the counter is 1 to 4 and hidden from 5 to 10, then the counter
		// resets, so one blink cycle lasts ten ticks.
		if(type == TYPE_CHECKCODE) {//输入验证码时，光标的闪烁逻辑
			blink_count ++;
			if(blink_count < 5){
				b_cursor = true;
			}
			if(blink_count >= 5){
				b_cursor = false;
			}
			if(blink_count > 9){
				blink_count = 0;
			}
		}
	}
	
	/**
	 * 根据变化需要，转换type
	 * @param type
	 */
	public void changeTypeTo(int type){
		int lastType = this.type;
		this.type = 0;//先将其空值传入，避免回收时绘制错误
		
		// Frees by the previous type, so it must match whatever loadResource loaded for that type.
		removeResource(lastType);
		
		if(type == TYPE_RESULTINFO){
			String s = errInfo;
			
			// Wraps errInfo into rows at most 200 pixels wide in the small font.
			a_s_word_row = Main_XJ.subStr(200, Main_XJ.FONT_ITD_XJ ,s);
			
		} else if(type == TYPE_CHECKCODE){
			// Entering the check code screen always starts with empty input and a new code.
			input_code = new StringBuffer();
			initCheckCode();
		}
		
		loadResource(type);
		// Type is set only after loading, so show never meets the new type with its images still
		// null.
		this.type = type;
	}
	
	//-------------------------------------绘制------------------------
	
	public void show(Graphics g) {
		if(type == 0) return;

		int w;
		int h;
		
		// Anchor 17 is TOP|HCENTER, 3 is HCENTER|VCENTER, 33 is BOTTOM|HCENTER and 36 is
		// BOTTOM|LEFT in MIDP Graphics.
		g.drawImage(img_back, 320, 85, 17);
		switch(type){
		case TYPE_BUGGOODS:
			g.drawImage(img_top_bar, 320, 105, 17);// 蓝带
			
			g.setColor(0xffffff);
			g.setFont(Main_XJ.FONT_ITD_XJ);
			for(int i=0, len = a_s_word_row.length; i<len; i++){
				g.drawString(a_s_word_row[i], 320-72, 107+i*heightRow, 0);
			}
			
			g.setColor(0xffff00);
			g.setFont(Main_XJ.FONT_BASE_XJ);
			g.drawString("是否购买" + goods_name + "?", 320, 200, 33);
			g.drawString("价格：" + Main_XJ.goodsPrice + "tv豆", 320, 225, 33);
			//以下TV豆根据用户信息写下
			g.drawString("现有tv豆：" + Main_XJ.userTVDou, 320, 250, 33);
			//余额不足时提示尚需充值的数目
			if(Main_XJ.needRecharge){
				// Shortfall is price minus balance, e.g. 300 and 120 gives 180.
				g.drawString("tv豆不足，尚需充值" + (Main_XJ.goodsPrice-Main_XJ.userTVDou) + "tv豆", 320, 275, 33);
			}
			
			g.drawImage(img_goods_icon, 166, 107, 0);
			// Yes and no are centred 160 pixels apart, which is why the highlight shifts by
			// index*160.
			g.drawImage(img_yesWord, 250, 300, 3);
			g.drawImage(img_noWord, 410, 300, 3);
			
			w = img_yesWord.getWidth();
			h = img_yesWord.getHeight();
			// A new random colour every frame makes the highlight flicker; three nested rectangles
			// give a frame three pixels thick.
			g.setColor(R.nextInt(256), R.nextInt(256), R.nextInt(256));
			// With w = 80 and index 1, the frame's left edge is 250-40+160 = 370, centred on the
			// no button at 410.
			g.drawRect(250-w/2 + index*160, 300-h/2, w, h);
			g.drawRect(251-w/2 + index*160, 301-h/2, w-2, h-2);
			g.drawRect(252-w/2 + index*160, 302-h/2, w-4, h-4);
			
			break;
		case TYPE_RECHARGE:

			g.setColor(0xffff00);
			g.setFont(Main_XJ.FONT_BASE_XJ);
			g.drawString("请选择充值金额：", 320, 145, 33);
			g.drawString("1元=100tv豆", 320, 245, 33);

			for(int i=0;i<4;i++){
				// Buttons sit 75 pixels apart from x = 180, and the highlight uses button 0's size
				// for all four.
				g.drawImage(a_img_rmb_btn[i], 180+i*75, 165, 0);
			}
			g.drawImage(img_cancel_btn, 320, 300, 3);
			
			g.setColor(R.nextInt(256), R.nextInt(256), R.nextInt(256));
			
			if(index != 4){
				w = a_img_rmb_btn[0].getWidth();
				h = a_img_rmb_btn[0].getHeight();
				g.drawRect(180+index*75, 165, w, h);
				g.drawRect(181+index*75, 166, w-2, h-2);
				g.drawRect(182+index*75, 167, w-4, h-4);
			}else{//此时要框住取消按钮
				w = img_cancel_btn.getWidth();
				h = img_cancel_btn.getHeight();
				g.drawRect(320-w/2, 300-h/2, w, h);
				g.drawRect(321-w/2, 301-h/2, w-1, h-1);
				g.drawRect(322-w/2, 302-h/2, w-2, h-2);
			}
			break;
		case TYPE_CONF:
			g.setColor(0xffff00);
			g.setFont(Main_XJ.FONT_BASE_XJ);

			g.drawString("你选择充值" + Main_XJ.rcg_money + "元", 320, 175, 33);
			g.drawString("此费用将在本月账单中", 320, 205, 33);
			g.drawString("‘代收费’一栏显示", 320, 235, 33);
			

			g.drawImage(img_yesWord, 250, 300, 3);
			g.drawImage(img_noWord, 410, 300, 3);
			
			w = img_yesWord.getWidth();
			h = img_yesWord.getHeight();
			g.setColor(R.nextInt(256), R.nextInt(256), R.nextInt(256));
			g.drawRect(250-w/2 + index*160, 300-h/2, w, h);
			g.drawRect(251-w/2 + index*160, 301-h/2, w-2, h-2);
			g.drawRect(252-w/2 + index*160, 302-h/2, w-4, h-4);
			
			break;
		case TYPE_RESULTINFO:
			
			g.setColor(0xffffff);
			g.setFont(Main_XJ.FONT_ITD_XJ);
			for(int i=0, len = a_s_word_row.length; i<len; i++){
				// Each row is centred and bottom-anchored, starting at y = 157.
				g.drawString(a_s_word_row[i], 320, 157+i*heightRow, 33);
			}
			
			g.drawImage(img_yesWord, 320, 300, 3);
			
			w = img_yesWord.getWidth();
			h = img_yesWord.getHeight();
			g.setColor(R.nextInt(256), R.nextInt(256), R.nextInt(256));
			g.drawRect(320-w/2, 300-h/2, w, h);
			g.drawRect(321-w/2, 301-h/2, w-2, h-2);
			g.drawRect(322-w/2, 302-h/2, w-4, h-4);
			
			break;
		case TYPE_CHECKCODE:

			g.setColor(0xffff00);
			g.setFont(Main_XJ.FONT_BASE_XJ);

			g.drawString("你选择充值" + Main_XJ.rcg_money + "元", 320, 135, 33);
			g.drawString("此费用将在本月账单中", 320, 160, 33);
			g.drawString("‘代收费’一栏显示", 320, 185, 33);
			g.drawString("请输入验证码：", 240, 215, 33);
			
			g.setFont(Main_XJ.FONT_ITD_XJ);
			g.setColor(0xffffff);
			g.drawString("按返回键删除", 320, 245, 33);
			
			if(erro){
				g.drawString("验证码输入错误，请重新输入", 320, 270, 33);
			}
			
			g.drawImage(img_input_bar, 285+4*Main_XJ.WIDTH_FONT_BASE, 215-Main_XJ.HEIGHT_FONT_BASE/2,
					3);
			
			//显示验证码，旁边是用户的输入
			g.drawString(new StringBuffer().append(checkCode).toString(),
					345+4*Main_XJ.WIDTH_FONT_BASE, 215, 36);
			g.drawString(input_code.toString(),
					240+4*Main_XJ.WIDTH_FONT_BASE, 215-Main_XJ.HEIGHT_FONT_BASE/2+Main_XJ.HEIGHT_FONT_ITD/2,
					36);

			g.drawImage(img_yesWord, 250, 300, 3);
			g.drawImage(img_noWord, 410, 300, 3);
			
			if(b_cursor){
				// Cursor x follows the typed digits, one small-font width per digit.
				g.drawString("|", 240+4*Main_XJ.WIDTH_FONT_BASE+input_code.length()*
						Main_XJ.WIDTH_FONT_ITD, 
						215-Main_XJ.HEIGHT_FONT_BASE/2+Main_XJ.HEIGHT_FONT_ITD/2,
						36);
			}
			
			w = img_yesWord.getWidth();
			h = img_yesWord.getHeight();
			g.setColor(R.nextInt(256), R.nextInt(256), R.nextInt(256));
			g.drawRect(250-w/2 + index*160, 300-h/2, w, h);
			g.drawRect(251-w/2 + index*160, 301-h/2, w-2, h-2);
			g.drawRect(252-w/2 + index*160, 302-h/2, w-4, h-4);
			
			break;
		}
	}
	
	//-------------------------------------键盘------------------------
	
	public void keyPressed(int keyCode) {

		if(erro){
			erro = false;
		}
		
		switch (keyCode) {
		case Main_XJ.KEY_BACK:
		case Main_XJ.KEY_BACK_ZX://删除一位验证码输入
			// Back removes the last digit only on the check code screen; on other screens it does
			// nothing.
			if(type == TYPE_CHECKCODE && input_code.length()>0){
				input_code.deleteCharAt(input_code.length()-1);
			}
			break;
		case Main_XJ.KEY_FIRE:
			switch(type){
			case TYPE_BUGGOODS:
				if(index == 0){
					if(Main_XJ.needRecharge){
						changeTypeTo(TYPE_RECHARGE);
					}else{
						//确定兑换
						changeTypeTo(0);
						main_Control.server.UseMoney(Main_XJ.goodsPrice, Main_XJ.shop_reason, 8777);
					} 
				}else{
					main_Control.returnToGame();
				}
				break;
			case TYPE_RECHARGE:
				// Button index maps to 1, 5, 10 or 20 yuan, then goes straight to check code
				// entry.
				switch(index){
				case 0:
					Main_XJ.rcg_money = 1;
					changeTypeTo(TYPE_CHECKCODE);
					break;
				case 1:
					Main_XJ.rcg_money = 5;
					changeTypeTo(TYPE_CHECKCODE);
					break;
				case 2:
					Main_XJ.rcg_money = 10;
					changeTypeTo(TYPE_CHECKCODE);
					break;
				case 3:
					Main_XJ.rcg_money = 20;
					changeTypeTo(TYPE_CHECKCODE);
					break;
				case 4:					
					main_Control.returnToGame();
					// Resets selection so the picker reopens on the 5 yuan button.
					index = 1;
					break;
				}
				break;
			case TYPE_CONF:
				if(index == 0){
					changeTypeTo(TYPE_CHECKCODE);
				}else{
					changeTypeTo(TYPE_RECHARGE);
				}
				break;
			case TYPE_RESULTINFO:
				// A failed start-up connection ends the MIDlet instead of returning to the game.
				if(Main_XJ.startFail){//在启动阶段连接服务器失败 
					main_Control.midlet.notifyDestroyed();
				}else{
					main_Control.returnToGame();
				}
				break;
			case TYPE_CHECKCODE:

				switch(index){
				case 0:
					// The empty check keeps parseInt from failing on no input; with code 4821,
					// typing 4821 matches.
					if((!input_code.toString().equals("")) && Integer.parseInt(input_code.toString()) == checkCode){
						changeTypeTo(0);
						
						main_Control.server.Recharge(Main_XJ.rcg_money, "", 8777);
					}else{
						erro = true;
						// A wrong code clears the input so the user retypes all four digits.
						input_code.delete(0, input_code.length());
						index = 0;
					}
					break;
				case 1:
					changeTypeTo(TYPE_RECHARGE);
					break;
				case 2:
					index = 0;
					break;
				}
				break;
			}
			break;
		case Main_XJ.KEY_RIGHT://右键，选中项右移
			if(type == TYPE_RECHARGE){
				// Right stops at the last amount button, and from cancel (4) it does nothing;
				// cancel is reached only with down.
				if(index < 3){
					index++;
				}
			}else if (type == TYPE_CHECKCODE){
				if(index < 1){
					index++;
				}
			}else if(index < 1){
				index++;
			}
			break;
		case Main_XJ.KEY_DOWN:
			if(type == TYPE_RECHARGE){
				if(index != 4){
					index = 4;
				}
			}
			break;

		case Main_XJ.KEY_LEFT://左键，选中项左移
			if(type == TYPE_CHECKCODE){
				if(index != 2 && index > 0){
					index--;
				}
			}else if(index > 0){
				// On the picker, left from cancel moves to the fourth amount button.
				index--;
			}
			break;
		case Main_XJ.KEY_UP:
			if(type == TYPE_RECHARGE){
				// Up from cancel returns to the second amount button.
				if(index == 4){
					index = 1;
				}
			}
			break;
		case Main_XJ.KEY_0:
		case Main_XJ.KEY_1:
		case Main_XJ.KEY_2:
		case Main_XJ.KEY_3:
		case Main_XJ.KEY_4:
		case Main_XJ.KEY_5:
		case Main_XJ.KEY_6:
		case Main_XJ.KEY_7:
		case Main_XJ.KEY_8:
		case Main_XJ.KEY_9:
			/**
			 * 数字键只在验证码阶段有效，最多输入4位
			 */
			if(type == TYPE_CHECKCODE && input_code.length() < 4){
				// Appends the key's offset from KEY_0 as decimal text.
				input_code.append(keyCode - Main_XJ.KEY_0);
			}
			break;
		default:
			break;
		}
	}
	
	//----------------------------验证码逻辑-----------------------
	
	/**
	 * 验证码生成
	 */
	private void initCheckCode(){
		// Range 1000 to 9999 keeps the code at exactly four digits, matching the input limit.
		checkCode = R.nextInt(9000) + 1000;
	}
	
	/**
	 * 设置购买框显示的商品图片、名称和介绍文字
	 */
	
	public void setGoodsParams(Image img_goods_icon, String goods_name, String[] goods_info){
		// Must be called before a purchase screen is shown, since show draws the icon, name and
		// rows.
		this.img_goods_icon = img_goods_icon;
		this.goods_name = goods_name;
		
		a_s_word_row = goods_info;
	}
	
	/**
	 * 当前界面type
	 * @return
	 */
	public int getType(){
		return type;
	}
}
