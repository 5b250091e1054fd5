/*
 * Reads a binary dictionary file through one RandomAccessFile that the constructor opens and keeps
 * open until deReadSys closes it. The constructor parses the 184-byte header with
 * initStructMember, loads the curtate index into two parallel int arrays and allocates scratch
 * buffers that later lookups reuse. findKeywordID hashes a keyword with getCRC32 and probes the
 * hash rooms that follow the header, resolving one-hit, embedded or overflow rooms to a keyword ID
 * and using repeatCRC32 when several strings share a hash. checkChiPhrase turns that ID into a
 * head-character entry, binary-searches its address entries, then getChiPhraseNode and
 * getChiPhrase return the longest zero-separated segment. getAllRelatedWord sends either the
 * keyword or text located by readMapGetIDInfo to the InputHandle set by setMemberObject. Lookups
 * share the file position and buffers, so each must finish before the next begins.
 */
package com.dravoro.content.supplypinyin;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class ReadSys
{	
	/**
	 * Describes one of the two stem-word map tables in the header, stored as four consecutive
	 * 4-byte ints; getAllRelatedWord treats a map data offset of -1 as "no map for this language".
	 */
	public class  StemTabInfo
	{
		public  int m_dwMapDataOffset;
		public  int m_dwDataZoneOffset;
		public  int m_dwMinID;
		public  int m_dwMaxID;
		/**
		 * Four 4-byte fields, so 16 bytes per table entry in the header.
		 */
		public   static final int STEM_TAB_INFO_SIZE =     16;       

		 /**
		  * Fills the four fields in file order and returns the position just past them, so the
		  * outer initStructMember can chain the two table reads.
		  */
		 public int initStructMember(byte[] byteBuf,int startPos)
		{	
			m_dwMapDataOffset = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
			startPos += 4;
			m_dwDataZoneOffset = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
			startPos += 4;
			m_dwMinID = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
			startPos += 4;
			m_dwMaxID = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
			startPos += 4;
			
			return startPos;
		}
	};

	/**
	 * initStructMember consumes 120 bytes of this header; the remaining 64 match the size of
	 * Reserved but are not parsed, and the hash rooms start right after byte 184.
	 */
	private static final int 	SYS_FILE_HEAD_SIZE    	=	184;
	private static final int 	SYS_FILE_TAG          	=	1869573999;
	private RandomAccessFile 	m_rafSys 				= 	null;
	
	//////////StemRun Begin//////////
		private int			m_dwStructSize;            					//文件结构体大小
		private byte[]		m_szFileFlag 	   = new byte[4]; 			//文件结构标识
		private int			m_dwFileSearchFlag;         				//文件查找标志
		private int			m_dwSYSVersion;          					//由于词库和SYS版本不对应，该值如果为2代表是6系统
		private int			m_dwStaticChecksum;         				//静态词库Checksum信息
		private int			m_dwExtendChecksum;        			 		//扩展词库Checksum信息
		private int			m_MaxDicWordStrLen;              			//输出的最大词串的长度
		private int			m_MaxHitNum;                 				//最大命中数
		private int			m_DefaultHashRoomItemNum;               	//默认Hash房大小
		private int			m_CurHashRoomItemNum;               	//制作词库的时候的实时Hash房大小
		private int			m_RepeatCRC32MaxNum;  	    				//CRC32重复表大小
		private int			m_RepeatCRC32TabOff;      	          		//CRC32重复表偏移
		private int			m_RepeatCRC32StrOff;      	          		//CRC32重复串偏移

		/**
		 * Indexed by langType, so callers of getAllRelatedWord and readMapGetIDInfo must pass 0 or
		 * 1.
		 */
		private StemTabInfo[]	m_stemWordStrTab = new StemTabInfo[2];  //英文串，拼音串的偏移和大小

		private int 		m_dwCurtateWordNum;                     	//高频词数目
		private int 		m_dwCurtateTabOff;                      	//高频词索引表偏移
		private int 		m_dwCurtateStrTabOff;                   	//高频词串偏移
	//////////StemRun End//////////

	//	/////////DichelCore Begin///////////
		protected       int  m_dwDifStructSize;  
		protected int m_dwHeadCharacterNum; 
		protected int m_dwHeadCharacterOff; 
		protected int m_dwAddressTabOff; 
		protected int m_dwGroupStrTabOff; 
		protected int m_dwParticipleStrTabOff; 
		/**
		 * Sixteen ints, the same 64 bytes that are left over at the end of the 184-byte header.
		 */
		protected int[]  Reserved = new int[ 16];	
	//////////DichelCore End//////////
		
	///////Curtate///////
	private static final int 	LEN_CURTATE_DATABUF =   512;					//高频词数据缓冲区大小
	private static final int 	MAX_NUM_SEARCH_RANGE =  16;					//查找的时候的最大范围
	/**
	 * Each curtate index entry is a 4-byte CRC value followed by a 4-byte string offset.
	 */
	private static final int  	CURTATE_ITEM_SIZE   =   8;					//高频词索引表的每项大小
	
	//high frequency word 
	private byte[] 		m_curtateDataBuf = null;		//高频词数据缓冲区
	/**
	 * Parallel to m_curtateStrOff: entry i of both arrays comes from the same 8-byte index record.
	 */
	private int[] 		m_curtateCRC32Value;			//高频词CRC32的校验值
	private int[] 		m_curtateStrOff;				//高频词串的偏移
	
	
	////////////concise////////////////
	private static final int HEAD_CHARACTER_INFO_SIZE 	= 12;			// 首字母信息的大小	
	/**
	 * checkChiPhrase and getChiPhraseNode read two of these entries at once so that the next
	 * entry's offsets give the end of the current one.
	 */
	private static final int DIFFMEAN_ADDRESSTAB_INFO_SIZE = 12; 		// 差异化地址索引表项
	
	//////Hash///////
	private static final int HASH_ONE_ITEM_SIZE = 8;           				//每条hash记录的大小为8个字节   			
	private static final int HASHITEMFLAG_EXTENDFIRST = 4;     				//Hash溢出首表。Bit3~0
	private static final int HASHITEMFLAG_HITDATA = 3;         				//Hash溢出小hash房数据项目。Bit3~0
	private static final int HASHITEMFLAG_EMBEDEDFIRST = 2;    				//Hash不溢出首表(嵌入式房)。Bit3~0
	private static final int HASHITEMFLAG_ONEHIT = 1;          				//Hash不溢出首表(一项命中)。Bit3~0
	/**
	 * A room with this flag matches nothing: findKeywordID falls through all its branches and
	 * returns -1.
	 */
	private static final int HASHITEMFLAG_NOUSED = 0;          				//Hash空闲项。Bit3~0
	

	//////////GDI///////////
	public static final int GDI_MAPPAGE_RECORDNUM=256;
	/**
	 * A map page covers 1 << 8 = 256 consecutive word IDs.
	 */
	public static final int GDI_MAPPAGE_BITS	 =8;
	
	//映射表的读取参数，版本为2的系统文件会修改这些值
	private static int LEN_OFFSET = 7;
	private static int LEN_IDXSIZE = 3;
	private static int POS_EMPTY = 2;
	private static int LEN_READOFFSET = 6;
	private static int VAL_SAVE_START = 0xffffff;
	private static int VAL_SAVE_END = 0x7fffff;
	
	//关联词库的变量
	private InputHandle m_inputHandle;
	
	HeadCharacterInfo m_headCharacterInfo;
	
	/**
	 * Reused two-slot output of readMapGetIDInfo: slot 0 the file offset, slot 1 the byte length
	 * of the mapped text.
	 */
	int []m_offSetAndSize;
	
	/**
	 * Sizes bound the group strings checked by checkChiPhrase and getChiPhraseNode to 64 bytes,
	 * that is 32 UTF-16 units.
	 */
	private byte[] m_checkStrBuf;                                     //需要重复使用的缓冲区
	private char[] m_checkStr;                                        //需要重复使用的缓冲区
	
	private static final String STR_CLASS_TAG  				= 	"BGO->ReadSys.java";
	
	/**
	 * If no readable file is found, the body of the if is skipped, m_rafSys stays null and none of
	 * the lookup buffers are allocated.
	 */
	public ReadSys()
	{	
		try {
		
			// The table objects must exist before initStructMember fills them, or the header parse
			// would hit null entries.
			for(int i = 0 ;i < 2;i++)
				m_stemWordStrTab[i]=new StemTabInfo();
			
			//加载词库
			int BufLen; 
			// Looks first in the data path and falls back to a file of the same name on /sdcard.
			File fSys = new File(SupplyPinyin.BESTA_DATA_PATH + "GBS.sys");
			if(!fSys.exists() || !fSys.canRead())
				fSys = new File("/sdcard/GBS.sys");
			if(fSys.exists()&&fSys.canRead()){
				// Reads the fixed header from offset 0 before anything else, because every later
				// offset and size comes from it.
				BufLen = SYS_FILE_HEAD_SIZE;
				byte[] tempBuf = new byte[BufLen];
				m_rafSys = new RandomAccessFile(fSys, "r");
			    m_rafSys.read(tempBuf, 0, SYS_FILE_HEAD_SIZE);
			    initStructMember(tempBuf,0);
			    // Rejects a negative count and any table larger than the whole file, so a corrupt
			    // header cannot force a huge allocation; the long cast keeps the multiplication
			    // from overflowing.
			    if (m_dwCurtateWordNum < 0
			    		|| ((long)m_dwCurtateWordNum + 1) * CURTATE_ITEM_SIZE > m_rafSys.length())
			    	throw new IOException("Invalid curtate table size");
			    // One extra entry is read past the word count, e.g. 100 words give 101 * 8 = 808
			    // bytes.
			    BufLen = (m_dwCurtateWordNum+1) * CURTATE_ITEM_SIZE;
			    tempBuf = new byte[BufLen];
			    m_rafSys.seek(m_dwCurtateTabOff);
			    m_rafSys.read(tempBuf, 0, BufLen);
			    int iSize = BufLen / CURTATE_ITEM_SIZE;
			    m_curtateCRC32Value = new int[iSize];
			    m_curtateStrOff = new int[iSize];
			    int i, iIndex = 0;
			    for(i = 0;i<iSize;i++)
			    {
			    	m_curtateCRC32Value[i] = DataDecoder.byteArrayToInt_4bytes(tempBuf,iIndex);
			    	iIndex+=4;
			    	m_curtateStrOff[i] = DataDecoder.byteArrayToInt_4bytes(tempBuf,iIndex);
			    	iIndex+=4;
			    }
			    m_curtateDataBuf = new byte[LEN_CURTATE_DATABUF];
			    // 16 items of 8 bytes, the most findKeywordID lets an embedded or overflow room
			    // fill.
			    m_hashItemsByteBuf = new byte[HASH_ONE_ITEM_SIZE * MAX_NUM_SEARCH_RANGE];
				// Room for two consecutive 12-byte head-character entries, as checkPhraseID reads
				// them.
				m_headCharBuf = new byte[HEAD_CHARACTER_INFO_SIZE * 2];
			    m_diffAddrTabBuf = new byte[DIFFMEAN_ADDRESSTAB_INFO_SIZE * 2];
			    m_offSetAndSize  = new int[2];
				m_checkStrBuf=new byte[64];
			    m_checkStr=new char[32];

		    }
		} catch (IOException e) {
			Log.d("ReadSys.java", "Open Gbs.sys fail!");
			e.printStackTrace();
			// With no hash rooms every lookup finds nothing, as when the file is missing.
			m_DefaultHashRoomItemNum = 0;
		}
	}
	/**
	 * Nulls the handle after closing so a second call does nothing.
	 */
	public void deReadSys() throws IOException
	{
		if(m_rafSys!=null)
		{
			m_rafSys.close();
			m_rafSys = null;
		}
	}
	/**
	 * Reads the header fields in file order, 4 bytes each except the raw 4-byte flag; stem tables
	 * start at byte 52, the curtate fields at 84 and the DichelCore fields at 96, ending at 120.
	 */
	public void initStructMember(byte[] byteBuf,int startPos)
	{
		m_dwStructSize = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		System.arraycopy(byteBuf, startPos, m_szFileFlag, 0, 4);
		startPos += 4;
		m_dwFileSearchFlag = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_dwSYSVersion = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;

		/*if the system version is version 6,LEN_OFFSET and LEN_IDXSIZE will be changed*/
		if(m_dwSYSVersion == 2){
			LEN_OFFSET   = 8;
			LEN_IDXSIZE = 4;
			POS_EMPTY =3;
			LEN_READOFFSET =8;
			VAL_SAVE_START =-1;
			VAL_SAVE_END =Integer.MAX_VALUE;
		}

		m_dwStaticChecksum = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_dwExtendChecksum = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;

		m_MaxDicWordStrLen = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_MaxHitNum = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_DefaultHashRoomItemNum = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_CurHashRoomItemNum = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_RepeatCRC32MaxNum = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_RepeatCRC32TabOff = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_RepeatCRC32StrOff = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		
		// Each call advances startPos by 16, moving it from 52 to 84.
		for(int i = 0;i<2;i++)
			startPos = m_stemWordStrTab[i].initStructMember(byteBuf, startPos);
	
		
		m_dwCurtateWordNum = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_dwCurtateTabOff     = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_dwCurtateStrTabOff  = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;

		m_dwDifStructSize      = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_dwHeadCharacterNum  = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_dwHeadCharacterOff  = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_dwAddressTabOff = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_dwGroupStrTabOff = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
		m_dwParticipleStrTabOff = DataDecoder.byteArrayToInt_4bytes(byteBuf, startPos);
		startPos += 4;
	}

	/**
	 * Only the first non-null handle sticks; later calls are ignored. getAllRelatedWord and
	 * readEnglishRelatedText call the handle, so this must be called before them.
	 */
	public void setMemberObject(InputHandle inputHandle)
	{
		if(m_inputHandle == null)
		{
			m_inputHandle = inputHandle;
		}
	}

	/*************************** Concise**********************************/

	public class HeadCharacterInfo
	{
		int HeadCharacterID;
		int DiffmeanGroupOff;
		byte MinLen;
		byte MaxLen;
	}

	private byte[] m_headCharBuf;
	private byte[] m_diffAddrTabBuf;

	/**
	 * Returns 0 when the phrase ID, head-character entry or address entry is not found or a stored
	 * length is out of range; otherwise the longest segment length from getChiPhrase.
	 */
	public int checkChiPhrase(char[] chiPhrase, int startPos, int keyLen) throws IOException
	{
		byte[] retHeadChar = checkPhraseID(chiPhrase, startPos, keyLen);
		if (retHeadChar == null)
			return 0;

		byte[] pAddrRet = null;
		byte[] checkStrBuf = m_checkStrBuf;
		char []checkStr = m_checkStr;
		
		//用二分查找找到对应的子串
		int diffGroupOff_0,diffGroupOff_1;

		/* DiffGroup offset. First. */
		diffGroupOff_0 = getDiffmeanGroupOff(retHeadChar, 4 );
		
		/* DiffGroup offset. Second. */
		diffGroupOff_1 = getDiffmeanGroupOff(retHeadChar, 16 );
		
	
		/* Num of Address item. */
		int groupCount = (diffGroupOff_1 - diffGroupOff_0) / DIFFMEAN_ADDRESSTAB_INFO_SIZE;
		// The head-character entry's offset at byte 4 and the next entry's offset at byte 16 bound
		// this phrase's address entries: e.g. 120 and 180 give (180 - 120) / 12 = 5 entries,
		// searched as indices 0 to 4.
		int nMax = groupCount - 1;
		int nMin = 0;
		int nMid = 0;

		while (nMin <= nMax) {
			nMid = nMin + nMax;
			nMid >>= 1;

			// Entries are 12 bytes apart inside the address table, starting at this phrase's group
			// offset.
			m_rafSys.seek(this.m_dwAddressTabOff + diffGroupOff_0
					+ (DIFFMEAN_ADDRESSTAB_INFO_SIZE) * nMid);
			m_rafSys.read(m_diffAddrTabBuf, 0, DIFFMEAN_ADDRESSTAB_INFO_SIZE * 2);

			int diffGroupStrOff_0,diffGroupStrOff_1,iLen;
			
			diffGroupStrOff_0 =  getGroupStrOffset(m_diffAddrTabBuf, 0);
			diffGroupStrOff_1 =  getGroupStrOffset(m_diffAddrTabBuf, DIFFMEAN_ADDRESSTAB_INFO_SIZE);
			iLen = diffGroupStrOff_1 - diffGroupStrOff_0;
			// A group string must have a non-negative length that fits the 64-byte and 32-char
			// scratch buffers; otherwise the search stops with 0 rather than overrunning them.
			if (iLen < 0 || iLen > checkStrBuf.length || iLen / 2 > checkStr.length)
				return 0;
	
			m_rafSys.seek(this.m_dwGroupStrTabOff + diffGroupStrOff_0);
			m_rafSys.read(checkStrBuf, 0, iLen);

			// Converts the byte length to UTF-16 units before decoding pairs of bytes into chars.
			iLen /=2;
			for(int i = 0; i<iLen; i++)
			{
				checkStr[i] = DataDecoder.byteArrayToChar(checkStrBuf,i*2);	
			}
			// The sign of DataDecoder.wstrncmp steers the search: negative moves to the lower
			// half, positive to the upper half.
			int nRet = DataDecoder.wstrncmp(chiPhrase, checkStr, startPos, 0, iLen-1);
			if (nRet == 0)
			{
				// m_diffAddrTabBuf still holds the matched entry and its successor, and nMid is
				// its index; getChiPhraseNode continues from both.
				pAddrRet = m_diffAddrTabBuf; //找到结果
				break;
			}
			if (nRet < 0)
				nMax = nMid - 1;
			else
				nMin = nMid + 1;
		}

		//If not find
		if (pAddrRet == null)
			return 0;

		return getChiPhraseNode(chiPhrase, startPos, keyLen, pAddrRet, retHeadChar ,nMid);//读取子串对应的节点信息
	}

	/**
	 * Returns the shared m_headCharBuf holding the matching entry and the one after it, or null;
	 * the buffer is overwritten by the next call.
	 */
	private byte[] checkPhraseID(char[] chiPhrase, int startPos, int keyLen) throws IOException
	{

		/* Full Match */
		int dwChiPhraseId;

		int nMin;
		int nMax;

		  // Looks up the whole keyLen-char slice as one keyword.
		  dwChiPhraseId = findKeywordID(new String(chiPhrase, startPos, keyLen), keyLen, (short)1);

		if (dwChiPhraseId == -1)
			return null;
		// Drops the flag bits above bit 21 so the ID matches the plain IDs stored in the
		// head-character table.
		dwChiPhraseId = getIDTypeKeywordID(dwChiPhraseId);

		//用二分插值查找首字符，包含关系
		nMin = 0;
		// The search starts at index 0 and its upper bound is the head-character count from the
		// header.
		nMax = this.m_dwHeadCharacterNum;
		int dwCurLocateID;

		//Can read first address.
		int dwHeadCharacterOff = m_dwHeadCharacterOff;
		byte[] retHeadChar= null;

		while (nMin <= nMax) {
			int nMid = (nMin + nMax ) >> 1;

			m_rafSys.seek(dwHeadCharacterOff
					+ (HEAD_CHARACTER_INFO_SIZE) * nMid);
			// Two entries are read so that the next entry's group offset, at byte 16 of the
			// buffer, is available to checkChiPhrase.
			m_rafSys.read(m_headCharBuf, 0, HEAD_CHARACTER_INFO_SIZE * 2);

			dwCurLocateID = DataDecoder.byteArrayToInt_4bytes(m_headCharBuf, 0);
			
			if ( dwCurLocateID  == dwChiPhraseId )
			{
				retHeadChar = m_headCharBuf;
				break;
			}

			if (dwCurLocateID  < dwChiPhraseId )
				nMin = nMid + 1;
			else
				nMax = nMid - 1;
		}
		return retHeadChar;
	}
	
	/**
	 * 查找关键词ID
	 * strKeyword 关键词串
	 * keyLen  关键词串长度
	 * @return 关键词ID号,当没有找到返回-1
	 */
	public int findKeywordID(String strKeyword, int keyLen,short langType) throws IOException
	{	
		// Stays -1 unless an overflow room yields an ID; the other branches return directly.
		int keywordID = -1;//没有找到时为-1
		
		//Get CRC32 number
		int CRCValue = getCRC32(strKeyword, keyLen * 2);
		
		//Read data from static lib
		int CheckValue = CRCValue >>> 16;
		long uintCRCValue = DataDecoder.intToLong(CRCValue);
		// With zero rooms, as after a failed open, the modulo below would divide by zero, so the
		// lookup ends here.
		if (m_DefaultHashRoomItemNum <= 0)
			return -1;
		// Picks the room: e.g. 1000 rooms and a CRC value of 123456 give room 456, read at 184 + 8
		// * 456 = 3832.
		long PositionValue = uintCRCValue % m_DefaultHashRoomItemNum;
		
		// read data from static file
		m_rafSys.seek(SYS_FILE_HEAD_SIZE + HASH_ONE_ITEM_SIZE*PositionValue);
		m_rafSys.read(m_hashItemsByteBuf, 0, HASH_ONE_ITEM_SIZE);

		// Only the low three bits of the flag byte choose how the room is resolved.
		int hashFlag = getHashItemHashFlag(getHashItemHashData(0));	
		if(hashFlag == HASHITEMFLAG_ONEHIT)
		{
			// 判断hash值是否一致
			if(getHashItemCheckValue(0) == CheckValue)
				return getKeyWordId(getHashItemPackedData(0));
			else
				return -1;
		}
		if(hashFlag == HASHITEMFLAG_EMBEDEDFIRST)
		{
			// Bits 7-3 of the first item give how many items belong to this embedded room.
			int hitNum = getHashItemHitNum(getHashItemHashData(0));
			// Both the items read and the items scanned must fit the 16-item buffer; hitNum can
			// encode up to 31, so it is bounded too.
			if (m_MaxHitNum < 1 || m_MaxHitNum > MAX_NUM_SEARCH_RANGE || hitNum > MAX_NUM_SEARCH_RANGE)
				return -1;
			//read next item for searching
			m_rafSys.read(m_hashItemsByteBuf, HASH_ONE_ITEM_SIZE, (m_MaxHitNum-1)*HASH_ONE_ITEM_SIZE);
			//get keywordID in embed sub table
			return getEmbedSubTableID(strKeyword, hitNum, CheckValue);
		}
		if(hashFlag == HASHITEMFLAG_EXTENDFIRST)
		{
			//read next searching item
			int ulCurPos = SYS_FILE_HEAD_SIZE + HASH_ONE_ITEM_SIZE*(m_DefaultHashRoomItemNum + getKeyWordId(getHashItemPackedData(0)));
			// In an overflow head item the check field holds the number of overflow items rather
			// than a hash check.
			int checkTimes = getHashItemCheckValue(0);
			if (checkTimes < 0 || checkTimes > MAX_NUM_SEARCH_RANGE)
				return -1;
			m_rafSys.seek(ulCurPos);
			m_rafSys.read(m_hashItemsByteBuf, 0, HASH_ONE_ITEM_SIZE*(checkTimes));
			//get keywordID in ext sub table
			keywordID = getExtSubTableID(strKeyword, checkTimes, CheckValue);
		}
		return keywordID;
		
	}

	/**
	 * Scans the first checkTimes items already in m_hashItemsByteBuf; the head item qualifies
	 * through its hit count equalling checkTimes, the others through the HITDATA flag, and both
	 * need the matching check value.
	 */
	int getEmbedSubTableID(String strKeyword, int checkTimes, int checkValue) throws IOException
	{	
		int keywordID = -1;//没有找到时为-1
		byte hashData;

		int i;
		for(i = 0; i < checkTimes; i++)
		{
			hashData = getHashItemHashData(i);
			if( (getHashItemHashFlag(hashData) == HASHITEMFLAG_HITDATA
					|| getHashItemHitNum(hashData) == checkTimes) 
					&& (getHashItemCheckValue(i) == checkValue))
				break;
		}

		if(i>=checkTimes)
			return -1;

		//获取关键词索引值
		int packedData = getHashItemPackedData(i);
		keywordID = getKeyWordId(packedData);
				
 		// A set repeat bit means several strings share this CRC, so the ID found is only a start
 		// index into the repeat table and the string itself decides.
 		if(isRepeatCRC32(packedData)!= 0)
 			return repeatCRC32(keywordID, strKeyword);
 		return  keywordID;		
	}

	/**
	 * Matches on the check value alone, since overflow items carry no room flag that needs
	 * checking.
	 */
	int getExtSubTableID(String strKeyword, int checkTimes, int checkValue) throws IOException
	{
		int packedData;
		int i;
		int keywordID = -1;
		
		for(i = 0; i < checkTimes; i++)
		{
			if(getHashItemCheckValue(i) == checkValue)
				break;
		}

		if(i>=checkTimes)
			return -1;

		//获取关键词索引值
		packedData = getHashItemPackedData(i);
		keywordID = getKeyWordId(packedData);
				
 		if(isRepeatCRC32(packedData)!= 0)
 			return repeatCRC32(keywordID, strKeyword);
 		return  keywordID; 
	}

	/**
	 * Reads the whole repeat table, then walks entries from the given index comparing stored
	 * strings with strKeyword; returns the ID of the first equal string or -1.
	 */
	private int repeatCRC32(int keywordIdx, String strKeyword) throws IOException
	{
		int offset = m_RepeatCRC32TabOff;
		// One extra 8-byte entry is read so the last real entry's string end can be taken from the
		// next entry's offset.
		int ulDataLen = ( m_RepeatCRC32MaxNum + 1 );
		int keywordID = -1;		// find nothing
		// Rejects a negative count or a table longer than the file before allocating; the long
		// cast prevents overflow.
		if (m_RepeatCRC32MaxNum < 0 || (long)ulDataLen * 8 > m_rafSys.length())
			return keywordID;
		byte[] repeatTable = new byte[ulDataLen*8];
		m_rafSys.seek(offset);
		m_rafSys.read(repeatTable, 0, ulDataLen*8);
		
		byte[] tempBuf = new byte[256];		//kwMaxLen为256
		int bufSize = 0;
		
		// The low 22 bits of the hash item's ID are the first repeat-table entry to try.
		int i = getIDTypeKeywordID(keywordIdx);		//read the offsetType which is the original index 
		for(; i<ulDataLen - 1; i++)
		{
			offset = this.m_RepeatCRC32StrOff + DataDecoder.byteArrayToInt_4bytes(repeatTable, i*8);
			// String size is the gap between this entry's offset and the next, e.g. offsets 40 and
			// 52 give 12 bytes.
			bufSize = DataDecoder.byteArrayToInt_4bytes(repeatTable, (i+1)*8) - DataDecoder.byteArrayToInt_4bytes(repeatTable, i*8);
			// Entries too short to hold the 2-byte tail, or larger than the 256-byte buffer, are
			// skipped instead of read.
			if (bufSize < 2 || bufSize > tempBuf.length)
				continue;
			m_rafSys.seek(offset);
			m_rafSys.read(tempBuf, 0, bufSize);
			// The last 2 bytes are left out, so the 12-byte example decodes 10 bytes into a 5-char
			// string.
			String tempKey = new String(tempBuf, 0, bufSize-2, "UTF-16LE");
			if(strKeyword.equals(tempKey) == true)
			{	
				// The matching entry's second int holds the keyword ID in bits 31-8, as in a hash
				// item's packed data.
				keywordID = (DataDecoder.byteArrayToInt_4bytes(repeatTable,i*8+4)>>>8)&0xffffff;
				break;
			}		
		}
		return keywordID;
	}
	
	/**
	 * Adds each byte as an unsigned value into a 16-bit char, so the sum wraps modulo 65536 before
	 * being returned as a short; e.g. bytes 0x41, 0x00 give 0x41.
	 */
	short getChecksum(byte[] data,int dataSize)
	{
		char CheckSum = 0;
		int i = 0;
		while(i < dataSize)
		{
			CheckSum  += data[i++] & 0xff;
		}
		return (short)CheckSum;
	}

	/**
	 * dataSize is a byte count and must not exceed the encoded length; findKeywordID passes keyLen
	 * * 2.
	 */
	public int getCRC32(String strKey,int dataSize) throws UnsupportedEncodingException
	{	
		int i;
		
		// UnicodeLittleUnmarked is Java's UTF-16 little-endian encoding without a byte-order mark,
		// so each char becomes exactly two bytes.
		byte[] bytes = strKey.getBytes("UnicodeLittleUnmarked");
		
		short CheckSum = getChecksum(bytes, dataSize);
		
		//Generate CRC32 code
		int crc = 0xffffffff;
		// The length is folded in first, XORed into the table index, so dataSize must stay below
		// 256 for the index to stay inside the 256-entry table.
		crc = ((crc)>>>8) ^ g_crc32_table[((crc) & 0xff) ^ dataSize];  
		for(i = 0; i < dataSize; i++)
		{	
			crc = ((crc)>>>8) ^ g_crc32_table[((crc) & 0xff) ^ (bytes[i]) & 0xff];		
		}

		// After the data bytes, the checksum's high byte is folded in, then a flag that is 0 only
		// when the checksum is 0; no final inversion is applied.
		crc = ((crc)>>>8) ^ g_crc32_table[((crc) & 0xff) ^ ((CheckSum)>>>8)]; 
	  
		int ch = (((CheckSum)==0)?0:1);	
		crc = ((crc)>>>8) ^ g_crc32_table[((crc) & 0xff) ^ ch];
		
		return crc;
	}
	
	/**
	 * Slot 0 is not assigned in the static block, so it keeps Java's default of 0.
	 */
	static private final int[] g_crc32_table = new int[256];
	static
	{
		g_crc32_table[1] =0x77073096;
		g_crc32_table[2] =0xee0e612c;
		g_crc32_table[3] =0x990951ba;
		g_crc32_table[4] =0x076dc419;
		g_crc32_table[5] =0x706af48f;
		g_crc32_table[6] =0xe963a535;
		g_crc32_table[7] =0x9e6495a3;
		g_crc32_table[8] =0x0edb8832;
		g_crc32_table[9] =0x79dcb8a4;
		g_crc32_table[10] =0xe0d5e91e;
		g_crc32_table[11] =0x97d2d988;
		g_crc32_table[12] =0x09b64c2b;
		g_crc32_table[13] =0x7eb17cbd;
		g_crc32_table[14] =0xe7b82d07;
		g_crc32_table[15] =0x90bf1d91;
		g_crc32_table[16] =0x1db71064;
		g_crc32_table[17] =0x6ab020f2;
		g_crc32_table[18] =0xf3b97148;
		g_crc32_table[19] =0x84be41de;
		g_crc32_table[20] =0x1adad47d;
		g_crc32_table[21] =0x6ddde4eb;
		g_crc32_table[22] =0xf4d4b551;
		g_crc32_table[23] =0x83d385c7;
		g_crc32_table[24] =0x136c9856;
		g_crc32_table[25] =0x646ba8c0;
		g_crc32_table[26] =0xfd62f97a;
		g_crc32_table[27] =0x8a65c9ec;
		g_crc32_table[28] =0x14015c4f;
		g_crc32_table[29] =0x63066cd9;
		g_crc32_table[30] =0xfa0f3d63;
		g_crc32_table[31] =0x8d080df5;
		g_crc32_table[32] =0x3b6e20c8;
		g_crc32_table[33] =0x4c69105e;
		g_crc32_table[34] =0xd56041e4;
		g_crc32_table[35] =0xa2677172;
		g_crc32_table[36] =0x3c03e4d1;
		g_crc32_table[37] =0x4b04d447;
		g_crc32_table[38] =0xd20d85fd;
		g_crc32_table[39] =0xa50ab56b;
		g_crc32_table[40] =0x35b5a8fa;
		g_crc32_table[41] =0x42b2986c;
		g_crc32_table[42] =0xdbbbc9d6;
		g_crc32_table[43] =0xacbcf940;
		g_crc32_table[44] =0x32d86ce3;
		g_crc32_table[45] =0x45df5c75;
		g_crc32_table[46] =0xdcd60dcf;
		g_crc32_table[47] =0xabd13d59;
		g_crc32_table[48] =0x26d930ac;
		g_crc32_table[49] =0x51de003a;
		g_crc32_table[50] =0xc8d75180;
		g_crc32_table[51] =0xbfd06116;
		g_crc32_table[52] =0x21b4f4b5;
		g_crc32_table[53] =0x56b3c423;
		g_crc32_table[54] =0xcfba9599;
		g_crc32_table[55] =0xb8bda50f;
		g_crc32_table[56] =0x2802b89e;
		g_crc32_table[57] =0x5f058808;
		g_crc32_table[58] =0xc60cd9b2;
		g_crc32_table[59] =0xb10be924;
		g_crc32_table[60] =0x2f6f7c87;
		g_crc32_table[61] =0x58684c11;
		g_crc32_table[62] =0xc1611dab;
		g_crc32_table[63] =0xb6662d3d;
		g_crc32_table[64] =0x76dc4190;
		g_crc32_table[65] =0x01db7106;
		g_crc32_table[66] =0x98d220bc;
		g_crc32_table[67] =0xefd5102a;
		g_crc32_table[68] =0x71b18589;
		g_crc32_table[69] =0x06b6b51f;
		g_crc32_table[70] =0x9fbfe4a5;
		g_crc32_table[71] =0xe8b8d433;
		g_crc32_table[72] =0x7807c9a2;
		g_crc32_table[73] =0x0f00f934;
		g_crc32_table[74] =0x9609a88e;
		g_crc32_table[75] =0xe10e9818;
		g_crc32_table[76] =0x7f6a0dbb;
		g_crc32_table[77] =0x086d3d2d;
		g_crc32_table[78] =0x91646c97;
		g_crc32_table[79] =0xe6635c01;
		g_crc32_table[80] =0x6b6b51f4;
		g_crc32_table[81] =0x1c6c6162;
		g_crc32_table[82] =0x856530d8;
		g_crc32_table[83] =0xf262004e;
		g_crc32_table[84] =0x6c0695ed;
		g_crc32_table[85] =0x1b01a57b;
		g_crc32_table[86] =0x8208f4c1;
		g_crc32_table[87] =0xf50fc457;
		g_crc32_table[88] =0x65b0d9c6;
		g_crc32_table[89] =0x12b7e950;
		g_crc32_table[90] =0x8bbeb8ea;
		g_crc32_table[91] =0xfcb9887c;
		g_crc32_table[92] =0x62dd1ddf;
		g_crc32_table[93] =0x15da2d49;
		g_crc32_table[94] =0x8cd37cf3;
		g_crc32_table[95] =0xfbd44c65;
		g_crc32_table[96] =0x4db26158;
		g_crc32_table[97] =0x3ab551ce;
		g_crc32_table[98] =0xa3bc0074;
		g_crc32_table[99] =0xd4bb30e2;
		g_crc32_table[100] =0x4adfa541;
		g_crc32_table[101] =0x3dd895d7;
		g_crc32_table[102] =0xa4d1c46d;
		g_crc32_table[103] =0xd3d6f4fb;
		g_crc32_table[104] =0x4369e96a;
		g_crc32_table[105] =0x346ed9fc;
		g_crc32_table[106] =0xad678846;
		g_crc32_table[107] =0xda60b8d0;
		g_crc32_table[108] =0x44042d73;
		g_crc32_table[109] =0x33031de5;
		g_crc32_table[110] =0xaa0a4c5f;
		g_crc32_table[111] =0xdd0d7cc9;
		g_crc32_table[112] =0x5005713c;
		g_crc32_table[113] =0x270241aa;
		g_crc32_table[114] =0xbe0b1010;
		g_crc32_table[115] =0xc90c2086;
		g_crc32_table[116] =0x5768b525;
		g_crc32_table[117] =0x206f85b3;
		g_crc32_table[118] =0xb966d409;
		g_crc32_table[119] =0xce61e49f;
		g_crc32_table[120] =0x5edef90e;
		g_crc32_table[121] =0x29d9c998;
		g_crc32_table[122] =0xb0d09822;
		g_crc32_table[123] =0xc7d7a8b4;
		g_crc32_table[124] =0x59b33d17;
		g_crc32_table[125] =0x2eb40d81;
		g_crc32_table[126] =0xb7bd5c3b;
		g_crc32_table[127] =0xc0ba6cad;
		g_crc32_table[128] =0xedb88320;
		g_crc32_table[129] =0x9abfb3b6;
		g_crc32_table[130] =0x03b6e20c;
		g_crc32_table[131] =0x74b1d29a;
		g_crc32_table[132] =0xead54739;
		g_crc32_table[133] =0x9dd277af;
		g_crc32_table[134] =0x04db2615;
		g_crc32_table[135] =0x73dc1683;
		g_crc32_table[136] =0xe3630b12;
		g_crc32_table[137] =0x94643b84;
		g_crc32_table[138] =0x0d6d6a3e;
		g_crc32_table[139] =0x7a6a5aa8;
		g_crc32_table[140] =0xe40ecf0b;
		g_crc32_table[141] =0x9309ff9d;
		g_crc32_table[142] =0x0a00ae27;
		g_crc32_table[143] =0x7d079eb1;
		g_crc32_table[144] =0xf00f9344;
		g_crc32_table[145] =0x8708a3d2;
		g_crc32_table[146] =0x1e01f268;
		g_crc32_table[147] =0x6906c2fe;
		g_crc32_table[148] =0xf762575d;
		g_crc32_table[149] =0x806567cb;
		g_crc32_table[150] =0x196c3671;
		g_crc32_table[151] =0x6e6b06e7;
		g_crc32_table[152] =0xfed41b76;
		g_crc32_table[153] =0x89d32be0;
		g_crc32_table[154] =0x10da7a5a;
		g_crc32_table[155] =0x67dd4acc;
		g_crc32_table[156] =0xf9b9df6f;
		g_crc32_table[157] =0x8ebeeff9;
		g_crc32_table[158] =0x17b7be43;
		g_crc32_table[159] =0x60b08ed5;
		g_crc32_table[160] =0xd6d6a3e8;
		g_crc32_table[161] =0xa1d1937e;
		g_crc32_table[162] =0x38d8c2c4;
		g_crc32_table[163] =0x4fdff252;
		g_crc32_table[164] =0xd1bb67f1;
		g_crc32_table[165] =0xa6bc5767;
		g_crc32_table[166] =0x3fb506dd;
		g_crc32_table[167] =0x48b2364b;
		g_crc32_table[168] =0xd80d2bda;
		g_crc32_table[169] =0xaf0a1b4c;
		g_crc32_table[170] =0x36034af6;
		g_crc32_table[171] =0x41047a60;
		g_crc32_table[172] =0xdf60efc3;
		g_crc32_table[173] =0xa867df55;
		g_crc32_table[174] =0x316e8eef;
		g_crc32_table[175] =0x4669be79;
		g_crc32_table[176] =0xcb61b38c;
		g_crc32_table[177] =0xbc66831a;
		g_crc32_table[178] =0x256fd2a0;
		g_crc32_table[179] =0x5268e236;
		g_crc32_table[180] =0xcc0c7795;
		g_crc32_table[181] =0xbb0b4703;
		g_crc32_table[182] =0x220216b9;
		g_crc32_table[183] =0x5505262f;
		g_crc32_table[184] =0xc5ba3bbe;
		g_crc32_table[185] =0xb2bd0b28;
		g_crc32_table[186] =0x2bb45a92;
		g_crc32_table[187] =0x5cb36a04;
		g_crc32_table[188] =0xc2d7ffa7;
		g_crc32_table[189] =0xb5d0cf31;
		g_crc32_table[190] =0x2cd99e8b;
		g_crc32_table[191] =0x5bdeae1d;
		g_crc32_table[192] =0x9b64c2b0;
		g_crc32_table[193] =0xec63f226;
		g_crc32_table[194] =0x756aa39c;
		g_crc32_table[195] =0x026d930a;
		g_crc32_table[196] =0x9c0906a9;
		g_crc32_table[197] =0xeb0e363f;
		g_crc32_table[198] =0x72076785;
		g_crc32_table[199] =0x05005713;
		g_crc32_table[200] =0x95bf4a82;
		g_crc32_table[201] =0xe2b87a14;
		g_crc32_table[202] =0x7bb12bae;
		g_crc32_table[203] =0x0cb61b38;
		g_crc32_table[204] =0x92d28e9b;
		g_crc32_table[205] =0xe5d5be0d;
		g_crc32_table[206] =0x7cdcefb7;
		g_crc32_table[207] =0x0bdbdf21;
		g_crc32_table[208] =0x86d3d2d4;
		g_crc32_table[209] =0xf1d4e242;
		g_crc32_table[210] =0x68ddb3f8;
		g_crc32_table[211] =0x1fda836e;
		g_crc32_table[212] =0x81be16cd;
		g_crc32_table[213] =0xf6b9265b;
		g_crc32_table[214] =0x6fb077e1;
		g_crc32_table[215] =0x18b74777;
		g_crc32_table[216] =0x88085ae6;
		g_crc32_table[217] =0xff0f6a70;
		g_crc32_table[218] =0x66063bca;
		g_crc32_table[219] =0x11010b5c;
		g_crc32_table[220] =0x8f659eff;
		g_crc32_table[221] =0xf862ae69;
		g_crc32_table[222] =0x616bffd3;
		g_crc32_table[223] =0x166ccf45;
		g_crc32_table[224] =0xa00ae278;
		g_crc32_table[225] =0xd70dd2ee;
		g_crc32_table[226] =0x4e048354;
		g_crc32_table[227] =0x3903b3c2;
		g_crc32_table[228] =0xa7672661;
		g_crc32_table[229] =0xd06016f7;
		g_crc32_table[230] =0x4969474d;
		g_crc32_table[231] =0x3e6e77db;
		g_crc32_table[232] =0xaed16a4a;
		g_crc32_table[233] =0xd9d65adc;
		g_crc32_table[234] =0x40df0b66;
		g_crc32_table[235] =0x37d83bf0;
		g_crc32_table[236] =0xa9bcae53;
		g_crc32_table[237] =0xdebb9ec5;
		g_crc32_table[238] =0x47b2cf7f;
		g_crc32_table[239] =0x30b5ffe9;
		g_crc32_table[240] =0xbdbdf21c;
		g_crc32_table[241] =0xcabac28a;
		g_crc32_table[242] =0x53b39330;
		g_crc32_table[243] =0x24b4a3a6;
		g_crc32_table[244] =0xbad03605;
		g_crc32_table[245] =0xcdd70693;
		g_crc32_table[246] =0x54de5729;
		g_crc32_table[247] =0x23d967bf;
		g_crc32_table[248] =0xb3667a2e;
		g_crc32_table[249] =0xc4614ab8;
		g_crc32_table[250] =0x5d681b02;
		g_crc32_table[251] =0x2a6f2b94;
		g_crc32_table[252] =0xb40bbe37;
		g_crc32_table[253] =0xc30c8ea1;
		g_crc32_table[254] =0x5a05df1b;
		g_crc32_table[255] =0x2d02ef8d;
	}
	
	
	/**
	 * Holds up to 16 consecutive hash items read by findKeywordID; the getters below index it by
	 * item number times 8.
	 */
	private byte[] m_hashItemsByteBuf;
	public int getHashItemPackedData(int idx)
	{	
		return DataDecoder.byteArrayToInt_4bytes(m_hashItemsByteBuf,idx*HASH_ONE_ITEM_SIZE);
	}

	public int getHashItemCheckValue(int idx)
	{	
		// Bytes 4 and 5 of item idx, compared with the top 16 bits of the CRC.
		return DataDecoder.byteArrayToInt_2bytes(m_hashItemsByteBuf,idx*HASH_ONE_ITEM_SIZE + 4);
	}	

	public byte getHashItemHashData(int idx)
	{
		// Byte 6 packs the room flag in bits 2-0 and the hit count in bits 7-3.
		return m_hashItemsByteBuf[idx * HASH_ONE_ITEM_SIZE + 6];
	}

	///////值获取相关的函数
	/// 获取hash项的标志.
	public static int getHashItemHashFlag(byte hashData)
	{	
		// e.g. a flag byte of 0x2A gives 2, an embedded first item.
		return hashData & 7;	// get bit 2-0
	}

	/**
	 * 获取ID值相应的关键字串的ID值
	 * @param dwID
	 * @return
	 */
	public static int getIDTypeKeywordID(int dwID)
	{
		// Keeps bits 21-0.
		return dwID & 0x3fffff;
	}

	/**
	 * 获取ID标志值
	 * @param dwID
	 * @return
	 */
	public static byte getIDTypePhraseFlag(int dwID)
	{
		// Takes bits 30-23 as a byte and ORs two shifted copies: with only bit 23 set the byte is
		// 1 and the result is 2 | 4 = 6.
		return (byte)((byte)(dwID>>>23)<<1 | (byte)(dwID>>>23)<<2);
	}

	/**
	 * 获取词干词ID
	 * @param dwID
	 * @return
	 */
	public static int getIDTypeStemID(int dwID)
	{
		// This keeps 23 bits, one more than getIDTypeKeywordID, so the result includes the stem
		// flag bit.
		return dwID & ((1<<23)-1);
	}

	/**
	 * 获取词干词标志
	 * @param dwID
	 * @return
	 */
	public static int getIDTypeStem(int dwID)
	{
		// The stem flag is bit 22, just above the 22 bits kept by getIDTypeKeywordID, so it never
		// leaks into a keyword ID.
		return dwID>>>22 & 1;
	}	

	/////以下是哈希表中的字段获取
	/// 获取关键词的索引.
	public static int getKeyWordId(int packedData)
	{
		// e.g. packed data 0x00012302 gives keyword index 0x123.
		return (packedData>>>8) & 0xffffff;	// get bit 31-8
	}

	/// 获取hash项的命中项数.
	public static int getHashItemHitNum(byte hashData)
	{	
		// The mask removes sign extension from the byte shift: 0x2A gives a hit count of 5.
		return (hashData>>3)&31;	// get bit 7-3
	}	

	///  是否有重复的CRC32.也就是说，计算重复CRC32的时候，有多组该CRC32串。
	public static int isRepeatCRC32(int packedData)
	{
		// For 0x00012302 the low byte is 0x02, so bit 1 is set and this returns 1.
		return (packedData>>>1)&1;	// get bit 1 
	}
	
	/*
	 * 获取关联词: 有词干映射表且为词干ID时从词库读取关联文本,
	 * 否则直接把关键词本身作为结果.
	 */
	boolean getAllRelatedWord(char[] keyword, int startPos, int keyLen,
			int wordID, short langType) throws IOException {

		// Returns true on every path; with no map for the language or a non-stem ID the keyword
		// itself is passed on.
		if (m_stemWordStrTab[langType].m_dwMapDataOffset == -1
				|| getIDTypeStem(wordID) == 0) {
			// Temporarily writes a zero after the keyword so keyLen + 1 chars end in a terminator,
			// then restores the original char; keyword must have room at startPos + keyLen.
			char ch = keyword[startPos + keyLen];
			keyword[startPos + keyLen] = 0;
			m_inputHandle.fillStemStr(keyword, startPos, keyLen + 1);
			keyword[startPos+keyLen] = ch;
			return true;
		} else {
			if (getIDTypeStem(wordID) == 0) {
				m_inputHandle.fillStemStr(keyword, startPos, keyLen + 1);
				return true;
			} else {
				// When readMapGetIDInfo finds no item or the ID is out of range, nothing is sent
				// to the handle but true is still returned.
				int[] offSetAndSize = m_offSetAndSize;
				if (readMapGetIDInfo(m_rafSys, m_stemWordStrTab, langType, getIDTypeKeywordID(wordID), offSetAndSize) == 1)
					readEnglishRelatedText(offSetAndSize[0], offSetAndSize[1]);
			}
			return true;
		}
	}

	/**
	 * Maps a word ID to the offset and length of its text in the data zone through a page table
	 * and a per-page item index; returns 1 with offSetAndSize filled, or 0.
	 */
	public static int readMapGetIDInfo(RandomAccessFile raf,StemTabInfo[] mapTabInf,short langType,int wordID,int[] offSetAndSize) throws IOException
	{
		int ulPosition;
		byte[] pageInfo = new byte[8];
		// Sized LEN_OFFSET so the 4-byte end read at LEN_IDXSIZE fits: 3 + 4 = 7 bytes, or 4 + 4 =
		// 8 in version 2.
		byte[] readOffset = new byte[LEN_OFFSET];
		int ulMinWordID = mapTabInf[langType].m_dwMinID;
		int ulMaxWordID = mapTabInf[langType].m_dwMaxID;
		// IDs outside the table's min and max have no page.
		if((wordID < ulMinWordID) || (wordID > ulMaxWordID))
			return 0;

		int ulBaseAddress = mapTabInf[langType].m_dwMapDataOffset;
		
		// 该ID所在的页
		short pageindex = (short)((wordID-ulMinWordID) >>> GDI_MAPPAGE_BITS);
			
		// Each page entry is 4 bytes: e.g. min ID 1000 and word 1300 give (300 >>> 8) = page 1 at
		// base + 4.
		ulPosition = ulBaseAddress+pageindex*4;		// address of the 'pageindex' page

		// step 2 get specified GDI_INFO_PAGE
		raf.seek(ulPosition);
		// The next page entry is read too, since its offset marks where this page's items end.
		raf.read(pageInfo,0,8);		// read only 2 item

		int pageInfo_0 = DataDecoder.byteArrayToInt_4bytes(pageInfo, 0);
		int pageInfo_1 = DataDecoder.byteArrayToInt_4bytes(pageInfo, 4);
		// Low 8 bits of a page entry are the first in-page ID it covers: for word 1300 the in-page
		// ID is 300 & 0xff = 44, and a page starting at 40 gives an increment of 4.
		int id_increment = ((wordID - ulMinWordID)&0xff) - (pageInfo_0&0xff);
		ulPosition = pageInfo_0>>>8;
		// The item must start before the next page's items, else the ID lies in a gap of this page
		// and 0 is returned.
		int pos_increment = (pageInfo_1>>>8) - (ulPosition+(id_increment*LEN_IDXSIZE));
			
		////step 3 
		if( (id_increment < 0) || (pos_increment <= 0) )			// can't find its range index
			return 0;
		
		// Page offsets, bits 31-8, are relative to the map base, so the base is added back before
		// stepping to the item.
		ulPosition += ulBaseAddress;
		ulPosition += id_increment*LEN_IDXSIZE;
	
		// step 4 read the "item index" for locating the data
		raf.seek(ulPosition);
		// Reads this item and the start of the next, so the next item's start is this one's end.
		raf.read(readOffset,0,LEN_READOFFSET);					// read a GDI_INFO_ITEM
		// step 5 is just offset info for the returned parameter
		if( (readOffset[POS_EMPTY] & 0x80) != 0)
			return 0;							// is empty
		// Masks keep the address bits and drop the high flag bits; the end uses one bit less
		// because its top bit is the next item's empty flag.
		int ulStartAddr = DataDecoder.byteArrayToInt_4bytes(readOffset, 0);
		ulStartAddr &= VAL_SAVE_START;
		int ulEndAddr = DataDecoder.byteArrayToInt_4bytes(readOffset, LEN_IDXSIZE);
		ulEndAddr &= VAL_SAVE_END;
		int offset = mapTabInf[langType].m_dwDataZoneOffset + ulStartAddr;
		
		// The length is in bytes; readEnglishRelatedText halves it into chars.
		offSetAndSize[0] = offset;
		offSetAndSize[1] = ulEndAddr - ulStartAddr;

		return 1;
	}
		
	
	///************************** minus ***************************///
	
	void readEnglishRelatedText(int offset, int relatedTextLen) throws IOException
	{
		// Skips reads with a negative offset or length, or past the end of the file, instead of
		// allocating and reading them.
		if (offset < 0 || relatedTextLen < 0 || relatedTextLen > m_rafSys.length() - offset)
			return;
		byte[] dataBuf = new byte[relatedTextLen];
		
		m_rafSys.seek(offset);
		m_rafSys.read(dataBuf, 0, relatedTextLen);
		
		
		// An odd trailing byte is dropped when pairing bytes into chars.
		relatedTextLen /= 2;
		char[] readText = new char[relatedTextLen];
		
		for(int i = 0;i<relatedTextLen;i++)
			readText[i] = DataDecoder.byteArrayToChar(dataBuf, i*2);

		m_inputHandle.fillStemStr(readText, 0, relatedTextLen);
	}		


	/************************** The getters ***************************///
	public static int getDiffmeanGroupOff(byte[] headCharBuf,int start)
	{
		// Reads the 4-byte int at start; callers use 4 for this entry and 16 for the next 12-byte
		// entry.
		return DataDecoder.byteArrayToInt_4bytes(headCharBuf,start);
	}
	
	/**
	 * Start 0 gives this address entry's string offset, start 12 the next entry's, and their
	 * difference is the string length.
	 */
	public static int getGroupStrOffset(byte[] diffAddrTabBuf,int start)
	{
		return DataDecoder.byteArrayToInt_4bytes(diffAddrTabBuf,start);
	}
	
	/**
	 * Same read as the getters above; callers pass 4 and 16 to get the current and next participle
	 * offsets.
	 */
	public static int getParticipleStrOff(byte[] diffAddrTabBuf,int start)
	{
		return DataDecoder.byteArrayToInt_4bytes(diffAddrTabBuf, start);
	}
	
	public void setFileSearchFlag(int fileSearchFlag)
	{
		m_dwFileSearchFlag = fileSearchFlag;
	}
	
	public int getFileSearchFlag()
	{
		return m_dwFileSearchFlag;
	}
	
	public void setStaticChecksum(int staticChecksum)
	{
		m_dwStaticChecksum = staticChecksum;
	}
	
	public int getStaticChecksum()
	{
		return m_dwStaticChecksum;
	}
	
	/*
	 * 从找到的节点向后顺序比较，停在最后一个匹配的节点上，
	 * 然后读取该节点对应的分词串信息
	 */
	private int  getChiPhraseNode(char[] chiPhrase, int startPos, int keyLen,
			byte[] diffAddrTabBuf, byte[] headCharBuf,int pos)
	{
		// Uses the same shared scratch buffers as checkChiPhrase, which has finished with them by
		// the time this runs.
		byte[] checkStrBuf = m_checkStrBuf;
		char []checkStr = m_checkStr;
		
		int diffGroupOff_0,diffGroupOff_1;

		/* DiffGroup offset. First. */
		diffGroupOff_0 = getDiffmeanGroupOff(headCharBuf, 4 );
		
		/* DiffGroup offset. Second. */
		diffGroupOff_1 = getDiffmeanGroupOff(headCharBuf, 16 );
	
		/* Num of Address item. */
		int groupCount = (diffGroupOff_1 - diffGroupOff_0) / DIFFMEAN_ADDRESSTAB_INFO_SIZE;
		
		
		
		// Steps forward from the matched entry pos while entries still match, leaving the last
		// matching pair in diffAddrTabBuf.
		for(int i = 0; i<groupCount+1; i++)
		{
			try {
				// Entry pos + i sits 12 bytes further per step from this phrase's group offset.
				m_rafSys.seek(m_dwAddressTabOff + diffGroupOff_0	+ (DIFFMEAN_ADDRESSTAB_INFO_SIZE) * (pos + i));
				m_rafSys.read(diffAddrTabBuf,0,	DIFFMEAN_ADDRESSTAB_INFO_SIZE * 2);

				int diffGroupStrOff_0,diffGroupStrOff_1,iLen;
				
				diffGroupStrOff_0 =  getGroupStrOffset(diffAddrTabBuf, 0);
				diffGroupStrOff_1 =  getGroupStrOffset(diffAddrTabBuf, DIFFMEAN_ADDRESSTAB_INFO_SIZE);
				iLen = diffGroupStrOff_1 - diffGroupStrOff_0;
				// A stored length that does not fit the scratch buffers ends the walk, keeping
				// whatever entry the buffer holds.
				if (iLen < 0 || iLen > checkStrBuf.length || iLen / 2 > checkStr.length)
					break;
		
				m_rafSys.seek(this.m_dwGroupStrTabOff + diffGroupStrOff_0);
				m_rafSys.read(checkStrBuf,0 , iLen);

				iLen /=2;
				for(int j = 0; j<iLen; j++)
				{
					checkStr[j] = DataDecoder.byteArrayToChar(checkStrBuf,j*2);	
				}
				int nRet = DataDecoder.wstrncmp(chiPhrase, checkStr, startPos, 0, iLen-1);
				// On the first mismatch the previous entry pair is reread, so the buffer ends on
				// the last matching entry.
				if (nRet != 0)
				{
					// 不再匹配，退回上一个节点
					m_rafSys.seek(this.m_dwAddressTabOff + diffGroupOff_0	+ (DIFFMEAN_ADDRESSTAB_INFO_SIZE) * (pos + i-1));
					m_rafSys.read(diffAddrTabBuf,0,	DIFFMEAN_ADDRESSTAB_INFO_SIZE * 2);
					break;
				}
				
			} catch (IOException e) {
				// A read failure is printed and the walk moves on to the next entry.
				e.printStackTrace();
			}
		}
		return getChiPhrase(chiPhrase, startPos, keyLen, diffAddrTabBuf);//读取子串对应的节点信息
	}

	/**
	 * Reads the participle string of the given address entry and returns the length of its longest
	 * zero-terminated segment, or 0 if the stored length is negative or too long.
	 */
	private int getChiPhrase( char[] chiPhrase, int startPos,int keyLen,byte[]curAddrPtr)
	{	
		// Caps the participle string at 320 chars, 640 bytes.
		int maxParticipleLen = 320;
		byte[] tempBuf = new byte[maxParticipleLen * 2];
		char [] participleDataBuf = new char[maxParticipleLen];
		int participleStrOff_0,participleStrOff_1;
		

		/* Participle string offset. First. */
		participleStrOff_0 = getParticipleStrOff(curAddrPtr, 4 );
		
		/* Participle string offset. Second. */
		participleStrOff_1 = getParticipleStrOff(curAddrPtr, 16 );
			

			
		// Bytes 4-7 of this entry and of the next, at 16, bound the string, e.g. 200 and 230 give
		// 30 bytes, 15 chars.
		int	participleLen = participleStrOff_1 - participleStrOff_0;				
		if (participleLen < 0 || participleLen > tempBuf.length)
			return 0;
		// If the read fails, tempBuf stays all zeros and the result is 0.
		try {
			m_rafSys.seek(m_dwParticipleStrTabOff + participleStrOff_0);
			m_rafSys.read( tempBuf,0, participleLen);
		} catch (IOException e) {
			e.printStackTrace();
		}

		participleLen /=2;
		for(int i = 0; i<participleLen; i++)
		{
			participleDataBuf[i] = DataDecoder.byteArrayToChar(tempBuf,i*2);	
		}
		// Only runs closed by a zero count: e.g. "ab\0cde\0" gives 3, while a final run with no
		// zero after it is not counted.
		int maxWordLen = 0;
		int wordSpace= 0;

		//找出以'\0'分隔的最长子串的长度
		for(int i = 0; i<participleLen; i++)
		{
			if( participleDataBuf[i]!='\0' )
				wordSpace++;
			else
			{
				if( wordSpace > maxWordLen )
				{
					maxWordLen = wordSpace;
				}
				wordSpace = 0;
			}
		}

		// This is also what checkChiPhrase returns to its caller.
		return maxWordLen;
	}	

};
