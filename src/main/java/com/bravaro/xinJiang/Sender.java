/*
 * Forwards each incoming user message's function ID and data to the link's responder, which must
 * be a Server_XJ or the cast throws.
 */
package com.bravaro.xinJiang;

import basenet.base_ftnetdata;
import basenet.base_ftnetuser;
import basenet.base_link;

// 收发用户消息

class Sender extends base_ftnetuser {
	public Sender(int nNetID, base_link pLink) {
		// The network ID and link go unchanged to the base user class.
		super(nNetID, pLink);
	}
	/**
	 * 消息接收  
	 */
	protected void OnUserMsg(int nFuncID, base_ftnetdata pAgv) {
		((Server_XJ) m_pLinkRespond).OnUserMsg(nFuncID, pAgv);
	}

}
