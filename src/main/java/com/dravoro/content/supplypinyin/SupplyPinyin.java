/*
 * Returns the pinyin or zhuyin reading of a Chinese string and converts pinyin text to zhuyin.
 * Construction builds one ReadSys, one InputHandle and one Pinyin, links them to each other, and
 * sets the static search level that Phrase.getPhrase checks. Each lookup selects a reading table
 * for langType and passes the chars to InputHandle. deSupplyPinyin releases all three objects.
 */
package com.dravoro.content.supplypinyin;

import java.io.IOException;

/***
 * The SupplyPinyin is used for getting Pinyin of Mandarin String
 *
 */
public class SupplyPinyin {

    /**
     * For Mandarin, standard of Pinyin is different in many place
     */
    public static final int LANGTYPE_TW = 1;
    public static final int LANGTYPE_CN = 2;

    private ReadSys mReadSys;
    private InputHandle mInputHandle;
    private Pinyin mPinyin;

    /**
     * Static and shared: Phrase and PhraseTree add their file names straight onto it, so it must
     * end with a separator. A constructor given a non-null path changes it for every later
     * instance.
     */
    public static String BESTA_DATA_PATH = "/besta/data/com.dravoro.app.bsearch/bgo/";

    public SupplyPinyin() 
    {
        initSupplyPinyin();
    }

    public SupplyPinyin(String DataPath)
    {
        if (DataPath != null)
            BESTA_DATA_PATH = DataPath;
        initSupplyPinyin();
    }

    public void deSupplyPinyin()
    {
        uninitSupplyPinyin();
    }

    private boolean initSupplyPinyin()
    {
        mReadSys = new ReadSys();
        mInputHandle = new InputHandle();
        mPinyin = new Pinyin();

        mInputHandle.setReadSysObject(mReadSys);
        mInputHandle.setPinyinObject(mPinyin);

        mReadSys.setMemberObject(mInputHandle);

        // Static, so it affects all instances; at 2, Phrase.getPhrase keeps multi-char phrase
        // matches instead of falling back to one char.
        InputHandle.m_searchLevelState = 2;

        return true;
    }

    private void uninitSupplyPinyin()
    {
        // The three release calls share one try, so an IOException from an earlier call skips the
        // later ones.
        try
        {
            mReadSys.deReadSys();
            mInputHandle.deInputHandle();
            mPinyin.dePinyin();
        }
        catch (IOException e)
        {
            e.printStackTrace(); 
        }
    }

    /**
     * Get pinyin
     */
    public String getPinyinString(String chnString, int langType) 
    {
        return getPinyin(chnString, langType, PHRASE_PINYIN);
    }
    public String getZhuyinString(String chnString, int langType)
    {
        return getPinyin(chnString, langType, PHRASE_ZHUYIN);
    }

    /**
     * Transform pinyin into zhuyin
     */
    public String pinyinZhuyinTransform(String yinStr, int type) 
    {
        if (yinStr == null || yinStr.length() == 0)
            return null;

        String retStr = null;
        StringBuffer tempStr;
        // Dots are replaced by FLAG_YIN_END before conversion, and the caller's string is left
        // unchanged.
        tempStr = new StringBuffer(yinStr.replace('.', FLAG_YIN_END));
        // Only TYPE_P2Z converts; any other type, TYPE_Z2P included, returns null.
        if (type == TYPE_P2Z) {
            retStr = pinyin2Zhuyin(tempStr);
        }
        return retStr;
    }

    private String getPinyin(String chnString, int langType, int type) 
    {
        String retStr = null;

        // Null or empty input returns null before any table is set.
        if (chnString == null || chnString.length() == 0)
            return retStr;

        // Set on every call, so each call uses its own langType. A table that can't be set gives
        // null.
        if (!mPinyin.setPinyinTab(langType))
            return retStr;
        retStr = mInputHandle.getPhraseYin(chnString.toCharArray(), type);

        return retStr;

    }
    
    private String pinyin2Zhuyin(StringBuffer pinStr) 
    {
        StringBuffer zhuyinStr = new StringBuffer();

        mPinyin.pinyin2Zhuyin(zhuyinStr, pinStr);

        return zhuyinStr.toString();
    }
    /**
     * Values passed to getPinyin as type; only PHRASE_PINYIN and PHRASE_ZHUYIN are used here.
     */
    public static final int ONLYPHRASE         =        1;
    public static final int PHRASE_PINYIN    =        2;
    public static final int PHRASE_ZHUYIN    =        3;

    public static final char FLAG_BREAK          =        (char)0xffff;
    public static final char FLAG_DEFAULT_SEQ  =       (char)0xfffe;
    public static final char FLAG_NULL           =       (char)0x2260;
    public static final char FLAG_NOT_FIND       =       (char)0x25ce;

    public static final char FLAG_CHAR_BEGIN  =         (char)0xff1c;
    public static final char FLAG_CHAR_END      =         (char)0xff1e;
    public static final char FLAG_YIN_BEGIN     =         (char)0x2299;
    public static final char FLAG_YIN_END        =         (char)0x2024;//one dot leader
    public static final char FLAG_DOT            =          '.';
    public static final int TYPE_P2Z = 1;
    public static final int TYPE_Z2P = 2;
}
