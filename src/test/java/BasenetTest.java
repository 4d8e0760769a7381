/*
 * Checks basenet end to end over a loopback socket. A base_link subclass connects to a local
 * ServerSocket, and the test writes back frames built by that same class. The link's callbacks put
 * each decoded message or connection event into a queue, which next() drains with a timeout. The
 * three tests cover typed arguments with a frame split across writes, the error and closed
 * callbacks when the peer ends or resets the link, and parsing of a hand-built buffer with the
 * IllegalArgumentException prefixes for misuse.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import basenet.base_ftnetdata;
import basenet.base_link;
import basenet.base_math;

// basenet：参数的写入和读取，消息的打包和分包接收
public class BasenetTest {

	// 测试用的连接：记下收到的用户消息
	static class Link extends base_link {
		/**
		 * Filled on the link's own thread and read on the test thread, so a blocking queue hands
		 * entries across; each entry is either function ID plus arguments or a single callback
		 * name.
		 */
		LinkedBlockingQueue got = new LinkedBlockingQueue();

		Link(int port) {
			super("127.0.0.1", port);
		}

		/**
		 * Uses the link's own framing with type 2, so the server side can send exactly the bytes
		 * base_link expects to read.
		 */
		byte[] frame(int nFuncID, base_ftnetdata pAgv) {
			return CommandFunction(2, 0, nFuncID, pAgv);
		}

		protected void OnUserMsg(int nFuncID, base_ftnetdata pAgv) {
			got.add(new Object[] { nFuncID, pAgv });
		}

		protected void OnConnected() {
		}

		protected void OnConnectOutTime() {
		}

		protected void OnConnectError() {
			got.add(new Object[] { "OnConnectError" });
		}

		protected void OnConnectClosed() {
			got.add(new Object[] { "OnConnectClosed" });
		}

		protected void CreateClientPlayer(int nNetID, int nGroupID) {
		}

		protected void CreateNetObj(int nNetID, base_ftnetdata pAgv) {
		}
	}

	/**
	 * Waits at most 10 seconds, so a missing callback fails the test instead of hanging it.
	 */
	Object[] next(Link link) throws InterruptedException {
		Object[] msg = (Object[]) link.got.poll(10, TimeUnit.SECONDS);
		if (msg == null) {
			fail("没有收到消息");
		}
		return msg;
	}

	@Test
	public void framesTypedArgumentsAndJoinsPartialFrames() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Link link = new Link(server.getLocalPort());
		link.Link();
		Socket s = server.accept();
		OutputStream os = s.getOutputStream();

		base_ftnetdata pAgv = new base_ftnetdata();
		pAgv.AddInt(-7);
		pAgv.AddString("新疆tv豆");
		pAgv.AddIntVar(new int[][] { { 1, 2 }, {}, { 3 } });
		pAgv.AddIntVar(new int[] { 5, 6 });
		pAgv.AddIntVar(new int[][][] { { { 1 }, { 2, 3 } } });
		pAgv.AddStringVar(new String[] { "a", "" });
		pAgv.AddStringVar(new String[][] { { "甲" }, { "乙", "丙" } });
		pAgv.AddStringVar(new String[][][] { { { "x" } } });
		byte[] first = link.frame(1234, pAgv);
		byte[] second = link.frame(-5, null);
		byte[] both = new byte[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		// The header holds the length shifted left by four, with type 2 in the low four bits. The
		// length counts the 8 bytes after the header plus the argument buffer, and PlatformServer
		// reads a frame the same way: 4 header bytes, then that many more.
		assertEquals((8 + pAgv.LengthOfBuffer()) << 4 | 2, base_math.vtolh(first, 0));

		// 先发前一部分，后面的到了才处理
		os.write(both, 0, 20);
		os.flush();
		// Twenty bytes are the 12 bytes before the arguments plus only the start of them. After
		// the 300 ms pause nothing may have been dispatched, or the size check fails.
		Thread.sleep(300);
		assertEquals(0, link.got.size());
		// This write completes the first frame and also carries the whole second one, so the
		// receiver must find the boundary between frames that arrive together.
		os.write(both, 20, both.length - 20);
		os.flush();

		Object[] msg = next(link);
		assertEquals(1234, msg[0]);
		base_ftnetdata got = (base_ftnetdata) msg[1];
		// Eight arguments were added but nine are reported; PlatformServer likewise subtracts one
		// from LengthOfAgv when counting a request's arguments.
		assertEquals(9, got.LengthOfAgv());
		assertEquals(-7, got.GetInt(0));
		assertEquals("新疆tv豆", got.GetString(1));
		assertArrayEquals(new int[][] { { 1, 2 }, {}, { 3 } }, got.GetIntVar2(2));
		assertArrayEquals(new int[] { 5, 6 }, got.GetIntVar(3));
		assertArrayEquals(new int[][][] { { { 1 }, { 2, 3 } } }, got.GetIntVar3(4));
		assertArrayEquals(new String[] { "a", "" }, got.GetStringVar(5));
		assertArrayEquals(new String[][] { { "甲" }, { "乙", "丙" } }, got.GetStringVar2(6));
		assertArrayEquals(new String[][][] { { { "x" } } }, got.GetStringVar3(7));
		// The two-level string array also reads as nested Vectors: element 1 is the row {乙, 丙},
		// whose element 1 is 丙.
		Vector v = got.GetVector(6);
		assertEquals("丙", ((Vector) v.elementAt(1)).elementAt(1));

		msg = next(link);
		// A frame built with null arguments still arrives, carrying only its function ID.
		assertEquals(-5, msg[0]);
		link.Close();
		s.close();
		server.close();
	}

	@Test
	public void closesWhenTheServerEndsOrBreaksTheLink() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// 还没连接就关闭
		new Link(server.getLocalPort()).Close();

		// 服务器关闭连接：报连接中断，线程结束
		Link link = new Link(server.getLocalPort());
		link.Link();
		Socket s = server.accept();
		// Ending the server's output gives the client end of stream; the callbacks must come as
		// OnConnectError and then OnConnectClosed.
		s.shutdownOutput();
		assertEquals("OnConnectError", next(link)[0]);
		assertEquals("OnConnectClosed", next(link)[0]);
		s.close();

		// 连接被重置，读取出错
		link = new Link(server.getLocalPort());
		link.Link();
		s = server.accept();
		// Linger on with timeout 0 makes close reset the connection, so the client's read fails
		// instead of seeing end of stream.
		s.setSoLinger(true, 0);
		s.close();
		assertEquals("OnConnectError", next(link)[0]);
		assertEquals("OnConnectClosed", next(link)[0]);
		server.close();
	}

	// 按base_link的格式拼出一条消息，返回其中的参数
	static base_ftnetdata read(int[] args) {
		// Leaves the first 12 bytes zero, where a frame's header and the 8 bytes after it sit. The
		// length passed is 8 plus the argument bytes, the same value PlatformServer passes after
		// reading a header.
		byte[] buf = new byte[12 + args.length];
		for (int i = 0; i < args.length; i++) {
			buf[12 + i] = (byte) args[i];
		}
		return new base_ftnetdata(buf, 8 + args.length, 0);
	}

	static void refused(Runnable r, String msg) {
		try {
			r.run();
			fail("应当出错：" + msg);
		} catch (IllegalArgumentException e) {
			// Only the start of the exception message is compared.
			assertEquals(msg, e.getMessage().substring(0, msg.length()));
		}
	}

	@Test
	public void readsBinaryAndRefusesBadUse() {
		// These bytes must decode to two arguments, the int 9 and the three bytes abc.
		final base_ftnetdata got = read(new int[] { 0x86, 2, 0, 0, 0, 1, 9, 0, 0, 0, 0x85, 3, 0, 0, 0, 'a', 'b', 'c' });
		assertEquals(9, got.GetInt(0));
		assertArrayEquals("abc".getBytes(), got.GetBin(1));
		// Index 2 lies past the two arguments, and index 0 holds an int, not a string. Parsed data
		// is read-only, and a freshly built object cannot be read. The last buffer is already
		// rejected in the constructor, since read() itself runs inside the lambda.
		refused(() -> got.GetInt(2), "变量下标超界");
		refused(() -> got.GetString(0), "变量类型错误");
		refused(() -> got.AddInt(1), "该数据已被设置为只读");
		refused(() -> new base_ftnetdata().GetInt(0), "写入数据不可读取");
		refused(() -> read(new int[] { 0x86, 1, 0, 0, 0, 7 }), "未知数据类型");
	}
}
