/*
 * Base class for one network user: the constructor stores it in its link's m_szNetPlayer map under
 * its ID, Send sends user-type messages through that link, and DestroyUser removes it from the
 * map.
 */
package basenet;

public abstract class base_ftnetuser {
	// -------------虚函数-----------------
	// 解析传过来的数据，按照自己的需求写
	protected abstract void OnUserMsg(int nFuncID, base_ftnetdata pAgv);

	// -------------公共函数---------------
	// 发送数据，自己定义的
	public void Send(int nFuncID, base_ftnetdata pAgv) {
		m_pLinkRespond.Send(
				base_netdefine.MSG_USERTYPE, m_nNetID.intValue(), nFuncID, pAgv);
	}

	// -------------保护函数---------------
	// 销毁本类时使用
	protected void DestroyUser() {
		m_pLinkRespond.m_szNetPlayer.remove(m_nNetID);
		m_pLinkRespond = null;
	}

	// 构造函数
	public base_ftnetuser(int nNetID, base_link pLink) {
		m_pLinkRespond = pLink;
		m_nNetID = new Integer(nNetID);
		// The object is added to the map inside this base constructor, so it is reachable through
		// the map before any subclass constructor has run.
		m_pLinkRespond.m_szNetPlayer.put(m_nNetID, this);
	}

	// ---------------------public--------------------
	public base_link m_pLinkRespond;
	public Integer m_nNetID;// 标示类的编号id
} // end class
