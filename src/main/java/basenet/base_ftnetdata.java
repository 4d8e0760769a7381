/*
 * Builds and parses a tagged binary record of variables: tag 1 is a 4-byte int, 0x83 a
 * zero-terminated string, 0x85 a length-prefixed byte block, and 0x86 a count followed by that
 * many tagged items. The no-buffer constructors start write mode, where the Add methods append
 * items after a 0x86 header and rewrite its count after each append. The buffer constructors start
 * read mode, where ResolveData records each top-level item's type and offset, and the Get methods
 * jump to a recorded offset to decode it. Items are addressed by their position in the record, and
 * the mode is fixed at construction: Add throws in read mode, Get throws in write mode. An
 * optional base_link receives exception reports and GetBin progress messages.
 */
package basenet;

public class base_ftnetdata
{
	private  int		m_nIndex;
	/**
	 * Parallel tables indexed by item position: the item's tag, and its offset in m_pBuff. They
	 * have 40 slots, so a record with a 41st top-level item throws ArrayIndexOutOfBoundsException.
	 */
	private  int		m_szVarType[]	=	new int[40];
	private  int		m_szVarIndex[]	=	new int[40];
	/**
	 * In write mode this is the slot of the last added item, so -1 means empty and the item count
	 * is m_nAgvNum+1. In read mode ResolveData sets it to the number of items found.
	 */
	private  int		m_nAgvNum		=	-1;
    /**
     * True only for the buffer constructors; every Add and Get checks it to enforce one direction
     * per object.
     */
    private  boolean	m_bRead			=	false;

	public   byte		m_pBuff[];
	/**
	 * Optional sink for OnException reports; when null, encoding errors are printed instead.
	 */
	private  base_link	m_pLink			=	null;
	
	
    //从网络中获取数据
	public base_ftnetdata(byte buf[],int len,int nStartIndex)
	{
		m_bRead=true;
		// The payload starts 12 bytes past nStartIndex and is len-8 bytes long, so buf must hold
		// at least 4+nStartIndex+len bytes or arraycopy throws.
		m_pBuff=new byte[len-8];
		System.arraycopy(buf,12+nStartIndex,m_pBuff,0,len-8);
		ResolveData();
	}	
	
	//从网络中获取数据
	public base_ftnetdata(byte buf[],int len,int nStartIndex,base_link pLink)
	{
		// Same as the constructor above, but keeps pLink for error and progress reports.
		m_pLink=pLink;
		m_bRead=true;
		m_pBuff=new byte[len-8];
		System.arraycopy(buf,12+nStartIndex,m_pBuff,0,len-8);
		ResolveData();
	}

	//解析网络数据包
	private void ResolveData()
	{
		// Marks whether the outer 0x86 wrapper has been consumed, so only the first leading 0x86
		// is treated as the wrapper.
		boolean bFlg=false;
		m_nIndex=0;
		m_nAgvNum=0;
		while(m_nIndex<m_pBuff.length)
		{
			// Each offset recorded below points just past the tag byte. For example, 0x86, count
			// 2, 0x01 with an int, then 0x83 "ab" with its 0 gives slot 0 at offset 6, slot 1 at
			// offset 11, and m_nAgvNum 2.
			int nType=ReadByte();
			switch(nType)
			{
			case 1:				//表示32位整数
				m_szVarType[m_nAgvNum]=1;
				m_szVarIndex[m_nAgvNum++]=m_nIndex;
				m_nIndex+=4;
				break;
			case 0x83:			//表示一个字符串
				m_szVarType[m_nAgvNum]=0x83;
				m_szVarIndex[m_nAgvNum++]=m_nIndex;
				while(m_pBuff[m_nIndex++]!=0);
				break;
			case 0x85:			//表示二进制数据
				m_szVarType[m_nAgvNum]=0x85;
				m_szVarIndex[m_nAgvNum++]=m_nIndex;
				// The recorded offset is at the length field, which GetBin reads again later.
				int nLength=ReadInt();
				m_nIndex+=nLength;
				break;
			case 0x86:			//表示一个嵌套的变量
				// The wrapper's count is read and dropped, and its children are then walked as
				// top-level items. Any later 0x86 is one nested item, recorded and then skipped
				// whole.
				if(m_nAgvNum==0&&!bFlg)
				{
					bFlg=true;
					ReadInt();
				}
				else
				{
					m_szVarType[m_nAgvNum]=0x86;
					m_szVarIndex[m_nAgvNum++]=m_nIndex;
					// Skips the nested item without recording its children.
					GetSzLong();
				}
				break;
			default:
				throw new IllegalArgumentException("未知数据类型："+nType);
			}
		}
	}

	/**
	 * Moves the cursor past one nested item's contents, starting at its count and recursing for
	 * deeper 0x86 children. Tags other than the four known ones move the cursor past the tag byte
	 * only.
	 */
	private void GetSzLong()
	{
		int nNum=ReadInt();
		for(int i=0;i<nNum;i++)
			switch(ReadByte())
			{
			case 1:			//表示32位整数
				m_nIndex+=4;
				break;
			case 0x83:		//表示一个字符串
				while(m_pBuff[m_nIndex++]!=0);
				break;
			case 0x85:		//表示二进制数据
				int nLength=ReadInt();
				m_nIndex+=nLength;
				break;
			case 0x86:		//表示一个嵌套的变量
				GetSzLong();
				break;
			}
	}

	public base_ftnetdata()
	{
		// Write buffer is fixed at 1024 bytes; appends beyond that throw
		// ArrayIndexOutOfBoundsException.
		m_pBuff=new byte[1024];
		m_pBuff[0]=(byte)0x86;
		// The count starts as the encoding of -1 and is rewritten with the true count by the first
		// Add.
		System.arraycopy(base_math.tolh(m_nAgvNum),0,m_pBuff,1,4);
		// Cursor sits after the 1-byte tag and 4-byte count, where the first item goes.
		m_nIndex=5;
	}

	public base_ftnetdata(base_link pLink)
	{
		m_pLink=pLink;
		m_pBuff=new byte[1024];
		m_pBuff[0]=(byte)0x86;
		System.arraycopy(base_math.tolh(m_nAgvNum),0,m_pBuff,1,4);
		m_nIndex=5;
	}

	public int LengthOfBuffer()
	{
		// In write mode this is the number of bytes written so far. For example, AddInt(7) then
		// AddString("ab") gives 5+5+4 = 14.
		return(m_nIndex);
	}

	public int LengthOfAgv()
	{
		// In write mode this equals the number of items added.
		return(m_nAgvNum+1);
	}

	public void AddInt(int nNum)
	{
		if (m_bRead)
			throw new IllegalArgumentException("该数据已被设置为只读");
		// Pre-increment, so the first item lands in slot 0. Unlike read mode, the offset recorded
		// here points at the tag byte.
		m_nAgvNum++;
		m_szVarType[m_nAgvNum]=1;
		m_szVarIndex[m_nAgvNum]=m_nIndex;
		PushNum(nNum);
		// Rewrites the header count after every append, so the buffer is consistent after each
		// call.
		System.arraycopy(base_math.tolh(m_nAgvNum+1),0,m_pBuff,1,4);
	}

	public int GetInt(int nIndex)
	{
		if (!m_bRead)
			throw new IllegalArgumentException("写入数据不可读取");
		else if (nIndex>=m_nAgvNum)
			throw new IllegalArgumentException("变量下标超界："+nIndex+"/"+m_nAgvNum);
		else if (m_szVarType[nIndex]!=1)
			throw new IllegalArgumentException("变量类型错误:"+m_szVarType[nIndex]);
		else
		{
			// The recorded offset is already past the tag, so the 4 value bytes are read directly.
			int nRes=base_math.vtolh(m_pBuff,m_szVarIndex[nIndex]);
			return(nRes);
		}
	}

	public void AddString(String s)
	{
		if (m_bRead)
			throw new IllegalArgumentException("该数据已被设置为只读");
		m_nAgvNum++;
		m_szVarType[m_nAgvNum]=0x83;
		m_szVarIndex[m_nAgvNum]=m_nIndex;
		PushString(s);
		System.arraycopy(base_math.tolh(m_nAgvNum+1),0,m_pBuff,1,4);
	}

	public String GetString(int nIndex)
	{
		if (!m_bRead)
			throw new IllegalArgumentException("写入数据不可读取");
		else if (nIndex>=m_nAgvNum)
			throw new IllegalArgumentException("变量下标超界："+nIndex+"/"+m_nAgvNum);
		else if (m_szVarType[nIndex]!=0x83)
			throw new IllegalArgumentException("变量类型错误:"+m_szVarType[nIndex]);
		else
		{
			// Decodes from just past the 0x83 tag up to the terminator.
			String sRes=base_math.byteToStr(m_pBuff,m_szVarIndex[nIndex]);
			return(sRes);
		}
	}

	public void AddIntVar(int szV[])
	{
		if (m_bRead)
			throw new IllegalArgumentException("该数据已被设置为只读");
		m_nAgvNum++;
		m_szVarType[m_nAgvNum]=0x86;
		m_szVarIndex[m_nAgvNum]=m_nIndex;
		// Writes one nested item: the 0x86 tag, the element count, then each element as a tagged
		// int.
		CopyByte((byte)0x86);
		CopyInt(szV.length);
		for(int i=0;i<szV.length;i++)
			PushNum(szV[i]);
		System.arraycopy(base_math.tolh(m_nAgvNum+1),0,m_pBuff,1,4);
	}

	public void AddIntVar(int szV[][])
	{
		if (m_bRead)
			throw new IllegalArgumentException("该数据已被设置为只读");
		m_nAgvNum++;
		m_szVarType[m_nAgvNum]=0x86;
		m_szVarIndex[m_nAgvNum]=m_nIndex;
		CopyByte((byte)0x86);
		// Each row becomes its own nested 0x86 item, so ragged rows keep their own lengths.
		CopyInt(szV.length);
		for(int i=0;i<szV.length;i++)
		{
			CopyByte((byte)0x86);
			CopyInt(szV[i].length);
			for(int j=0;j<szV[i].length;j++)
				PushNum(szV[i][j]);
		}
		System.arraycopy(base_math.tolh(m_nAgvNum+1),0,m_pBuff,1,4);
	}

	public void AddIntVar(int szV[][][])
	{
		if (m_bRead)
			throw new IllegalArgumentException("该数据已被设置为只读");
		m_nAgvNum++;
		m_szVarType[m_nAgvNum]=0x86;
		m_szVarIndex[m_nAgvNum]=m_nIndex;
		CopyByte((byte)0x86);
		CopyInt(szV.length);
		for(int i=0;i<szV.length;i++)
		{
			CopyByte((byte)0x86);
			CopyInt(szV[i].length);
			for(int j=0;j<szV[i].length;j++)
			{
				CopyByte((byte)0x86);
				CopyInt(szV[i][j].length);
				for(int k=0;k<szV[i][j].length;k++)
					PushNum(szV[i][j][k]);
			}
		}
		System.arraycopy(base_math.tolh(m_nAgvNum+1),0,m_pBuff,1,4);
	}

	public int [] GetIntVar(int nIndex)
	{
		int szV[]=null;
		if (!m_bRead)
			throw new IllegalArgumentException("写入数据不可读取");
		else if (nIndex>=m_nAgvNum)
			throw new IllegalArgumentException("变量下标超界："+nIndex+"/"+m_nAgvNum);
		else if (m_szVarType[nIndex]!=0x86)
			throw new IllegalArgumentException("变量类型错误:"+m_szVarType[nIndex]);
		else
		{
			// The Get methods share the m_nIndex cursor, so each one repositions it before
			// decoding; that lets getters be called in any order and repeatedly.
			m_nIndex=m_szVarIndex[nIndex];
			int num=ReadInt();
			szV=new int[num];
			// Every element must be tagged as an int; any other tag aborts with an exception.
			for(int i=0;i<num;i++)
			{
				int nType=ReadByte();
				if (nType!=1)
					throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
				szV[i]=ReadInt();
			}
		}
		return(szV);
	}

	public int [][] GetIntVar2(int nIndex)
	{
		int szV[][]=null;
		if (!m_bRead)
			throw new IllegalArgumentException("写入数据不可读取");
		else if (nIndex>=m_nAgvNum)
			throw new IllegalArgumentException("变量下标超界："+nIndex+"/"+m_nAgvNum);
		else if (m_szVarType[nIndex]!=0x86)
			throw new IllegalArgumentException("变量类型错误:"+m_szVarType[nIndex]);
		else
		{
			m_nIndex=m_szVarIndex[nIndex];
			int num=ReadInt();
			// Each outer element must itself be a 0x86 item of tagged ints, mirroring
			// AddIntVar(int[][]).
			szV=new int[num][];
			for(int i=0;i<num;i++)
			{
				int nType=ReadByte();
				if (nType!=0x86)
					throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
				int num2=ReadInt();
				szV[i]=new int[num2];
				for(int j=0;j<num2;j++)
				{
					nType=ReadByte();
					if (nType!=1)
						throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
					szV[i][j]=ReadInt();
				}
			}
		}
		return(szV);
	}

	public int [][][] GetIntVar3(int nIndex)
	{
		int szV[][][]=null;
		if (!m_bRead)
			throw new IllegalArgumentException("写入数据不可读取");
		else if (nIndex>=m_nAgvNum)
			throw new IllegalArgumentException("变量下标超界："+nIndex+"/"+m_nAgvNum);
		else if (m_szVarType[nIndex]!=0x86)
			throw new IllegalArgumentException("变量类型错误:"+m_szVarType[nIndex]);
		else
		{
			m_nIndex=m_szVarIndex[nIndex];
			int num=ReadInt();
			// Three levels of 0x86 nesting are expected, matching AddIntVar(int[][][]).
			szV=new int[num][][];
			for(int i=0;i<num;i++)
			{
				int nType=ReadByte();
				if (nType!=0x86)
					throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
				int num2=ReadInt();
				szV[i]=new int[num2][];
				for(int j=0;j<num2;j++)
				{
					nType=ReadByte();
					if (nType!=0x86)
						throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
					int num3=ReadInt();
					szV[i][j]=new int[num3];
					for(int k=0;k<num3;k++)
					{
						nType=ReadByte();
						if (nType!=1)
							throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
						szV[i][j][k]=ReadInt();
					}
				}
			}
		}
		return(szV);
	}

	
	//添加字符串数组
	public void AddStringVar(String szV[])
	{
		if (m_bRead)
			throw new IllegalArgumentException("该数据已被设置为只读");
		m_nAgvNum++;
		m_szVarType[m_nAgvNum]=0x86;
		m_szVarIndex[m_nAgvNum]=m_nIndex;
		// Same layout as AddIntVar, but each element is a 0x83 tag and a zero-terminated string.
		CopyByte((byte)0x86);
		CopyInt(szV.length);
		for(int i=0;i<szV.length;i++)
			PushString(szV[i]);
		System.arraycopy(base_math.tolh(m_nAgvNum+1),0,m_pBuff,1,4);
	}

	//添加字符串数组
	public void AddStringVar(String szV[][])
	{
		if (m_bRead)
			throw new IllegalArgumentException("该数据已被设置为只读");
		m_nAgvNum++;
		m_szVarType[m_nAgvNum]=0x86;
		m_szVarIndex[m_nAgvNum]=m_nIndex;
		CopyByte((byte)0x86);
		CopyInt(szV.length);
		for(int i=0;i<szV.length;i++)
		{
			CopyByte((byte)0x86);
			CopyInt(szV[i].length);
			for(int j=0;j<szV[i].length;j++)
				PushString(szV[i][j]);
		}
		System.arraycopy(base_math.tolh(m_nAgvNum+1),0,m_pBuff,1,4);
	}

	//添加字符串数组
	public void AddStringVar(String szV[][][])
	{
		if (m_bRead)
			throw new IllegalArgumentException("该数据已被设置为只读");
		m_nAgvNum++;
		m_szVarType[m_nAgvNum]=0x86;
		m_szVarIndex[m_nAgvNum]=m_nIndex;
		CopyByte((byte)0x86);
		CopyInt(szV.length);
		for(int i=0;i<szV.length;i++)
		{
			CopyByte((byte)0x86);
			CopyInt(szV[i].length);
			for(int j=0;j<szV[i].length;j++)
			{
				CopyByte((byte)0x86);
				CopyInt(szV[i][j].length);
				for(int k=0;k<szV[i][j].length;k++)
					PushString(szV[i][j][k]);
			}
		}
		System.arraycopy(base_math.tolh(m_nAgvNum+1),0,m_pBuff,1,4);
	}

	//读取字符串数组
	public String[] GetStringVar(int nIndex)
	{
		String szV[]=null;
		if (!m_bRead)
			throw new IllegalArgumentException("写入数据不可读取");
		else if (nIndex>=m_nAgvNum)
			throw new IllegalArgumentException("变量下标超界："+nIndex+"/"+m_nAgvNum);
		else if (m_szVarType[nIndex]!=0x86)
			throw new IllegalArgumentException("变量类型错误:"+m_szVarType[nIndex]);
		else
		{
			// Each element must be a 0x83 string; the cursor advances past each terminator as it
			// goes.
			m_nIndex=m_szVarIndex[nIndex];
			int num=ReadInt();
			szV=new String[num];
			for(int i=0;i<num;i++)
			{
				int nType=ReadByte();
				if (nType!=0x83)
					throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
				szV[i]=ReadString();
			}
		}
		return(szV);
	}

	//读取字符串数组
	public String[][] GetStringVar2(int nIndex)
	{
		String szV[][]=null;
		if (!m_bRead)
			throw new IllegalArgumentException("写入数据不可读取");
		else if (nIndex>=m_nAgvNum)
			throw new IllegalArgumentException("变量下标超界："+nIndex+"/"+m_nAgvNum);
		else if (m_szVarType[nIndex]!=0x86)
			throw new IllegalArgumentException("变量类型错误:"+m_szVarType[nIndex]);
		else
		{
			m_nIndex=m_szVarIndex[nIndex];
			int num=ReadInt();
			szV=new String[num][];
			for(int i=0;i<num;i++)
			{
				int nType=ReadByte();
				if (nType!=0x86)
					throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
				int num2=ReadInt();
				szV[i]=new String[num2];
				for(int j=0;j<num2;j++)
				{
					nType=ReadByte();
					if (nType!=0x83)
						throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
					szV[i][j]=ReadString();
				}
			}
		}
		return(szV);
	}

	//读取字符串数组
	public String[][][] GetStringVar3(int nIndex)
	{
		String szV[][][]=null;
		if (!m_bRead)
			throw new IllegalArgumentException("写入数据不可读取");
		else if (nIndex>=m_nAgvNum)
			throw new IllegalArgumentException("变量下标超界："+nIndex+"/"+m_nAgvNum);
		else if (m_szVarType[nIndex]!=0x86)
			throw new IllegalArgumentException("变量类型错误:"+m_szVarType[nIndex]);
		else
		{
			m_nIndex=m_szVarIndex[nIndex];
			int num=ReadInt();
			szV=new String[num][][];
			for(int i=0;i<num;i++)
			{
				int nType=ReadByte();
				if (nType!=0x86)
					throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
				int num2=ReadInt();
				szV[i]=new String[num2][];
				for(int j=0;j<num2;j++)
				{
					nType=ReadByte();
					if (nType!=0x86)
						throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
					int num3=ReadInt();
					szV[i][j]=new String[num3];
					for(int k=0;k<num3;k++)
					{
						nType=ReadByte();
						if (nType!=0x83)
							throw new IllegalArgumentException("读取数组时，类型错误:"+nType);
						szV[i][j][k]=ReadString();
					}
				}
			}
		}
		return(szV);
	}

	public java.util.Vector GetVector(int nIndex)
	{
		java.util.Vector v=null;
		if (!m_bRead)
			throw new IllegalArgumentException("写入数据不可读取");
		else if (nIndex>=m_nAgvNum)
			throw new IllegalArgumentException("变量下标超界："+nIndex+"/"+m_nAgvNum);
		else if (m_szVarType[nIndex]!=0x86)
			throw new IllegalArgumentException("变量类型错误:"+m_szVarType[nIndex]);
		else
		{
			m_nIndex=m_szVarIndex[nIndex];
			// Decodes a nested item of any mix of ints, strings and deeper nested items.
			v=ReadVector();
		}
		return(v);
	}

	public byte []GetBin(int nIndex)
	{
		byte buf[]=null;
		if (!m_bRead)
			throw new IllegalArgumentException("写入数据不可读取");
		else if (nIndex>=m_nAgvNum)
			throw new IllegalArgumentException("变量下标超界："+nIndex+"/"+m_nAgvNum);
		else if (m_szVarType[nIndex]!=0x85)
			throw new IllegalArgumentException("变量类型错误:"+m_szVarType[nIndex]);
		else
		{
			m_nIndex=m_szVarIndex[nIndex];
			// Progress reports go through OnException with fixed codes, one before and after each
			// step.
			if (m_pLink!=null)
				m_pLink.OnException("bfnd649",nIndex+"/"+m_nIndex);
			int nLength=ReadInt();
			if (m_pLink!=null)
				m_pLink.OnException("bfnd651","ReadInt:"+nLength);
			buf=new byte[nLength];
			// Copies exactly nLength bytes after the length field; a length past the buffer end
			// throws.
			System.arraycopy(m_pBuff,m_nIndex,buf,0,nLength);
			if (m_pLink!=null)
				m_pLink.OnException("bfnd654","arraycopy:"+nLength);			
		}
		return(buf);
	}
 
	private java.util.Vector ReadVector()
	{
		int num=ReadInt();
		// The capacity is the declared count, but the result can be shorter because binary
		// children are left out.
		java.util.Vector pRes=new java.util.Vector(num);
		for(int i=0;i<num;i++)
		{
			int nType=ReadByte();
			switch(nType)
			{
			case 1:
				// Ints are boxed as Integer, strings become String, and nested items become
				// Vector.
				pRes.addElement(new Integer(ReadInt()));
				break;
			case 0x83:
				pRes.addElement(ReadString());
				break;
			case 0x86:
				pRes.addElement(ReadVector());
				break;
			case 0x85:		//二进制数据不放入，跳过
				int nLength=ReadInt();
				m_nIndex+=nLength;
				break;
			}
		}
		return(pRes);
	}

	private void PushNum(int n)
	{
		// Each int is written as a 1 tag followed by its 4 bytes from base_math.tolh.
		CopyByte((byte)1);
		CopyInt(n);
	}

	private void PushString(String s)
	{
		CopyByte((byte)0x83);
		try
		{
			CopyString(s);
		}
		catch(java.io.UnsupportedEncodingException ex)
		{
			// The failure is reported to the link or printed; the 0x83 tag has already been
			// written either way.
			if (m_pLink!=null)
				m_pLink.OnException("bfnd699",ex);
			else
				ex.printStackTrace();
		}
	}

	private void CopyInt(int t)
	{
		System.arraycopy(base_math.tolh(t),0,m_pBuff,m_nIndex,4);
		m_nIndex+=4;
	}
	
	private void CopyByte(byte b)
	{
		m_pBuff[m_nIndex]=b;
		m_nIndex++;
	}

	private void CopyString(String s) throws java.io.UnsupportedEncodingException
	{
		// Encodes with the platform default charset, then adds a 0 terminator; the cursor moves
		// past bytes plus terminator. For example, "ab" advances it by 3.
		System.arraycopy(s.getBytes(),0,m_pBuff,m_nIndex,s.getBytes().length);
		m_pBuff[m_nIndex+s.getBytes().length]=0;
		m_nIndex=m_nIndex+1+s.getBytes().length;
	}

	private int ReadByte()
	{
		// Masks to 0..255 so tags such as 0x83 compare correctly despite Java's signed bytes.
		int t=m_pBuff[m_nIndex]&0xff;
		m_nIndex++;
		return(t);
	}

	private int ReadInt()
	{
		// Decoded with base_math.vtolh, the counterpart of the tolh used when writing.
		int t=base_math.vtolh(m_pBuff,m_nIndex);
		m_nIndex+=4;
		return(t);
	}

	private String ReadString()
	{
		String sRes=base_math.byteToStr(m_pBuff,m_nIndex);
		// Advances by the re-encoded byte length plus 1 for the terminator, to land on the next
		// tag.
		m_nIndex+=sRes.getBytes().length+1;
		return(sRes);
	}

	
}
