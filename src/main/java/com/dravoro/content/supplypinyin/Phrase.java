/*
 * Finds the longest dictionary phrase that starts at a given position of a char array, using a
 * read-only binary file from the data path or, failing that, /sdcard. The file's 20-byte header
 * gives a code-map offset and the range of char codes it covers. Each code-map entry points to a
 * tree of 8-byte nodes for words that begin with that char. initSearch must run before getPhrase,
 * which walks the tree one level per char. Every read reuses m_treeInf and m_phraseNodeData, so
 * each lookup overwrites the last node read.
 */
package com.dravoro.content.supplypinyin;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Phrase
{
	public static final int PHRASE_FILE_HEAD_SIZE = 20;

	protected int m_dwStructSize;
	protected byte[] m_fileFlag = new byte[4];
	protected int m_codeMapOffset;
	protected int m_minCodeValue;
	protected int m_maxCodeValue;
	
	public static final int CODE_MAP_DATA_SIZE = 8;
	
	public static final byte STEP_NORMAL = 0x00;
	/**
	 * Node step flag value; if a phrase node carries it, getPhrase keeps the longer match even
	 * when InputHandle.m_searchLevelState is below 1.
	 */
	public static final byte STEP_SPECIAL = 0x01;

	public boolean m_isUsable;

        private RandomAccessFile m_rafPhrase ;

	int m_treeBeginAddr;
	int m_nodeNum;

	char m_curStr[];
	char m_outPutBuf[];
	int m_phraseNum;
	int m_prePos;
	int m_startPos;
	int m_endPos;
	PhraseNodeData m_phraseNodeData;
	byte m_treeInf[];
	
	public Phrase()
	{
		try{
			m_isUsable = false;
			File fl = new File(SupplyPinyin.BESTA_DATA_PATH + "GBSPhrase.bin");
			if ( !fl.exists() || !fl.canRead() ) {
				fl = new File("/sdcard/GBSPhrase.bin");
			}
			if ( fl.exists() && fl.canRead() ) {
				byte[] b = new byte[PHRASE_FILE_HEAD_SIZE];
				
				m_rafPhrase = new RandomAccessFile(fl, "r");
				m_rafPhrase.read(b,0,PHRASE_FILE_HEAD_SIZE);
				initStructMember(b,0);
				m_outPutBuf = new char[32];	
				m_phraseNodeData = new PhraseNodeData();
				m_treeInf = new byte[CODE_MAP_DATA_SIZE];
				m_isUsable = true;
			}
		}catch(IOException e){
			Log.d("Phrase.java", "Open GBSPhrase.bin fail!");
			e.printStackTrace();
		}
	}
	
	public void dePhrase() throws IOException
	{
		if ( m_rafPhrase != null ) {
			m_rafPhrase.close();
			m_rafPhrase = null;
		}
	}
	
	/**
	 * Reads five 4-byte header fields in order from nOffset, so byteBuf needs at least nOffset +
	 * 20 bytes; the flag is copied raw and the rest are decoded by DataDecoder.
	 */
	public void initStructMember( byte[] byteBuf, int nOffset )
	{
		int nIdx = nOffset;
		
		m_dwStructSize = DataDecoder.byteArrayToInt_4bytes(byteBuf,nIdx); nIdx += 4;
		System.arraycopy(byteBuf,nIdx,m_fileFlag,0,4); nIdx += 4;
		m_codeMapOffset = DataDecoder.byteArrayToInt_4bytes(byteBuf,nIdx); nIdx += 4;
		m_minCodeValue = DataDecoder.byteArrayToInt_4bytes(byteBuf,nIdx); nIdx += 4;
		m_maxCodeValue = DataDecoder.byteArrayToInt_4bytes(byteBuf,nIdx); nIdx += 4;
	}

	public void initSearch( char[] curStr, int startPos, int endPos )
	{
		m_curStr = curStr;
		m_startPos = startPos;
		m_endPos = endPos;
		m_phraseNum = 0;
	}
	
	/**
	 * Returns the index just past the phrase found at curPos, curPos + 1 when no longer phrase
	 * matches, and 0 when curPos is at the end or on a zero char. Example with staPos 0 and endPos
	 * 5: i runs 1 to 3; if chars 1 and 2 match and the node for char 2 is flagged as a phrase, the
	 * result is 3 and m_prePos is 3.
	 */
	public int getPhrase( int curPos, int needRecheck[] ) throws IOException
	{
		int retPoint = 0;
		int nextPoint;
		int staPos;
		int endPos;
		
		staPos = curPos;
		endPos = m_endPos;
		
		if ( curPos == endPos || m_curStr[curPos] == 0x00 )
			return retPoint;

		if ( needRecheck[0] == 1 )
		{
			endPos = needRecheck[1];
		}
		
		nextPoint = staPos + 1;//Look for the next word

		boolean isPhraseSpeStep = false;
		if ( resetTreeBeginAddr(m_curStr[staPos]) )
		{
			int nCurBeginAddr = m_treeBeginAddr;
			int nTreeBeginAddr = m_treeBeginAddr;
			int nCurNodeNum = m_nodeNum;
			boolean isFind = false;
			for ( int i = staPos+1 ; i < (endPos-1) ; i++ )//call the function of searching data in current level
			{
				isFind = searchCurLevelData(m_curStr[i],nCurBeginAddr,nCurNodeNum);
				if ( !isFind  )//didn't find the char
					break;
				//to find a word which can be a phrase.
				nCurBeginAddr = nTreeBeginAddr + m_phraseNodeData.getNextLveDataPos()*PhraseNodeData.PHRASE_NODE_DATA_SIZE;
				nCurNodeNum = m_phraseNodeData.getNextLveNodeNum();
				if( m_phraseNodeData.isPhrase()>0  )
				{
					nextPoint = i + 1;
					if ( m_phraseNodeData.getStepFlag()==STEP_SPECIAL )// wait on to find the phrase
						isPhraseSpeStep = true;

				}
			}
			// With the level state below 1 and no special-step phrase seen, any longer match is
			// dropped and one char is consumed. SupplyPinyin sets the state to 2, which keeps the
			// match.
			if ( InputHandle.m_searchLevelState < 1 && isPhraseSpeStep==false )
				nextPoint = staPos + 1;
		}

		m_prePos = nextPoint - staPos;

		retPoint = nextPoint;
		return retPoint;
	}


	/**
	 * Reads the 8-byte code-map entry for curChar: a 4-byte tree start and a 2-byte node count at
	 * offset 4. With min code 0x4E00, the char 0x4E02 is read at codeMapOffset + 16. Chars outside
	 * the range return false, and getPhrase then consumes one char.
	 */
	private boolean resetTreeBeginAddr( char curChar ) throws IOException
	{
		long dwOffAddr;
		byte[] treeInf = m_treeInf;
		
		if (m_minCodeValue <= curChar && m_maxCodeValue >= curChar)
		{
			dwOffAddr = m_codeMapOffset + (curChar-m_minCodeValue)*CODE_MAP_DATA_SIZE;
      m_rafPhrase.seek( dwOffAddr );
			m_rafPhrase.read( treeInf,0,CODE_MAP_DATA_SIZE);
      m_treeBeginAddr = DataDecoder.byteArrayToInt_4bytes(treeInf,0);
			m_nodeNum=DataDecoder.byteArrayToInt_2bytes(treeInf,4);
      return true;
    }
    return false;	
	}


	/**
	 * Binary search that needs the level's nodes sorted by ascending code value; on true,
	 * m_phraseNodeData holds the matching node for getPhrase.
	 */
	private boolean searchCurLevelData( int curChar, long dwCurLveBeginAddr, int nCurLveNodeNum ) throws IOException
	{
		int low;
		int high;
		int middle = 0;
		int flag = 0;

		boolean isFind = false;
	
		// flag starts at 0, so without this early return an empty level would report a match.
		if (nCurLveNodeNum ==0 )
			return false;
		
		low = 0;
		high = nCurLveNodeNum -1;
		
		while ( low <= high )
		{
			middle = (low + high)>>1;
			readOneNode(dwCurLveBeginAddr+ middle*PhraseNodeData.PHRASE_NODE_DATA_SIZE);
			flag = curChar -m_phraseNodeData.getCodeValue();

			if ( flag < 0  )
				high = middle - 1;
			else if ( flag > 0 )
				low = middle + 1;
			else
				break ;
		}

		if ( flag == 0 )//find it
			isFind = true;

		return isFind;
	}


	private boolean readOneNode( long dwNodeAddr ) throws IOException
	{
	            m_rafPhrase.seek( dwNodeAddr );

	            m_rafPhrase.read(m_phraseNodeData.m_dataBuf,0,PhraseNodeData.PHRASE_NODE_DATA_SIZE);
		return true;
	}

	/**
	 * View over one 8-byte node: code value at bytes 0-1, next-level position at 2-3, next-level
	 * node count at 4-5, step flag at 6 and phrase flag at 7.
	 */
	public class PhraseNodeData
	{
    public static final int PHRASE_NODE_DATA_SIZE	=	8;

    public byte m_dataBuf[];
		
		public PhraseNodeData(  )
		{
			m_dataBuf = new byte[PHRASE_NODE_DATA_SIZE];
		}
		
		public int getCodeValue()
		{
			return DataDecoder.byteArrayToInt_2bytes( m_dataBuf, 0 );
		}
		
		public int getNextLveDataPos()
		{
			return DataDecoder.byteArrayToInt_2bytes( m_dataBuf, 2 );
		}
		
		public int getNextLveNodeNum()
		{
			return DataDecoder.byteArrayToInt_2bytes( m_dataBuf, 4 );
		}
		
		public byte getStepFlag()
		{
			return m_dataBuf[6];
		}
		
		public byte isPhrase()
		{
			return m_dataBuf[7];
		}
		
	}
}
