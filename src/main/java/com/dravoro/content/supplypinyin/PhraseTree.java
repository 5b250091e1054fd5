/*
 * Opens a read-only tree file from the data path, falling back to /sdcard, and reads its 24-byte
 * header: struct size, a 4-byte flag, the keyword ID range and the offsets of the root zone and
 * the tree data. m_isUsable becomes true only when the file opens and the keyword range passes its
 * check. dePhraseTree closes the file.
 */
package com.dravoro.content.supplypinyin;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class PhraseTree
{
	public static final int PHRASE_TREE_FILE_HEAD_SIZE = 24;

	protected int m_dwStructSize;
	protected byte[] m_fileFlag = new byte[4];
	protected int m_minKeywordID;
	protected int m_maxKeywordID;
	protected int m_rootZoneOffset;
	protected int m_treeDataOffset;
	
	public static final String CLASS_TAG = "BGO->PhraseTree.java";
	public boolean m_isUsable;

	public static final int NODE_DATA_SIZE			=	12;
	int	   m_rootkeywordID;
	int	   m_rootNextLvDataOff;
	short m_rootNextLvNodeNum;
	short m_reserved;
	int	   m_treeKeywordID;
	int	   m_treePhraseID;
	short   m_treeNextLvDataPos;
	short   m_treeNextLvNodeNum;

	private RandomAccessFile m_rafPhrTree = null;
	byte m_nodeBuf[];//nodedata in phrase tree
	short m_hiteIdx[];

	private int m_nTreeNum;
	private int m_dwBaseLvlDataOff;
	private int m_dwPhraseId;
	private short m_keyPhrSize;
	private short m_hitNum;
	ArrayList<DataIDInfo> m_keyAndPhr;

	
	public PhraseTree()
	{
		try{
			m_isUsable = false;
			File fl = new File(SupplyPinyin.BESTA_DATA_PATH + "GBSPhrTree.bin");
			if ( !fl.exists() || !fl.canRead() ) {
				fl = new File("/sdcard/GBSPhrTree.bin");
			}
			if ( !fl.exists() || !fl.canRead() ) return ;
			byte[] b = new byte[PHRASE_TREE_FILE_HEAD_SIZE];
			m_rafPhrTree = new RandomAccessFile(fl, "r");
			m_rafPhrTree.read( b, 0,PHRASE_TREE_FILE_HEAD_SIZE );
			initStructMember(b,0);
		
			// A minimum of -1, or a minimum above the maximum, makes the file unusable: it is
			// closed and m_isUsable stays false.
			if ( !(m_minKeywordID != -1 && m_minKeywordID <= m_maxKeywordID ))
			{
                		m_rafPhrTree.close( );
				m_rafPhrTree = null;
				return ;
			}

			// Root nodes fill the bytes between the two offsets at 12 bytes each, so offsets 24
			// and 1224 give 100 roots.
			m_nTreeNum =  (m_treeDataOffset-m_rootZoneOffset)/NODE_DATA_SIZE;
			m_nodeBuf = new byte[NODE_DATA_SIZE];

			m_hiteIdx = new short[10];
			m_isUsable = true;
		}catch(IOException e){
			Log.d("PhraseTree.java", "Open GBSPhrTree.bin fail!");
			e.printStackTrace();
		}
	}
	
	public void dePhraseTree() throws IOException
	{
		if ( m_rafPhrTree != null ) {
			m_rafPhrTree.close();
			m_rafPhrTree = null;
		}
	}
	
	/**
	 * Decodes six 4-byte fields in order from nOffset, so byteBuf needs at least nOffset + 24
	 * bytes.
	 */
	public void initStructMember( byte[] byteBuf, int nOffset )
	{
		int nIdx = nOffset;
		
		m_dwStructSize = DataDecoder.byteArrayToInt_4bytes(byteBuf,nIdx); nIdx += 4;
		System.arraycopy(byteBuf,nIdx,m_fileFlag,0,4); nIdx += 4;
		m_minKeywordID = DataDecoder.byteArrayToInt_4bytes(byteBuf,nIdx); nIdx += 4;
		m_maxKeywordID = DataDecoder.byteArrayToInt_4bytes(byteBuf,nIdx); nIdx += 4;
		m_rootZoneOffset = DataDecoder.byteArrayToInt_4bytes(byteBuf,nIdx); nIdx += 4;
		m_treeDataOffset = DataDecoder.byteArrayToInt_4bytes(byteBuf,nIdx); nIdx += 4;
	}
}
