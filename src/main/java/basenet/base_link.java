/*
 * Opens a socket stream on a background thread, frames outgoing messages, and splits incoming
 * bytes into messages handed to subclass callbacks or to network objects found by id. Link starts
 * the thread, and run then tries to connect a limited number of times. Once connected, run reads
 * the available bytes, joins them to any unparsed tail from the previous read, and passes them to
 * OnGetData. Each frame is a header word packing length<<4 | type, then a net id word, a function
 * id word, and a payload. Close, or a failed send, clears m_bThread, and run's next pass then
 * closes the streams and calls OnConnectClosed.
 */
package basenet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public abstract class base_link implements Runnable {
	// -------------base_link--------------------
	public base_link(String sAddr, int nPort) {
		// m_bThread is still false here, so the address is always accepted.
		ChangeAddr(sAddr, nPort);
	}

	// ---------------------虚函数----------------------
	protected abstract void OnConnected();

	protected abstract void OnConnectOutTime();

	protected abstract void OnConnectError();

	protected abstract void OnConnectClosed();

	protected abstract void OnUserMsg(int nFuncID, base_ftnetdata pAgv);

	protected abstract void CreateClientPlayer(int nNetID, int nGroupID);

	protected abstract void CreateNetObj(int nNetID, base_ftnetdata pAgv);

	// ---------------------公共函数--------------
	public void Send(int nFuncID, base_ftnetdata pAgv) {
		Send(base_netdefine.MSG_USERTYPE, 0, nFuncID, pAgv);
	}

	public void Send(int nNetID, int nFuncID, base_ftnetdata pAgv) {
		Send(base_netdefine.MSG_USERTYPE, nNetID, nFuncID, pAgv);
	}

	// 关闭
	public void Close() {
		// Clearing the flag first makes run's next pass take its shutdown branch, which calls
		// Close again and then OnConnectClosed.
		m_bThread = false;
		try {
			if (m_pConnection != null) {
				m_pIS.close();
				m_pOS.close();
				m_pConnection.close();
			}
			m_pConnection = null;
		} catch (IOException e) {
			OnException("bl200", e);
		}
	}

	// 连接到已经设置过的地址上
	public void Link() {
		m_bThread = true;
		m_pThread = new Thread(this);
		m_pThread.start();

	}

	// 要更换连接的目标地址
	public boolean ChangeAddr(String sAddr, int nPort) {
		// While the thread flag is set, the target address is kept unchanged.
		if (m_bThread) {
			return false;
		}
		m_sAddr = new StringBuffer("socket://").append(sAddr).append(":")
				.append(nPort).toString();
		return true;
	}

	// ---------------------线程函数--------------------
	private int OnGetData(byte[] buf) {

		int nBufIndex = 0;
		base_ftnetdata pData = null;

		if (buf == null) {
			throw new IllegalArgumentException("buf is null");
		}

		// Fewer than 12 bytes cannot hold a header, so returning 0 keeps the whole buffer as
		// leftover for the next read.
		if (buf.length < 12) {
			return 0;
		}

		for (;;) {

			int len = base_math.vtolh(buf, nBufIndex);
			// The low 4 bits hold the type and the rest hold the length; for example, a header
			// word of 0x95 gives type 5 and length 9.
			int type = len & (0xF);
			len = (len & (0xFFFFFFF0)) >> 4;
			// The length covers the two id words plus the payload but not the length word itself,
			// so 8 is the minimum.
			if (len < 8) {
				throw new IllegalArgumentException(
						new StringBuffer("len=").append(len).toString());
			}

			int nNetID = base_math.vtolh(buf, 4 + nBufIndex);
			int nFunID = base_math.vtolh(buf, 8 + nBufIndex);

			pData = null;
			if (len > 8) {
				// For an incomplete frame, the returned index points at this frame's start, so its
				// bytes are kept for the next read. A frame with length 8 needs no check, because
				// the loop guarantees 12 bytes remain.
				if (buf.length < len + 4 + nBufIndex) {
					break;
				}
				pData = new base_ftnetdata(buf, len, nBufIndex, this);
			}

			// 处理消息
			switch (type) {
			case base_netdefine.MSG_USERTYPE:
				OnUserMsg(nNetID, nFunID, pData);
				break;
			case base_netdefine.MSG_SYSTYPE:
				OnSystemMsg(nNetID, nFunID, pData);
				break;
			default:
				break;
			}
			// Moves to the next frame; a frame with no payload (len 8) advances 12 bytes.
			nBufIndex += len + 4;
			if (buf.length - nBufIndex < 12) {
				break;
			}
		}
		return nBufIndex;
	}

	// 打包消息
	protected byte[] CommandFunction(int type, int nNetID, int nFuncID,
			base_ftnetdata pAgv) {
		int len;
		if (pAgv == null) {
			len = 8;
		} else {
			len = 8 + pAgv.LengthOfBuffer();
		}
		// With a 5-byte payload, len is 13, the array is 17 bytes, and the header word is 13<<4 |
		// type.
		byte[] temp = new byte[len + 4];
		len = (len) << 4 | type;
		System.arraycopy(base_math.tolh(len), 0, temp, 0, 4);
		System.arraycopy(base_math.tolh(nNetID), 0, temp, 4, 4);
		System.arraycopy(base_math.tolh(nFuncID), 0, temp, 8, 4);
		if (pAgv != null) {
			System.arraycopy(pAgv.m_pBuff, 0, temp, 12, pAgv.LengthOfBuffer());
		}
		return temp;
	}

	protected void Send(int MsgType, int nNetID, int nFuncID,
			base_ftnetdata pAgv) {
		try {
			byte[] temp = CommandFunction(MsgType, nNetID, nFuncID, pAgv);
			m_pOS.write(temp);
			m_pOS.flush();

		} catch (Exception e) {
			// Any write failure marks the link down and stops the read thread.
			OnException("bl64", e);
			OnConnectError();
			m_nStatus = 0;
			m_bThread = false;
		}
	}

	public void run() {
		byte[] buffer = null;
		byte[] bufferold = null;
		byte[] bufftmp = null;
		int nBuffIndex;
		byte bData;
		int count = 0;
		int t = 0;
		for (;;) {
			if (!m_bThread) {
				m_bThread = false;
				count = 0;
				m_nStatus = 0;
				Close();
				OnConnectClosed();
				return;
			}
			switch (m_nStatus) {
			case 0:
				try {
					count++;
					// count counts connection attempts; once it reaches RELINK_COUNT the thread
					// gives up through OnConnectOutTime.
					if (count < base_netdefine.RELINK_COUNT) {
						if (m_pConnection == null) {
							m_pConnection = (StreamConnection) Connector
									.open(m_sAddr);
						}
						ConnectInit();
						OnConnected();
						m_nStatus = 1;
					} else {
						count = 0;
						m_bThread = false;
						OnConnectOutTime();
						return;
					}
				} catch (IOException e) {
					OnException("bk380", e);
					// Nulling the connection makes the next attempt open a fresh one.
					m_pConnection = null;
				}
				break;

			case 1:
				try {
					// Blocks for one byte, then uses available() to size the buffer for the rest
					// of what has arrived.
					int nData = m_pIS.read();
					if (nData < 0) {
						throw new IOException("连接已关闭");
					}
					bData = (byte) nData;
					t = m_pIS.available();
					buffer = new byte[t + 1];
					buffer[0] = bData;
				} catch (Exception e) {
					OnException("bl395", e);
					// 连接已断开：不是本端关闭时报连接中断，结束线程
					if (m_bThread) {
						OnConnectError();
					}
					m_bThread = false;
					break;
				}
				try {
					// Fills buffer[1..t] after the first byte; count is reused here as the read
					// offset.
					for (count = 0; count < t; count += m_pIS.read(buffer,
							count + 1, t - count)) {

					}
					// Prepends the unparsed tail from the previous round, so frames split across
					// reads are reassembled.
					if (bufferold != null && buffer != null) {
						bufftmp = new byte[bufferold.length + buffer.length];
						System.arraycopy(bufferold, 0, bufftmp, 0,
								bufferold.length);
						System.arraycopy(buffer, 0, bufftmp, bufferold.length,
								buffer.length);
					} else {
						bufftmp = buffer;
					}
				} catch (Exception e) {
					OnException("bl415", e);
				}

				nBuffIndex = 0;
				try {
					if (bufftmp == null) {
						throw new IllegalArgumentException("bufftmp=null");
					}
					nBuffIndex = OnGetData(bufftmp);
				} catch (Exception e) {
					// A malformed or unknown frame discards all buffered bytes rather than trying
					// to resync.
					OnException("OnGetData-> ", e);
					buffer = null;
					bufferold = null;
					bufftmp = null;
					break;
				}
				try {
					// Three outcomes follow: everything was parsed, nothing was parsed (keep the
					// whole buffer), or a partial parse (keep only the tail after nBuffIndex).
					if (nBuffIndex == bufftmp.length) {
						buffer = null;
						bufferold = null;
						bufftmp = null;
						break;
					} else {
						if (nBuffIndex == 0) {
							bufferold = bufftmp;
							bufftmp = null;
							buffer = null;
							break;
						} else {
							bufferold = new byte[bufftmp.length - nBuffIndex];
							System.arraycopy(bufftmp, nBuffIndex, bufferold, 0,
									bufferold.length);
							bufftmp = null;
							buffer = null;
							break;
						}
					}
				} catch (Exception e) {
					OnException("bl449", e);
					buffer = null;
					break;
				}
			}// end switch(m_nStat){}
		}// end for(;;){}
	} // end run

	// ---------------------保护函数--------------------

	protected void OnException(String sPlace, IOException e) {
		e.printStackTrace();
	}

	protected void OnException(String sPlace, Exception e) {
		e.printStackTrace();
	}

	protected void OnException(String sPlace, String e) {

	}

	/**
	 * Dispatches system messages on fixed function ids; an unknown id throws, and run then drops
	 * its buffer.
	 */
	private void OnSystemMsg(int nNetID, int nFuncID, base_ftnetdata pAgv) {

		switch (nFuncID) {
		case -794603962:
			DelNetObj(nNetID);
			break;
		case -476604448:
			CreateNetObj(nNetID, pAgv);
			break;
		case 837947446:
			DelClientPlayer(nNetID);
			break;
		case 1603122901:
			// This case reads the group id from the payload, so it needs a non-null payload.
			CreateClientPlayer(nNetID, pAgv.GetInt(1));
			break;
		default:
			throw new IllegalArgumentException(
					new StringBuffer("未知系统函数：").append(nFuncID).toString());
		}
	}

	// 用户消息：nNetID为0时交给本连接处理，否则转给对应的网络对象
	private void OnUserMsg(int nNetID, int nFuncID, base_ftnetdata pAgv) {
		// A net id of 0 addresses this link itself; any other id is routed to the matching object
		// in m_szNetPlayer, and a missing object throws.
		if (nNetID != 0) {
			base_ftnetuser pUser = FindUserObject(nNetID);
			if (pUser == null) {
				throw new IllegalArgumentException(
						new StringBuffer("调用函数时，网络对象已被删除:")
								.append(nNetID).append("   ").append(nFuncID)
								.toString());
			}
			pUser.OnUserMsg(nFuncID, pAgv);
		} else {
			OnUserMsg(nFuncID, pAgv);
		}
	}

	protected void CreateServerPlayer(int nGroupID, int nObjID, String sName,
			String sPass, String sAddr, String sMsg) {
		// The fields are written in a fixed order: two ints, then four strings.
		base_ftnetdata pAgv = new base_ftnetdata(this);
		pAgv.AddInt(nGroupID);
		pAgv.AddInt(nObjID);
		pAgv.AddString(sName);
		pAgv.AddString(sPass);
		pAgv.AddString(sAddr);
		pAgv.AddString(sMsg);
		Send(base_netdefine.MSG_SYSTYPE, 0, 2056591447, pAgv);
	}

	protected void DelClientPlayer(int nNetID) {
		base_ftnetuser pUser = FindUserObject(nNetID);
		if (pUser != null) {
			pUser.DestroyUser();
		}
	}

	protected void DelNetObj(int nNetID) {
		base_ftnetuser pUser = FindUserObject(nNetID);
		if (pUser != null)
			pUser.DestroyUser();
	}

	public base_ftnetuser FindUserObject(int nNetID) {
		// Keys are the net ids boxed as Integer.
		return (base_ftnetuser) m_szNetPlayer.get(new Integer(nNetID));
	}

	// ---------------------私有函数----------------------
	private void ConnectInit() throws IOException {
		try {
			m_pOS = m_pConnection.openOutputStream();
			m_pIS = m_pConnection.openInputStream();
		} catch (IOException e) {
			OnException("bl443", e);
			// 打不开流：关闭这次连接，交给调用者重连
			m_pConnection.close();
			throw e;
		}
	}

	// ---------------------public--------------------
	public Hashtable m_szNetPlayer = new Hashtable();
	// ---------------------protected---------------------
	int m_nStatus = 0; // 当前链接状态
	// ---------------------private---------------------
	// 网络
	private StreamConnection m_pConnection;
	private OutputStream m_pOS;
	private InputStream m_pIS;
	// 线程通信
	private boolean m_bThread = false;
	private Thread m_pThread;
	// 监听的端口和ip地址
	private String m_sAddr;
}
