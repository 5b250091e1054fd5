/*
 * Converts a Chinese string to pinyin or zhuyin. getPhraseYin first maps characters through the
 * optional JPN.tab table, then normalises them with Pinyin.saveFayinSeq. handleChiStr then splits
 * the text into phrases with Phrase, looks each one up through ReadSys in fillKeyNode, and writes
 * its pinyin through writePhrase into m_splitRetLib, which Pinyin finally turns into the result
 * string. m_bState and m_needRecheck are shared by these steps: any IOException stops all loops,
 * and a failed multi-char phrase is retried from the same start. setReadSysObject and
 * setPinyinObject must be called before getPhraseYin.
 */
package com.dravoro.content.supplypinyin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class InputHandle
{
	public static final String		STR_CLASS_TAG = "BGO->InputHandle.java";
	
	public static final int 		MAX_LEN_STEMSTR = 2000;
	public static short 			m_searchLevelState = 0;	
	private ReadSys					m_readSys;	
	private Phrase 				m_chineseSplit = new Phrase(); 
	private PhraseTree 			m_phraseTree = new PhraseTree();
	private Pinyin 				m_pinYin; 
	private char[]					m_stemStrLib = new char[MAX_LEN_STEMSTR];
	/**
	 * Holds two ints per stem entry, read in pairs at wordIdx * 2 by getStemWordInfo and
	 * swapGroup.
	 */
	private int[]					m_stemPosLib = new int[300];
	private byte[]					m_stemAttrArray;
	private short 					m_stemPointNum; 
	private short 					m_nodeNum;
	private short 					m_preStrKeyNum; 
	/**
	 * Side result of getOneAttrInfo, read by swapGroup right after each call.
	 */
	private int 					m_startIdx; 
	private int					m_preStrEndPos; 
	private StringBuffer			m_splitRetLib;
	private ArrayList<String> 		m_stemLib;
	private ArrayList<DataIDInfo> 	m_nodeLib;

	/**
	 * Null when no readable JPN.tab was found; getPhraseYin then skips the mapping.
	 */
	private RandomAccessFile 		m_rafJpnChar; 

	private boolean 				m_bState; 
	/**
	 * Index 0 is 1 when the last multi-char phrase got no pinyin, so handleChiStr keeps its start;
	 * index 1 holds that phrase's length and the array is passed to getPhrase.
	 */
	private int[]					m_needRecheck;

	public InputHandle()
	{
		m_stemAttrArray = new byte[300];
		m_stemLib = new ArrayList<String>(); 
		m_needRecheck = new int[2];
		try {
			File fJpn = new File(SupplyPinyin.BESTA_DATA_PATH + "JPN.tab");
			// The data-path file wins; the sdcard copy is tried only if that one is missing or
			// unreadable.
			if (!fJpn.exists() || !fJpn.canRead()) {
				fJpn = new File("/sdcard/JPN.tab");
			}
			if (!fJpn.exists() || !fJpn.canRead()) {
				m_rafJpnChar = null;
			} else {
				m_rafJpnChar = new RandomAccessFile(fJpn, "r");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void deInputHandle() throws IOException
	{
		if (m_rafJpnChar != null) {
			m_rafJpnChar.close();
		}
		m_phraseTree.dePhraseTree(); 
		m_chineseSplit.dePhrase();
	}
	
	/**
	 * Only the first non-null object is kept; later calls are ignored.
	 */
	public void setReadSysObject(ReadSys readSys)
	{
		if (null == m_readSys) {
			m_readSys = readSys;
		}
	}
	
	public void setPinyinObject(Pinyin pinyin)
	{
		if (null == m_pinYin) {
			m_pinYin = pinyin;
		}
	}

	public String getPhraseYin(char[] inputChn, int type)
	{
		byte[] tempJ = new byte[2];
		StringBuffer resultStr = null;
		m_nodeNum = 0;
		m_stemPointNum = 0;
		m_bState = true;
		int len = inputChn.length;

		// Substitute characters through the JPN.tab mapping table, when present.
		if (m_rafJpnChar != null) {
			try {
				for (int i = 0; i < len; i++) {
					// Each char has a 2-byte little-endian entry at offset char * 2, so char
					// 0x4E2D reads at 0x9C5A; a zero entry keeps the original char.
					m_rafJpnChar.seek(inputChn[i] * 2);
					m_rafJpnChar.read(tempJ);
					char ch = DataDecoder.byteArrayToChar(tempJ, 0);
					if (ch != 0) {
						inputChn[i] = ch;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// One node is preallocated per input char, before saveFayinSeq can change the length.
		m_nodeLib = new ArrayList<DataIDInfo>(len);
		for (int i = 0; i < len; i++) {
			m_nodeLib.add(new DataIDInfo());
		}

		char[] temp = m_pinYin.saveFayinSeq(inputChn, len);
		len = temp.length;
		// tempInput ends with one extra zero char, so handleChiStr and initSearch see length len +
		// 1 while the loop below stops at len.
		char[] tempInput = new char[len + 1];
		System.arraycopy(temp, 0, tempInput, 0, len);

		m_splitRetLib = new StringBuffer(len * 3);
		StringBuffer pinyinStr = new StringBuffer(len * 7);
		StringBuffer zhuyinStr = new StringBuffer(len * 7);

		int nextBeginPos = 0;
		// handleChiStr returns where it stopped, and scanning resumes there until the whole
		// sequence is consumed, or until a read error clears m_bState.
		while (m_bState && nextBeginPos < len) {
			nextBeginPos = handleChiStr(tempInput, nextBeginPos);
		}

		if (m_bState == true) {
			m_bState = m_pinYin.getPinyinString(pinyinStr, m_splitRetLib);
			resultStr = pinyinStr;
			// PHRASE_ZHUYIN converts the pinyin to zhuyin, and any other type returns pinyin.
			if (m_bState == true && type == SupplyPinyin.PHRASE_ZHUYIN) {
				m_bState = m_pinYin.pinyin2Zhuyin(zhuyinStr, pinyinStr);
				resultStr = zhuyinStr;
			}
		}
		
		String ret = null;
		// A failed or empty result is returned as null, not "".
		if(resultStr != null && resultStr.length() > 0){
			ret = resultStr.toString();
		}
		return ret;
	}                                               

	public boolean isChineseCode(char ch)
	{
		if (ch >= 0x3400 && ch <= 0x9fa5) {
			return true;
		}
		return false;
	}   

	private int handleChiStr(char[] inputData, int startPos)
	{
		int phraseEndPos;
		m_chineseSplit.initSearch(inputData, startPos,inputData.length);
		
		int keyLen = 0;
		int realLen=0;

		// Ends when getPhrase returns 0 or a read error clears m_bState. While m_needRecheck[0] is
		// 1, startPos is not advanced, so getPhrase is asked again from the same start.
		while (m_bState) {
			try {
				phraseEndPos = m_chineseSplit.getPhrase(startPos, m_needRecheck);
				if (phraseEndPos == 0) {
					break;
				}

				keyLen = phraseEndPos - startPos;

				// A positive result from checkChiPhrase replaces the phrase length and end that
				// getPhrase gave.
				realLen = m_readSys.checkChiPhrase(inputData, startPos, keyLen);
				if (realLen > 0) {
					keyLen = realLen;
					phraseEndPos = startPos + realLen;
				}

				fillKeyNode(inputData, startPos, keyLen, (short)1, (byte)0);

				// Example: start 2, end 5, and no pinyin for the 3-char phrase set the flag, so
				// startPos stays 2 and getPhrase is asked again.
				if (m_needRecheck[0] != 1) {
					startPos = phraseEndPos;
				}
			} catch (IOException e) {
				e.printStackTrace();
				m_bState = false;
			}
		}
		return startPos;
	}

	private boolean fillKeyNode(char[] inputData, int startPos, int keyLen, short langType, byte isPreStrDat)
	{
		DataIDInfo pNode;
		try {
			int ulID = -1;
			int stemID;
			int ulOffset;
			char[] inputChiPtr;
			int relatePos;
			String strKey = new String(inputData, startPos, keyLen);
			ulID = m_readSys.findKeywordID(strKey, keyLen, langType);

			// An unknown keyword still goes through writePhrase with id -1, but no node is filled.
			if (ulID == -1) {
				inputChiPtr = strKey.toCharArray();
				relatePos = -1;
				writePhrase(inputChiPtr, ulID, relatePos);
				return false;
			} else {
				// The flag is cleared here and set again only if writePhrase then fails.
				m_needRecheck[0] = 0;
				
				// Clearing the list stops stems gathered for an earlier keyword from matching this
				// one.
				m_stemLib.clear();
				stemID = ReadSys.getIDTypeStemID(ulID);
				m_readSys.getAllRelatedWord(inputData, startPos, keyLen, stemID, langType);

				relatePos = getRelatePos(strKey, m_stemLib);
				// When the keyword is not among the stems, index 0 is used.
				if (relatePos ==(-1)) {
					relatePos = 0; 
				}
				
				ulOffset = ReadSys.getIDTypeKeywordID(ulID);
				inputChiPtr = strKey.toCharArray();

				if (writePhrase(inputChiPtr, ulOffset, relatePos) == true) {
					// A node is filled only when pinyin was written, so m_nodeNum counts written
					// keywords.
					pNode = m_nodeLib.get(m_nodeNum);
					pNode.dwKeywordId = ReadSys.getIDTypeKeywordID(ulID);
					pNode.dwRefId = -1;
					pNode.isPhrase = 0;
					pNode.isPreString = isPreStrDat;
					pNode.isRepeatFlag = false;
					pNode.langType = langType;
					pNode.ucState = ReadSys.getIDTypePhraseFlag(ulID);
					m_nodeNum++;
				}
			}
		} catch (IOException e) {
			System.out.println("Exception: findKeywordID()");
			e.printStackTrace();
			m_bState = false;
			return false;
		}
		// False signals that the 300-entry stem arrays are full.
		if (m_stemPointNum == 300) {
			return false;
		}
		return true;
	}

	private int getRelatePos(String keyword, ArrayList<String> stemLib)
	{
		int ret = -1;
		String stem;
		int n = stemLib.size();

		for (int i = 0; i < n; i++) {

			stem = stemLib.get(i);
			if (keyword.equals(stem)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	private boolean writePhrase(char[] pKeyword, int dwId, int relatePos)
	{
		// Zero means no pinyin was found; a single char is marked not-found and the flag cleared,
		// so the caller moves past it instead of retrying.
		if (m_pinYin.getPinyinSeq(pKeyword, dwId, relatePos) == 0) {
			m_needRecheck[0] = 1;
			m_needRecheck[1] = pKeyword.length;
			if (pKeyword.length == 1) {
				m_splitRetLib.append(SupplyPinyin.FLAG_NOT_FIND);
				m_splitRetLib.append("/N");
				m_needRecheck[0] = 0;
			}
			return false;
		}
		m_splitRetLib.append(pKeyword);
		// Each segment, found or not, is followed by "/N".
		m_splitRetLib.append("/N");
		m_needRecheck[0] = 0;
		return true;
	} 

	public void fillStemStr(char[] pText, int startPos, int relatedTextLen)
	{
		int beginPos = startPos;
		for (int i = 0; i < relatedTextLen; ++i) {
			// Example: "AB\0C\0" with length 5 adds "AB" and "C"; text after the last '\0' is not
			// added.
			if (pText[startPos + i] == '\0') {
				m_stemLib.add(new String(pText, beginPos, startPos + i - beginPos));
				beginPos = startPos + i + 1;
			}
		}
	}
	
	int getOneAttrInfo(int StemID)
	{
		int CurrentGroupNum;
		boolean isFirstWord = true;

		CurrentGroupNum = 0;
		for (int i = 0; i < m_stemPointNum; i ++) {
			// Counts entries in the first m_stemPointNum slots that carry StemID; m_startIdx is
			// set to the first match and left unchanged when none match.
			if (m_stemAttrArray[i] == StemID) {
				CurrentGroupNum ++;
				if (isFirstWord == true) {
					m_startIdx = i;
					isFirstWord = false;
				}
			}
		}

		return CurrentGroupNum;
	}

	void swapGroup(int curStemID, int nxtStemID, int[] oneStemWord, byte[] oneStemAttr)
	{
		int curStemNum, nxtStemNum;
		int curStartIdx, nxtStartIdx;

		curStemNum = getOneAttrInfo(curStemID);
		curStartIdx = m_startIdx;

		nxtStemNum = getOneAttrInfo(nxtStemID);
		nxtStartIdx = m_startIdx;

		// The current group is copied out, the next group is moved to the current start, and the
		// current group is put after it: attrs [1,1,2,2,2] become [2,2,2,1,1]. This assumes the
		// next group directly follows the current one.
		System.arraycopy(m_stemPosLib, curStartIdx * 2, oneStemWord, 0, curStemNum * 2);
		System.arraycopy(m_stemPosLib, nxtStartIdx * 2, m_stemPosLib, curStartIdx * 2, nxtStemNum * 2);
		System.arraycopy(oneStemWord, 0, m_stemPosLib, (curStartIdx + nxtStemNum) * 2, curStemNum * 2);

		System.arraycopy(m_stemAttrArray, curStartIdx, oneStemAttr, 0, curStemNum);
		System.arraycopy(m_stemAttrArray, nxtStartIdx, m_stemAttrArray, curStartIdx, nxtStemNum);
		System.arraycopy(oneStemAttr, 0, m_stemAttrArray, curStartIdx + nxtStemNum, curStemNum);
	}

	public short getValidKeywordNum()
	{
		return m_nodeNum;
	}

	public short getPreStringIDNum()
	{
		return m_preStrKeyNum;
	}

	public short getStemPointNum()
	{
		return m_stemPointNum;
	}

	public char[] getStemStringLib()
	{
		return m_stemStrLib;
	}

	public byte getStemWordInfo(short wordIdx, int[] stemWordInfo)
	{
		stemWordInfo[0] = m_stemPosLib[wordIdx * 2];
		stemWordInfo[1] = m_stemPosLib[wordIdx * 2 + 1];
		return m_stemAttrArray[wordIdx];
	}

	public int getFirstChiPhraseID(int nIndex)
	{
		// Only langType 1 nodes give an id; fillKeyNode sets dwRefId to -1.
		if (m_nodeLib.get(nIndex).langType != 1) {
			return -1;
		}
		return m_nodeLib.get(nIndex).dwRefId;
	}

	public short getSearchType(int nIndex)
	{
		// Returns 1 only when a pre-string end position is set and the node is flagged as
		// pre-string.
		if (m_preStrEndPos > 0 && m_nodeLib.get(nIndex).isPreString ==1) {
			return 1;
		}
		return (-1);
	}
	
	public DataIDInfo getDataIDInfo(int idx)
	{
		// Slots at m_nodeNum and beyond are preallocated but not filled, so null is returned for
		// them.
		if (idx < m_nodeNum) {
			return m_nodeLib.get(idx);
		} else {
			return null;
		}
	}

	public int getPreStrEndPos()
	{
		return m_preStrEndPos;
	}

	public boolean isExistPreStringFlag()
	{
		if (m_preStrEndPos > 0) {
			return true;
		} else {
			return false;
		}
	} 
}
