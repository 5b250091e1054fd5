/*
 * Turns Chinese keywords into pinyin text, and optionally into zhuyin, by reading binary lookup
 * tables from data files. The constructor opens up to five read-only files, and setPinyinTab picks
 * the simplified or traditional pair, parses the three file headers and loads the pinyin string
 * zone into memory. For each conversion, saveFayinSeq runs first: it strips @@/@$ pronunciation
 * markers, sizes m_pAllPinyinSeq and resets its fill count m_pAllSeqNum. Each getPinyinSeq call
 * then appends one word's pinyin IDs and a FLAG_BREAK to that shared buffer. getPinyinString turns
 * the buffer into '․'-separated pinyin, and pinyin2Zhuyin can map that output to zhuyin; dePinyin
 * closes the files.
 */
package com.dravoro.content.supplypinyin;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shared buffers and counters carry state from one call to the next, so one instance handles one
 * conversion sequence at a time.
 */
public class Pinyin {
	private static final String STR_CLASS_TAG = "BGO->Pinyin.java";
	private boolean m_pinyinTabIsValid;
	private int m_langType;
	/**
	 * Only an alias, set in iniTab; dePinyin nulls it without closing, because the CN or TW field
	 * it copies is closed on its own.
	 */
	private RandomAccessFile m_pFileHandle; //对应于m_pCNFileHandle 或 m_pTWFileHandle
	private RandomAccessFile m_pAppFileHandle; //对应于m_pCNAppFileHandle 或 m_pTWAppFileHandle
	private RandomAccessFile m_pCNFileHandle;
	private RandomAccessFile m_pTWFileHandle;
	private RandomAccessFile m_pCNAppFileHandle;
	private RandomAccessFile m_pTWAppFileHandle;
	/**
	 * One table serves both language types; iniTab reads its header and zyTokenToPYToken reads its
	 * hash table and pinyin string slots.
	 */
	private RandomAccessFile m_pFY2PYHandle;
	
	private PinyinFileHead m_pFileHead;
	private AppendFileHead m_pAppFileHead;
	private FY2PYFileHead m_pFY2PYHead;

	/**
	 * Filled by iniTab from the string zone; getPinyinString finds an ID's zero-terminated pinyin
	 * at index ID * m_dwMaxWordPinyinLength.
	 */
	private char m_pPinyinZoneString[];//拼音字符串缓冲区
	private char m_pAllPinyinSeq[]; //分解内容所对应的备用拼音ID序列缓冲区
	/**
	 * Indexed by tone digit: entries 0 and 1 are 0, and pinyin2Zhuyin only appends an entry for
	 * digits 2 to 5.
	 */
	private static final char[] m_zhuyinTone = {0,0,0x02CA, 0x02C7, 0x02CB, 0x02D9};
	private HashMap<String,String> m_py2zyMap;//拼音转注音多字节拼音索引表
	/**
	 * Built by saveFayinSeq; getPinyinString later rewrites each entry's index to a position in
	 * m_pAllPinyinSeq.
	 */
	private ArrayList<VoiceSeqInf> m_defaultVoiceSeq;//指定音序缓冲区
	/**
	 * getVoiceSeq scans only the first m_seqNum list entries, so this must match the markers saved
	 * by the latest saveFayinSeq.
	 */
	private int m_seqNum; //指定音序的个数

	int m_dwDefaultVoiceSize; //指定音序缓冲区实际大小（单位为byte）
	int m_dwDefaultVoiceMaxSize; //指定音序缓冲区最大大小
	int m_dwAllPinyinSeqMaxSize; //所有分解内容所对应的备用拼音ID序列的总大小（单位为char）
	int m_pAllSeqNum;//pAllPinyinSeq中共有拼音音式ID序列（不包括分隔标志'\FFFF'）的个数
	/**
	 * Scratch copy of one ID's alternatives block; getPinyinSeq grows it when a block needs more
	 * room and never shrinks it.
	 */
	char m_pTempSeq[]; //临时拼音序列缓冲区
	byte[] m_pTempSeqBuf;//临时拼音序列中间缓冲区，用来辅助把取出的byte数据转换成UNICODE格式
	int m_dwTempSeqSize; //临时拼音序列缓冲区大小
	char m_pTempString[];//临时存放拼音字符串的缓冲区
	
	/**
	 * Holds two consecutive 4-byte ID-zone offsets, whose difference gives the byte length of one
	 * block.
	 */
	byte[] m_bufAddr;//辅助用来读取偏移地址
	
	//处理类似音时用到的注音到拼音的转换对照表，以String形式保存
	private static final String[] G_SpecialZhuyin1 ={
		"hm5", "CA7", "hng5", "CP/7", "ng2", "P/6", "ng3", "P/3", "ng4","P/4"};
	//处理类似音时用到的两个拼音对照表，以String形式保存
	private static final String[] G_SpecialZhuyin2 ={
		"hng5", "hm5", "n2", "ng2", "n3", "ng3", "n4", "ng4"};
	
	/**
	 * @ClassName: VoiceSeqInf
	 * @Description: 发音索引 VOICE_SEQ_INF
	 */
	class VoiceSeqInf{
		/**
		 * saveFayinSeq copies six chars here: '@', then '@' or '$', then four more; the seventh
		 * slot keeps its default of 0.
		 */
		public char pVoiceSeq[];//对应于一个发音符号
		/**
		 * Set first to the number of output chars before the marker in the stripped text, then
		 * remapped by getPinyinString.
		 */
		public int index;//此发音符号在多字节拼音缓冲区中的索引
		public VoiceSeqInf(){
			pVoiceSeq = new char[7];
		}
	}
	
	/**
	 * Each of the five files is looked up in BESTA_DATA_PATH first and then on /sdcard. A missing
	 * file leaves its handle null, and iniTab later treats a null handle as failure. If an open
	 * throws, the remaining opens and the header objects below are skipped, so those fields stay
	 * null.
	 */
	public Pinyin(){
		try{
			File f = null;
			//1.PinyinTab.dat 简体中文拼音文件
			f=new File(SupplyPinyin.BESTA_DATA_PATH+"PinyinTab.dat");
			if(!(f.exists() && f.canRead()))
				f=new File("/sdcard/PinyinTab.dat");
			if ((f.exists() && f.canRead())){
				m_pCNFileHandle = new RandomAccessFile(f, "r");
			}
			
			//2.PinyinTabTW.dat 繁体中文拼音文件
			f=new File(SupplyPinyin.BESTA_DATA_PATH+"PinyinTabTW.dat");
			if(!(f.exists() && f.canRead()))
				f=new File("/sdcard/PinyinTabTW.dat");
			if ((f.exists() && f.canRead())){
				m_pTWFileHandle = new RandomAccessFile(f, "r");
			}
			
			//3.AppendPinyin.dat 简体中文拼音备用对照表
			f=new File(SupplyPinyin.BESTA_DATA_PATH+"AppendPinyin.dat");
			if(!(f.exists() && f.canRead()))
				f=new File("/sdcard/AppendPinyin.dat");
			if ((f.exists() && f.canRead())){
				m_pCNAppFileHandle = new RandomAccessFile(f, "r");
			}
			
			//4.AppendPinyinTW.dat 繁体中文拼音备用对照表
			f=new File(SupplyPinyin.BESTA_DATA_PATH+"AppendPinyinTW.dat");
			if(!(f.exists() && f.canRead()))
				f=new File("/sdcard/AppendPinyinTW.dat");
			if ((f.exists() && f.canRead())){
				m_pTWAppFileHandle = new RandomAccessFile(f, "r");
			}
			
			//5.zy2pystr.bin 注音转拼音备用查询表
			f=new File(SupplyPinyin.BESTA_DATA_PATH+"zy2pystr.bin");
			if(!(f.exists() && f.canRead()))
				f=new File("/sdcard/zy2pystr.bin");
			if ((f.exists() && f.canRead())){
				m_pFY2PYHandle = new RandomAccessFile(f, "r");
			}
			
			// The header objects are reused: iniTab refills them on every language switch.
			m_pFileHead = new PinyinFileHead();
			m_pAppFileHead = new AppendFileHead();
			m_pFY2PYHead = new FY2PYFileHead();
			
			m_pTempString = new char[10];
			m_dwTempSeqSize = 0;
			m_bufAddr = new byte[8];
			m_py2zyMap = null;
			m_defaultVoiceSeq = null;
			m_seqNum = 0;
		} catch (IOException e) {
			Log.d("Pinyin.java", "Open *pinyin.dat fail!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes only the five handles this instance opened; the two aliases are just cleared. No
	 * method here reopens the files.
	 */
	public void dePinyin() throws IOException{
		if(m_pFileHandle!=null)
			m_pFileHandle = null;
		if(m_pAppFileHandle!=null)
			m_pAppFileHandle=null;
		if(m_pCNFileHandle!=null){
			m_pCNFileHandle.close();
			m_pCNFileHandle = null;
		}
		if(m_pTWFileHandle!=null){
			m_pTWFileHandle.close();
			m_pTWFileHandle = null;
		}
		if(m_pCNAppFileHandle!=null){
			m_pCNAppFileHandle.close();
			m_pCNAppFileHandle=null;
		}
		if(m_pTWAppFileHandle!=null){
			m_pTWAppFileHandle.close();
			m_pTWAppFileHandle=null;
		}
		if(m_pFY2PYHandle!=null){
			m_pFY2PYHandle.close();
			m_pFY2PYHandle=null;
		}
	}
	
	/**
	 * @Title: setPinyinTab
	 * @param: langType 要切换到的新的语言类别
	 */
	public boolean setPinyinTab(int langType){
		// Re-reads the tables only when they are invalid or the language changes, so calling it
		// with the current language is cheap.
		if (m_pinyinTabIsValid && (m_langType == langType))
			return true;
		else
			return iniTab(langType);
	}
	
	/**
	 * Clears m_pinyinTabIsValid first, so every early return leaves the tables marked invalid. It
	 * then reads the pinyin header, requires the append and FY2PY handles, reads their headers and
	 * loads the string zone.
	 */
	private boolean iniTab(int langType){
		try{
			m_pFileHandle = null;
			m_pinyinTabIsValid = false;
			// Any other langType leaves m_pFileHandle null, which the check below turns into a
			// false return.
			if(langType == SupplyPinyin.LANGTYPE_CN){//简体中文
				m_pFileHandle = m_pCNFileHandle;
				m_pAppFileHandle=m_pCNAppFileHandle;
			}
			else if(langType == SupplyPinyin.LANGTYPE_TW){//繁体中文
				m_pFileHandle = m_pTWFileHandle;
				m_pAppFileHandle=m_pTWAppFileHandle;
			}
			else
				Log.e(STR_CLASS_TAG, "Error Language Type!");
			
			if (m_pFileHandle == null){
				Log.e(STR_CLASS_TAG, "m_pFileHandle is null!");
				return false;
			}
			m_langType = langType;
			
			//initialize PinyinFileHead structure
			byte[] tempBuf = new byte[PinyinFileHead.PINYIN_FILE_HEAD_SIZE];
			// tempBuf is sized for the 44-byte pinyin header, the largest of the three, so it can
			// be reused for the 12-byte and 28-byte headers.
			m_pFileHandle.seek(0);
			m_pFileHandle.read(tempBuf, 0, PinyinFileHead.PINYIN_FILE_HEAD_SIZE);
			m_pFileHead.initStructMember(tempBuf,0);
			
			//initialize AppendFileHead structure
			if (m_pAppFileHandle == null || m_pFY2PYHandle == null)
				return false;
			m_pAppFileHandle.seek(0);
			m_pAppFileHandle.read(tempBuf, 0, AppendFileHead.APPEND_FILE_HEAD_SIZE);
			m_pAppFileHead.initStructMember(tempBuf,0);
			
			//initialize FY2PYFileHead structure
			m_pFY2PYHandle.seek(0);
			m_pFY2PYHandle.read(tempBuf, 0, FY2PYFileHead.FY2PY_FILE_HEAD_SIZE);
			m_pFY2PYHead.initFY2PYFileHead(tempBuf, 0);
			
			//initialize m_pPinyinZoneString buffer
			int len = m_pFileHead.m_dwStringZoneSize;
			// Rejects a negative size or address, or a zone that runs past the file end. The sum
			// is taken as a long so that a large address plus a length cannot wrap to a negative
			// int.
			if (len < 0 || m_pFileHead.m_dwStringZoneAddr < 0
					|| (long) m_pFileHead.m_dwStringZoneAddr + len > m_pFileHandle.length()) {
				Log.e(STR_CLASS_TAG, "Invalid string zone!");
				return false;
			}
			tempBuf = new byte[len];
			// Halving the byte count gives the UTF-16 char count; an odd byte count drops the last
			// byte.
			len = len/2;//now, len indicate the number of chars.
			m_pPinyinZoneString = new char[len];
			m_pFileHandle.seek(m_pFileHead.m_dwStringZoneAddr);//locate to the offset(int terms of byte)
			m_pFileHandle.read(tempBuf, 0, m_pFileHead.m_dwStringZoneSize);
			for(int i=0;i<len;i++){
				m_pPinyinZoneString[i] = DataDecoder.byteArrayToChar(tempBuf, i*2);
			}
			
			//清除分解内容的拼音索引缓冲区
			//注意：该缓冲区将在saveFayinSeq函数中被分配内存空间
			m_pAllPinyinSeq = null;
			//用来保存分解内容所对应的备用拼音ID序列缓冲区的大小
			m_pAllSeqNum = 0;
			// Only this path marks the tables valid. Because m_pAllPinyinSeq was just cleared,
			// saveFayinSeq must run before any getPinyinSeq call.
			m_pinyinTabIsValid = true;
			return true;
		}
		catch(IOException e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @param: inChn[In]要处理的缓冲区
	 * m_seqNum OUT
	 * m_defaultVoiceSeq OUT
	 * m_pAllPinyinSeq OUT
	 * return 保存拼音时对应的接口。。返回的时纯汉字和纯拼音信息。
	 */
	public char[] saveFayinSeq(char[] inChn,int bufLen){
		
		char[] ret;
		m_seqNum = 0; // 分解内容所对应的备用拼音其中启用多字节的个数
		
		// 计算需要保存的音序的个数
		int SeqNum = 0;
		// First pass counts markers: '@' followed by '@' or '$', with at least six chars after it
		// (i+6 < bufLen). Adding 5 plus the loop's increment skips six chars. For example, in
		// "ab@@wxyzc" (length 9), i=2 qualifies because 8 < 9, and scanning resumes at i=8.
		for (int i = 0; i < bufLen; i++) {
			if (inChn[i] == '@') {// 判断多字节缓冲区中的当前字符是否为指定音序标志符(@@或@$)
				if (i + 6 < bufLen && (inChn[i + 1] == '@' || inChn[i + 1] == '$')) {
					SeqNum++; 
					i += 5;
				}
			}
		}

		if (SeqNum > 0){
			StringBuffer temp = new StringBuffer();
			// 缓冲区已存在，但数量不够
			if (m_defaultVoiceSeq != null) {
				if (m_defaultVoiceSeq.size() < SeqNum)
					m_defaultVoiceSeq = null;
				else
					m_defaultVoiceSeq.clear();
			}

			// 申请空间，如果原来就没申请，或者原来的不够,&&&没有考虑缓冲区不够大，采取裁减的问题&&&
			if (m_defaultVoiceSeq == null) {
				m_defaultVoiceSeq = new ArrayList<VoiceSeqInf>(SeqNum);
			}
			m_seqNum = SeqNum;
			SeqNum = 0;
			// Second pass copies ordinary chars into temp and each marker into a VoiceSeqInf. Here
			// SeqNum counts the chars emitted so far, so a marker's index is its position in the
			// stripped text.
			for (int i = 0; i < bufLen; i++) {
				if (inChn[i] == '@') {// 判断多字节缓冲区中的当前字符是否为指定音序符(@@或@$)
					if (i + 6 < bufLen && (inChn[i + 1] == '@' || inChn[i + 1] == '$')) {
						// 保存对应的发音符号
						VoiceSeqInf seqInf = new VoiceSeqInf();
						seqInf.index = SeqNum;// 拼音符号在多字节拼音缓冲区中的索引
						
						// 假设pVoiceSeq的缓冲区可以容纳完整的定义音序串。一般来说应该够用了
						// &&&无法判断输入缓冲区和指定音缓冲区的大小。如果指定音序串的个数太多，就可能造成数组越界的问题&&&
						int begin = i; // 拷贝的起始位置索引
						System.arraycopy(inChn, begin, seqInf.pVoiceSeq, 0, 6);
						m_defaultVoiceSeq.add(seqInf);
						// A digit right after the six marker chars is consumed as well. For
						// example, "@@abcd3x" uses seven chars, and the next iteration reads 'x'.
						if (inChn[i + 6] >= '0' && inChn[i + 6] <= '9') {
							i += 6;
						} else {
							i += 5;
						}
						// &&&一般不存在‘@@ab’这种形式，但是必须对‘@@0ab’形式进行转换。这一块没有处理&&&
						
					} else {
						// &&&如果只有一个'@'符号，不处理，直接保存&&&
						temp.append(inChn[i]);
						SeqNum++;
					}
				} else {
					temp.append(inChn[i]);
					SeqNum++;
				}
			}
			// ret is the stripped text. When there were no markers, ret is inChn itself, the same
			// array and not cut to bufLen.
			ret = temp.toString().toCharArray();
		} else {//if (SeqNum > 0) 没有待指定的音序
			ret = inChn;
		}

		// 为所有分解内容的拼音索引保存缓冲区分配内存空间
		int dwMaxSize = bufLen * 4; 
		// Allocates four chars per input char when the buffer is absent or smaller than that;
		// otherwise it is reused. For example, bufLen 10 gives 40 chars.
		if ((m_pAllPinyinSeq != null) && (m_dwAllPinyinSeqMaxSize < dwMaxSize) || (m_pAllPinyinSeq == null)) { 
			// 由于与中文字符对应的备用拼音的个数不会超过每个中文字我们定义的最大备用拼音数，
			// 因此可以有以下计算公式
			m_pAllPinyinSeq = null;
			m_pAllPinyinSeq = new char[dwMaxSize];
			m_dwAllPinyinSeqMaxSize = dwMaxSize;
		}

		// 初始化所有分解内容的拼音备用拼音索引个数
		m_pAllSeqNum = 0; 
		return ret;
	}

	/**
	 * @Title: getPinyinSeq
	 * @Description: 获取第dwId个缓冲队列中的字的拼音序列
	 * @return int 获取到的该字拼音在拼音序列中所占的长度
	 */
	public int getPinyinSeq(char[] pKeyword,int dwId,int relatePos) {
		// Looks up keyword ID dwId, picks alternative number relatePos from its block, appends
		// that alternative and a FLAG_BREAK to m_pAllPinyinSeq, and returns the number of chars
		// appended. A return of 0 means nothing was appended, or only the two-char '◎' fallback
		// was.
		try {
			if ((m_pFileHandle == null) || (m_pFileHead == null)) {
				return 0;
			}
			// For an ID outside the header's range, a one-char keyword gets '◎' and FLAG_BREAK
			// (two chars) appended; a longer keyword gets nothing. Both cases return 0.
			if ((dwId < m_pFileHead.m_dwMinId) || (dwId > m_pFileHead.m_dwMaxId)) {
				if (m_pTempSeq == null) {//&&&为当前字少分配一个用来保存'\FFFF'&&&
					m_dwTempSeqSize = 2; 
					m_pTempSeq = new char[m_dwTempSeqSize];
					m_pTempSeqBuf = new byte[m_dwTempSeqSize*2];
				}
				int dwLen = pKeyword.length;
				if (dwLen == 1) {//只为单字添加默认拼音
					m_pTempSeq[0] = '◎';
					m_pTempSeq[1] = SupplyPinyin.FLAG_BREAK;
					System.arraycopy(m_pTempSeq, 0, m_pAllPinyinSeq, m_pAllSeqNum, 2);//整理数据，从0开始复制
					m_pAllSeqNum = m_pAllSeqNum + 2;
				}
				return 0;
			}
			
			int dwIdOffset = dwId - m_pFileHead.m_dwMinId;
			//从文件当中读取出字索引项
			m_pFileHandle.seek(m_pFileHead.m_dwIdZoneAddr + dwIdOffset * 4);
			m_pFileHandle.read(m_bufAddr, 0, 8);
			int dwSeqAddr_0 = DataDecoder.byteArrayToInt_4bytes(m_bufAddr, 0);
			int dwSeqAddr_1 = DataDecoder.byteArrayToInt_4bytes(m_bufAddr, 4);
			//&&&如果下一个Id对应的偏移比第id个的小，只能表示该小于ID等于0，没有添加文件末尾的索引&&&
			if (dwSeqAddr_1 <= dwSeqAddr_0) {
				if (m_pTempSeq == null) {
					m_dwTempSeqSize = 2; 
					m_pTempSeq = new char[m_dwTempSeqSize];
					m_pTempSeqBuf = new byte[m_dwTempSeqSize*2];
				}
				int dwLen = pKeyword.length;
				if (dwLen == 1) {//只为单字添加默认拼音
					m_pTempSeq[0] = '◎';
					m_pTempSeq[1] = SupplyPinyin.FLAG_BREAK;
					System.arraycopy(m_pTempSeq, 0, m_pAllPinyinSeq, m_pAllSeqNum, 2);
					m_pAllSeqNum = m_pAllSeqNum + 2;
				}
				return 0;
			}
			if (dwSeqAddr_0 < 0 || m_pFileHead.m_dwPinyinSeqZoneAddr < 0
					|| (long) m_pFileHead.m_dwPinyinSeqZoneAddr + dwSeqAddr_1 > m_pFileHandle.length()) {
				return 0;
			}
			int dwSequenceLength = dwSeqAddr_1 - dwSeqAddr_0; //该Id对应的序列的长度，不包括0XFFFF
			int activeLen = 0;
			//需要的缓冲区的长度
			int dwTempDataSize = dwSequenceLength + (4 - dwSequenceLength % 4) + pKeyword.length * 4; 
			if (m_pTempSeq != null && m_dwTempSeqSize < dwTempDataSize) {
				m_pTempSeq = null;
				m_pTempSeqBuf = null;
				m_dwTempSeqSize = 0;
			}
			// 为序列缓冲区分配内存空间。各个备用拼音ID的长度不能超过分解内容的存储字节数（一个UNICODE字符占两个字节），一个字占两个
			// 为分隔标志'\FFFF'占一个，所以此处缓冲区大小为:"分解内容的字节数+(4-分解内容的字节数)%4"
			if (m_pTempSeq == null) {
				m_dwTempSeqSize = dwTempDataSize;
				m_pTempSeq = new char[m_dwTempSeqSize]; 
				m_pTempSeqBuf = new byte[m_dwTempSeqSize*2];
			}

			// 从ID序列缓冲区读取数据
			m_pFileHandle.seek(m_pFileHead.m_dwPinyinSeqZoneAddr + dwSeqAddr_0);
			m_pFileHandle.read(m_pTempSeqBuf, 0, dwSequenceLength);
			// The byte length is halved to chars; m_pTempSeqBuf is twice m_dwTempSeqSize, so the
			// read above fits.
			dwSequenceLength /= 2;//now, dwSequenceLength indicates the number of chars.
			for(int i = 0; i < dwSequenceLength; i++)
				m_pTempSeq[i] = DataDecoder.byteArrayToChar(m_pTempSeqBuf, i*2);
			
			//&&&如果没有结尾‘FFFF’，补上这个结尾&&&
			
			int curPos = 0; //读取位置
			int curStartPos = 0; //当前要处理的备用拼音的起始位置
			int dwStepLen = 0; 
			int tempLen;

			// 获得当前要处理的备用拼音的位置:curStartPos
			tempLen = m_pTempSeq[curPos++];
			// The block starts with an alternative count; each alternative is a length char
			// followed by that many chars. The loop walks relatePos+1 alternatives. For {2,
			// 3,a,b,c, 1,d} and relatePos 1, it ends with curStartPos 6 and dwStepLen 1, the
			// alternative "d". If relatePos is not below the count, dwStepLen stays 0.
			if(tempLen > relatePos ){
				for(int i = 0; i <= relatePos; i++){
					if (curPos >= dwSequenceLength)
						return 0;
					dwStepLen = m_pTempSeq[curPos];
					curStartPos = curPos + 1;
					curPos = curStartPos + dwStepLen;
					if (curPos > dwSequenceLength)
						return 0;
				}
			}
			// When no alternative is chosen, or the chosen one is empty, the keyword is written as
			// FLAG_NULL/char pairs plus a FLAG_BREAK, starting at curStartPos. A 2-char keyword
			// gives 5 chars.
			if (dwStepLen == 0) {
				//如果relatePos处没有可用值，就用关键字本身填充
				tempLen = pKeyword.length;
				for (int j = 0; j < tempLen; j++) {
					m_pTempSeq[curStartPos + dwStepLen] = SupplyPinyin.FLAG_NULL;
					dwStepLen = dwStepLen + 1;
					m_pTempSeq[curStartPos + dwStepLen] = pKeyword[j];
					dwStepLen = dwStepLen + 1;
				}
				m_pTempSeq[curStartPos + dwStepLen] = SupplyPinyin.FLAG_BREAK;
				dwStepLen = dwStepLen + 1;
			} else {
				// 拷贝数据,该拼音符号(包括分隔符)长度占dwStepLen+1 characters;
				m_pTempSeq[curStartPos + dwStepLen] = SupplyPinyin.FLAG_BREAK;
				dwStepLen = dwStepLen + 1;
			}
			// When the shared buffer has no room, nothing is appended and 0 is returned.
			if (m_pAllSeqNum + dwStepLen > m_pAllPinyinSeq.length)
				return 0;
			System.arraycopy(m_pTempSeq, curStartPos, m_pAllPinyinSeq, m_pAllSeqNum, dwStepLen);
			m_pAllSeqNum = m_pAllSeqNum + dwStepLen;
			return dwStepLen;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * @Title: getPinyinString
	 * @param: resultStr 拼音字符串缓冲区
	 * @param: splitRetLib 未使用
	 * @return
	 */
	public boolean getPinyinString(StringBuffer resultStr,StringBuffer splitRetLib){
		char pSequence[] = m_pAllPinyinSeq;
		int dwSequenceLength = m_pAllSeqNum;
		char ch='\0',tmpChar = '\0';
		ArrayList<VoiceSeqInf> defaultVoiceSeq=null;
		VoiceSeqInf seqInf;
		int j=0;
		
		//0.如果m_seqNum大于0，则应该调整字符串的字指定音序的索引。
		if(m_seqNum > 0){
			defaultVoiceSeq = m_defaultVoiceSeq;
			//调整保存的音序的索引，令其指向每个被指定音序串在当前pSequence缓冲区中的索引
			for(int i=0;i<m_seqNum;i++){
				seqInf = defaultVoiceSeq.get(i);
				int idx=-1;
				for(j=0;j<dwSequenceLength;j++){
					tmpChar = pSequence[j];
					if(tmpChar!=SupplyPinyin.FLAG_BREAK){
						if(tmpChar == SupplyPinyin.FLAG_NULL)
						{
							j = j+1;idx++;
						}
						else
							idx++;
					}
					if(idx == seqInf.index)
						break;
				}
				pSequence[j]=SupplyPinyin.FLAG_DEFAULT_SEQ;
				seqInf.index=j;
			}
		}
		
		//1.开始将每个字的拼音放到缓冲区
		j = 0;
		for(int i=0;i<dwSequenceLength;i++){
			ch = pSequence[i];// pInput stores current character
			// A FLAG_NULL pair outputs the keyword char itself. If that char was replaced by
			// FLAG_DEFAULT_SEQ, i is not advanced, and the next iteration converts the marker
			// instead.
			if(ch == SupplyPinyin.FLAG_NULL){//如果当前字符为0x2260，例如pInput==={0x2260,0x30A2,0XFFFF,0X2260,0x30A3,0xFFFE},下一个字符为0xFFFE,我们应该忽略他
				if(pSequence[i+1]!=SupplyPinyin.FLAG_DEFAULT_SEQ){
					resultStr.append(pSequence[++i]);
					resultStr.append('․');
				}
			}
			else if(ch == SupplyPinyin.FLAG_NOT_FIND)
			{
				resultStr.append('◎');resultStr.append('․');
			}
			else if(ch == SupplyPinyin.FLAG_BREAK)
			{
				j++;
			}
			else if(ch == SupplyPinyin.FLAG_DEFAULT_SEQ)
			{
				// Finds the marker whose remapped index equals i and converts its chars; '◎'
				// stands in when conversion fails.
				char[] tempPinyin = new char[8];
				seqInf = getVoiceSeq(defaultVoiceSeq,i);
			    // Handle as pronunciation
				int len = changeFayin2Pinyin(tempPinyin, seqInf.pVoiceSeq);
				if(len>0)
					resultStr.append(tempPinyin,0,len);
				else
					resultStr.append('◎');
				resultStr.append('․');
			}
			else// 是个拼音代码,登录拼音
			{
				// 保存拼音
				int begin,end;
				// Any other char is a pinyin ID: its string starts at ID *
				// m_dwMaxWordPinyinLength, computed as a long to avoid int overflow. IDs outside
				// the zone are skipped silently. For example, ID 12 with length 8 starts at 96.
				long offset = (long)ch * m_pFileHead.m_dwMaxWordPinyinLength;
				if (offset < 0 || offset >= m_pPinyinZoneString.length)
					continue;
				begin=end=(int)offset;
				while(end < m_pPinyinZoneString.length && m_pPinyinZoneString[end] != 0)
					end++;
				String pPinyinString = new String(m_pPinyinZoneString,begin,end-begin);
				if(!pPinyinString.equals("xz5")){
					resultStr.append(pPinyinString);
					resultStr.append('․');
				}
			}
		}
		// Always returns true, and splitRetLib is never read.
		return true;
	}

	/**
	 * @Title: pinyin2Zhuyin
	 * @param: resultStr 转换结果
	 * @param: pinyinStr 要转换的拼音字符串，各拼音以'․'分隔
	 * @return
	 */
	public boolean pinyin2Zhuyin(StringBuffer resultStr,StringBuffer pinyinStr){
		// Loads the table on first use. After a failed load the map stays non-null but empty, so
		// every segment below passes through unchanged.
		if(m_py2zyMap == null)
			readPinyin2ZhuyinTab();
		int tempZhuyin,end=0,start=0;
		String subPinyin;
		String zhuyin;
		end=pinyinStr.indexOf("․", start);
		while(end!=-1){
			// The lookup key is the segment without its last char, the tone digit: "zhong1" gives
			// the key "zhong". Text after the last '․' is not processed.
			subPinyin = pinyinStr.substring(start, end-1);
			zhuyin = m_py2zyMap.get(subPinyin);
			if(zhuyin == null)
				resultStr.append(pinyinStr.substring(start, end));
			else{
				resultStr.append(zhuyin);
				// The tone digit minus '0' indexes m_zhuyinTone; digits 0 and 1 add no mark.
				tempZhuyin = pinyinStr.charAt(end-1) - 0X30;
				if(tempZhuyin>=2)
					resultStr.append(m_zhuyinTone[tempZhuyin]);
			}
			resultStr.append('․');
			start=end+1;
			end=pinyinStr.indexOf("․", start);
		}
		return true;
	}

	/**
	 * Reads the table as UTF-16 text in alternating lines, pinyin then zhuyin; a final unpaired
	 * line is ignored.
	 */
	private void readPinyin2ZhuyinTab(){
		try{
			m_py2zyMap = new HashMap<String,String>(430);
			
			File f = null;
			//Pin2Zhu.tab 拼音转注音对照表
			f=new File(SupplyPinyin.BESTA_DATA_PATH+"Pin2Zhu.tab");
			if(!(f.exists() && f.canRead()))
				f=new File("/sdcard/Pin2Zhu.tab");
			if ((f.exists() && f.canRead())){
				FileInputStream fileInStream = new FileInputStream(f);
				InputStreamReader inputReader = new InputStreamReader(fileInStream, "UTF-16");
				BufferedReader reader = new BufferedReader(inputReader);
				String pinStr = null;
				String zhuStr = null;
				while( (pinStr = reader.readLine()) != null ){
					zhuStr = reader.readLine();
					if(zhuStr != null)
						m_py2zyMap.put(pinStr, zhuStr);
				}
				reader.close();
				inputReader.close();
				fileInStream.close();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	// 获取当前语言的音序
	VoiceSeqInf getVoiceSeq(ArrayList<VoiceSeqInf> defaultVoiceSeq, int idx) {
		VoiceSeqInf pTempVoiceSeq; //临时发音指示
		VoiceSeqInf pRetVoiceSeq = null; //返回结果
		// Scans backward through the first m_seqNum entries and returns null when no index
		// matches.
		for (int i = m_seqNum - 1; i >= 0; i--) { // 从后向前，依次检查所有pVoiceSeq使用的"索引"位置。
			pTempVoiceSeq = defaultVoiceSeq.get(i);
			if (pTempVoiceSeq.index == idx) {
				pRetVoiceSeq = pTempVoiceSeq;
				break;
			}
		}
		return pRetVoiceSeq;
	}

	int changeFayin2Pinyin(char[] outPinyin,char[] inFayin){
		byte[] fyBuffer = new byte[10];
		boolean returnValue = false;
		int ret = 0;
		int lCCharNum = 0;
		for(int i=0;i<5;i++){
			if((char)0x20 == inFayin[i+2]);
			else
				fyBuffer[lCCharNum*5+i] = (byte)inFayin[i+2];//&&&Need check&&&
			if(i == 4){
				if(inFayin[1] == '$')//以$字符开头
					fyBuffer[lCCharNum*5+i] = 2;
				else 
					fyBuffer[lCCharNum*5+i] = 1;
			}
		}
		fyBuffer[4] = 0;
		returnValue = zyTokenToPYToken(outPinyin,fyBuffer);
		if(returnValue){
			int i;
			for(i=0;!iswdigit(outPinyin[i]);i++);
			ret = i + 1;
		}
		return ret;
	}

	/**
	 * @Title: zyTokenToPYToken
	 * @param: pOutPYStr 保存输出的拼音串
	 * @param: pFYBuffer 输入的一个发音串
	 */
	boolean zyTokenToPYToken(char[] pOutPYStr,byte[] pFYBuffer){
		// Tries the first similar-sound table directly. Otherwise it hashes the token, reads a
		// 2-byte ID from the hash table (0xFFFF means absent) and reads the 7-char UTF-16LE slot
		// at dwPYStrOff + ID*14. For example, ID 5 is read at dwPYStrOff+70.
		boolean iRetVal=false;
		try{
		int iZYHash = 0, iID = 0, i = 0;
		byte btID[] = new byte[2];
		byte[] pBtBuffer= new byte[16];
		if(SimilarVoiceProcess1(pOutPYStr, pFYBuffer, G_SpecialZhuyin1, G_SpecialZhuyin1.length))
			return true;
		iZYHash = FAYinToLPC(pFYBuffer);//计算HashID
		if(iZYHash == 0xFFFF)
			return false;
		m_pFY2PYHandle.seek(m_pFY2PYHead.dwHshTblOff + iZYHash*2); //取HashID对应的ID

		m_pFY2PYHandle.read(btID, 0, 2);
		iID = DataDecoder.byteArrayToInt_2bytes(btID, 0); 
		if(iID != 0xFFFF){
			m_pFY2PYHandle.seek(m_pFY2PYHead.dwPYStrOff + iID * 7 * 2); //定位于拼音缓冲区
			m_pFY2PYHandle.read(pBtBuffer, 0, 14);
			i =0;
			// Measures the slot string in 2-byte steps up to its first zero char.
			while(pBtBuffer[i] != 0||pBtBuffer[i+1] != 0)
				i+=2;//计算该拼音串的长度
			pOutPYStr[7] = '\0';
			if(!SimilarVoiceProcess2(pOutPYStr,new String(pBtBuffer,0,i,"UTF-16LE"),G_SpecialZhuyin2,G_SpecialZhuyin2.length))
				for(i=0;i<7;i++)
					pOutPYStr[i] = DataDecoder.byteArrayToChar(pBtBuffer, i*2);
			iRetVal = true;
		}
		}catch (IOException e) {
			e.printStackTrace();
		}
		return iRetVal;
	}

	/**
	 * @Title: SimilarVoiceProcess1
	 * @param: pOutPYStr 找到替代时写入的拼音串
	 * @param: pZYBuffer 指示在pSpecialStr中要查找的字符串
	 * @param: pSpecialStr 查找相近音表，连续两个为一组
	 * @param： nSum: 为pSpecialStr中字符串的个数总和
	 */
	boolean SimilarVoiceProcess1(char[] pOutPYStr,byte[] pZYBuffer,String[] pSpecialStr,int nSum){
		// The tables hold pairs: odd entries are compared with the input, and the entry before a
		// match is copied out without a terminator. This relies on the caller's output array being
		// zero-filled after the copy.
		int i = 0;
		int j = 0;
		boolean temp = false;
		char[] szInput = new char[8];
		// 将字符存入到buffer当中
		String inputStr=null;
		while(pZYBuffer[j]!=0){
			szInput[j] = (char)pZYBuffer[j];
			j++;
		}
		szInput[j]='\0';
		inputStr=new String(szInput,0,j);
		for(i = 1; i < nSum; i += 2){
			if(pSpecialStr[i].equals(inputStr)){
				temp = true;
				break;
			}
		}
		if(temp){
			// 直接放入拼音
			System.arraycopy(pSpecialStr[i-1].toCharArray(), 0, pOutPYStr, 0, pSpecialStr[i-1].length());
			return true;
		} else
			return false;
	}

	/**
	 * @Title: SimilarVoiceProcess2
	 * @param: pOutPYStr 找到替代时写入的拼音串
	 * @param: pPYBuffer 指示在pSpecialStr中要查找的字符串
	 * @param: pSpecialStr 查找相近音表，连续两个为一组
	 * @param: nSum pSpecialStr 中总元素的个数
	 */
	boolean SimilarVoiceProcess2(char[] pOutPYStr,String pPYBuffer,String[] pSpecialStr,int nSum){
		int i = 0;
		boolean temp = false;
		// Same pairing as SimilarVoiceProcess1, matched against the decoded slot string instead of
		// raw bytes.
		for(i = 1; i < nSum; i += 2){
			if(pSpecialStr[i].equals(pPYBuffer)){
				temp = true;
				break;
			}
		}
		if(temp){
			// 直接放入拼音
			System.arraycopy(pSpecialStr[i-1].toCharArray(), 0, pOutPYStr, 0, pSpecialStr[i-1].length());
			return true;
		} else
			return false;
	}

	/**
	 * @Title: FAYinToLPC
	 * @Description: 计算传入的注音的hash值
	 * @return 由注音各音素在所属类中的位置计算出的地址，无效时返回0xFFFF
	 */
	char FAYinToLPC(byte fyBuffer[]){
		// Each byte's index j in PH_TAB is placed in one of four classes by the cumulative bounds
		// in LENGTH_TAB, and posInClass is j minus the class's lower bound. The result is 3 × Σ
		// posInClass × OFFSET_TAB[class-1]. For example, index 5 (class 1, position 5) then index
		// 42 (class 4, position 2) gives 3 × (1400 + 2) = 4206.
		short 	posInClass=0; 	//音素在所属类中的位置
		final char OFFSET_TAB[]={280,70,5,1};//各类的加权基数
		final byte CLASS_TAB[]={0,(byte) (0x01 << 0),(byte) (0x01 << 1),(byte) (0x01 << 2),(byte) (0x01 << 3)};
		final byte LENGTH_TAB[]={0,22,26,40,45};//各类所拥有的音素累计总和
		int j=0,i=0; // 计数器
		byte ch,z=0; // z为已出现类别的标志
		short cls = 0; // 类别标识“1－4”
		final byte PH_TAB[]={0,'1','Q','A','Z','2','W','S','X','E','D','C','R','F','V','5',
				'T','G','B','Y','H','N',0,'U','J','M',0,'8','I','K',',','9','O','L','.',
				'0','P',';' ,'/' ,'-',' ','7','6','3','4'};//注音对应的字符索引		
		//值为0的项对应的是非法的音素
		char weightedSum=0;
		boolean match=false;
		// An empty token has no hash; 0xFFFF is returned, which the caller treats as not found.
		if(fyBuffer[0]==0)
			return 0xFFFF;
		while(true){
			ch=fyBuffer[i];
			if(ch==0){
				match=true;
				break;
			}
			// At most four bytes are weighed; the caller always leaves byte 4 as 0, so the loop
			// ends on that zero.
			if(i>=4)
				break;
			for(j=0;j<LENGTH_TAB[4] && (PH_TAB[j]!=ch);j++);
			if(j>=LENGTH_TAB[4])
				break;
			for(cls=1;cls<5;cls++){
				if((j>LENGTH_TAB[cls-1])&&(j<=LENGTH_TAB[cls])){
					posInClass=(short) (j-LENGTH_TAB[cls-1]);
					break;
				}
			}

			// Stops without a match when this class's bit is set in z and no higher class bit is.
			if((z>>(cls-1))==1)
				break;
			z|=CLASS_TAB[cls];//置类别标志
			weightedSum+=posInClass*OFFSET_TAB[cls-1];
			i++;
			// These four chars are the class-4 entries; reading one ends the token as the tone.
			if(ch=='6'||ch=='3'||ch=='4'||ch=='7')
			{
				match=true;
				break;//该字符为声调，读取完毕
			}
		}
		char lpcAddress = 0; 
		if (match) {
			lpcAddress = (char) (weightedSum * 3);
		} else {
			// 不是正确的索引号
			lpcAddress = 0xFFFF;
		}
		return lpcAddress;
	}

	/**
	 * Accepts only ASCII '0' to '9'.
	 */
	private static boolean iswdigit(char ch){
		if(ch>='0'&&ch<='9')
			return true;
		else
			return false;
	}

	/**
	 * Eleven 4-byte ints, 44 bytes, decoded in field order; the byte order is set by DataDecoder.
	 */
	class PinyinFileHead {
		public static final int PINYIN_FILE_HEAD_SIZE=44;
		public int m_dwSize;
		public int m_dwMinId;
		public int m_dwMaxId;
		public int m_dwMaxItemNum;
		public int m_dwIdZoneAddr;
		public int m_dwIdZoneSize;
		public int m_dwPinyinSeqZoneAddr;
		public int m_dwPinyinSeqZoneSize;
		public int m_dwStringZoneAddr;
		public int m_dwStringZoneSize;
		public int m_dwMaxWordPinyinLength;
		public void initStructMember(byte[] byteBuf,int startPos){
			int tmpPos = startPos;
			m_dwSize = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;	
			m_dwMinId = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;
			m_dwMaxId = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;
			m_dwMaxItemNum = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;
			m_dwIdZoneAddr = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;
			m_dwIdZoneSize = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;
			m_dwPinyinSeqZoneAddr = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;
			m_dwPinyinSeqZoneSize = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;		 										
			m_dwStringZoneAddr = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;							
			m_dwStringZoneSize = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;								
			m_dwMaxWordPinyinLength = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);
		}
	}

	//拼音备用对照表文件头的存储结构
	class AppendFileHead {
		/**
		 * Three 4-byte ints, 12 bytes, decoded in field order.
		 */
		public static final int APPEND_FILE_HEAD_SIZE=12;
		public int m_dwSize;
		public int m_dwMinCode;
		public int m_dwMaxCode;
		public void  initStructMember(byte[] byteBuf,int startPos){
			int tmpPos = startPos;
			m_dwSize = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;
			m_dwMinCode = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;
			m_dwMaxCode = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);
		}
	};
	
	//辅助注音转拼音读取文件头的存储结构
	class FY2PYFileHead {
		/**
		 * 4+2+2+4+2+2+4+4+4 = 28 bytes; the fields named w are 2-byte values.
		 */
		public static final int FY2PY_FILE_HEAD_SIZE=28;
		int dwType;
		int wThisStructSize; //this struct's size
		int wReserved;
		int dwHshTblOff;     //hash table's offset in the file
		int wTotalHsh;       //the size of hash table
		int wHshItemSize;    //the size of hash item
		int dwPYStrOff;      //the pinyin string's offset in the file
		int dwTotalPYStr;    //the number of unique pinyin string
		int dwPYStrMaxLen;   //the maximum length of the pinyin string
		public void initFY2PYFileHead(byte[] byteBuf,int startPos){
			int tmpPos = startPos;
			dwType = DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;
			wThisStructSize = DataDecoder.byteArrayToInt_2bytes(byteBuf, tmpPos);tmpPos+=2;
			wReserved =  DataDecoder.byteArrayToInt_2bytes(byteBuf, tmpPos);tmpPos+=2;
			dwHshTblOff =  DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;  		
			wTotalHsh =  DataDecoder.byteArrayToInt_2bytes(byteBuf, tmpPos);tmpPos+=2;      
			wHshItemSize= DataDecoder.byteArrayToInt_2bytes(byteBuf, tmpPos);tmpPos+=2;    
			dwPYStrOff= DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;      
			dwTotalPYStr= DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;    
			dwPYStrMaxLen= DataDecoder.byteArrayToInt_4bytes(byteBuf, tmpPos);tmpPos+=4;   
		}
	};
}
