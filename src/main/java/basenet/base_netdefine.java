/*
 * Protocol constants shared by the network layer: message type tags, the fetch code, the relink
 * count and the text encoding.
 */
package basenet;

public final class base_netdefine {
	// 版本信息
	public final static String VERSION = "0.1";
	// 消息类型标记
	public final static int MSG_SYSTYPE = 4;
	public final static int MSG_USERTYPE = 2;
	// 获得远程数据方式
	public final static int MSG_GETDATA = 10000;
	// 创建连接旧第几次
	public final static int RELINK_COUNT = 4;
	// 消息编码方式:
	public final static String MSG_ENCODEING = "gb2312";
}
