package com.dravoro.content.supplypinyin;

import static com.dravoro.content.supplypinyin.SupplyPinyin.LANGTYPE_CN;
import static com.dravoro.content.supplypinyin.SupplyPinyin.LANGTYPE_TW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupplyPinyinTest
{
	private static final String DATA = "data/bgo/";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private static String pinyin(String path, String text, int langType)
	{
		SupplyPinyin supplyPinyin = new SupplyPinyin(path);
		try {
			return supplyPinyin.getPinyinString(text, langType);
		} finally {
			supplyPinyin.deSupplyPinyin();
		}
	}

	/** A variant of the shipped data, written into a temporary folder. */
	private String variant(int hashStyle, String stemKey, String related) throws IOException
	{
		File dir = temp.newFolder();
		DataWriter.write(dir, hashStyle, stemKey, related);
		return dir.getPath() + "/";
	}

	private static long openDataFiles() throws IOException
	{
		String data = new File(DATA).getCanonicalPath();
		long count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				count += Files.readSymbolicLink(fd.toPath()).toString().startsWith(data) ? 1 : 0;
			} catch (IOException gone) {
				// a descriptor closed while listing
			}
		}
		return count;
	}

	@Test
	public void opensAndClosesTheDictionary() throws IOException
	{
		long before = openDataFiles();
		SupplyPinyin supplyPinyin = new SupplyPinyin(DATA);
		assertEquals("zhong1․guo2․", supplyPinyin.getPinyinString("中国", LANGTYPE_CN));
		assertTrue(openDataFiles() > before);
		// The constructor without a path keeps the current one.
		SupplyPinyin samePath = new SupplyPinyin();
		assertEquals("yin2․hang2․", samePath.getPinyinString("银行", LANGTYPE_CN));
		samePath.deSupplyPinyin();
		supplyPinyin.deSupplyPinyin();
		assertEquals(before, openDataFiles());
		// Closing twice does no harm.
		supplyPinyin.deSupplyPinyin();
	}

	@Test
	public void chineseTextToPinyin()
	{
		SupplyPinyin supplyPinyin = new SupplyPinyin(DATA);
		assertEquals("zhong1․guo2․", supplyPinyin.getPinyinString("中国", LANGTYPE_CN));
		// An unknown language type gives null, and the next call reads as before.
		assertNull(supplyPinyin.getPinyinString("中国", 3));
		assertEquals("wo3․qu4․yin2․hang2․", supplyPinyin.getPinyinString("我去银行", LANGTYPE_CN));
		assertEquals("xing1․qi2․", supplyPinyin.getPinyinString("星期", LANGTYPE_TW));
		assertNull(supplyPinyin.getPinyinString("", LANGTYPE_CN));
		assertNull(supplyPinyin.getPinyinString(null, LANGTYPE_TW));
		supplyPinyin.deSupplyPinyin();
	}

	@Test
	public void readingSetInTheText()
	{
		SupplyPinyin supplyPinyin = new SupplyPinyin(DATA);
		// Tone 1 has no key: a space pads it.
		assertEquals("zhong1․", supplyPinyin.getPinyinString("@@5J/ 重", LANGTYPE_CN));
		// @$ works as @@, a digit after the codes is skipped, and the reading replaces the phrase's.
		assertEquals("zhong1․chong2․yao4․", supplyPinyin.getPinyinString("中@$TJ/62重要", LANGTYPE_CN));
		// CA7 is a special code that the table does not hold.
		assertEquals("hm5․", supplyPinyin.getPinyinString("@@CA7 中", LANGTYPE_CN));
		// An '@' that ends the text is only a character.
		assertEquals("zhong1․◎․", supplyPinyin.getPinyinString("中@", LANGTYPE_CN));
		supplyPinyin.deSupplyPinyin();
	}

	@Test
	public void chineseTextToZhuyin()
	{
		SupplyPinyin supplyPinyin = new SupplyPinyin(DATA);
		assertEquals("ㄓㄨㄥ․ㄍㄨㄛˊ․", supplyPinyin.getZhuyinString("中国", LANGTYPE_CN));
		assertEquals("ㄌㄜˋ․ㄙㄜˋ․ㄌㄩˋ․", supplyPinyin.getZhuyinString("垃圾綠", LANGTYPE_TW));
		assertNull(supplyPinyin.getZhuyinString("", LANGTYPE_CN));
		supplyPinyin.deSupplyPinyin();
	}

	@Test
	public void pinyinToZhuyin()
	{
		SupplyPinyin supplyPinyin = new SupplyPinyin(DATA);
		assertEquals("ㄓㄨㄥ․ㄍㄨㄛˊ․ㄦ˙․", supplyPinyin.pinyinZhuyinTransform("zhong1.guo2․er5.", SupplyPinyin.TYPE_P2Z));
		// Syllables with ü and with three zhuyin symbols.
		assertEquals("ㄔㄨㄤˇ․ㄐㄩㄢˋ․ㄋㄩㄝˋ․", supplyPinyin.pinyinZhuyinTransform("chuang3.juan4.nve4.", SupplyPinyin.TYPE_P2Z));
		assertNull(supplyPinyin.pinyinZhuyinTransform("", SupplyPinyin.TYPE_P2Z));
		assertNull(supplyPinyin.pinyinZhuyinTransform(null, SupplyPinyin.TYPE_P2Z));
		assertNull(supplyPinyin.pinyinZhuyinTransform("zhong1.", SupplyPinyin.TYPE_Z2P));
		supplyPinyin.deSupplyPinyin();
	}

	@Test
	public void phrasesSettleReadings() throws IOException
	{
		// The longest phrase wins over the single character, and over a shorter phrase.
		assertEquals("xing2․", pinyin(DATA, "行", LANGTYPE_CN));
		assertEquals("yin2․hang2․xing2․zou3․", pinyin(DATA, "银行行走", LANGTYPE_CN));
		assertEquals("zhong4․yao4․chong2․qing4․", pinyin(DATA, "重要重慶", LANGTYPE_CN));
		assertEquals("yin1․yue4․hui4․", pinyin(DATA, "音乐会", LANGTYPE_CN));
		// The participle data shortens 音乐会 to 音乐 before 会计.
		assertEquals("yin1․yue4․kuai4․ji4․", pinyin(DATA, "音乐会计", LANGTYPE_CN));
		// Without GBSPhrase.bin every character stands alone.
		String noPhrases = variant(DataWriter.HASH_OVERFLOW, null, null);
		assertTrue(new File(noPhrases, "GBSPhrase.bin").delete());
		assertEquals("yin2․xing2․", pinyin(noPhrases, "银行", LANGTYPE_CN));
	}

	@Test
	public void dataThatCannotBeReadGivesNull() throws Exception
	{
		// Without an append table the pinyin table can't be set.
		String noAppend = variant(DataWriter.HASH_OVERFLOW, null, null);
		assertTrue(new File(noAppend, "AppendPinyin.dat").delete());
		assertNull(pinyin(noAppend, "中国", LANGTYPE_CN));
		// A negative code map offset makes every phrase read fail.
		String badPhrases = variant(DataWriter.HASH_OVERFLOW, null, null);
		try (RandomAccessFile file = new RandomAccessFile(new File(badPhrases, "GBSPhrase.bin"), "rw")) {
			file.seek(8);
			file.writeInt(-1);
		}
		// On its own thread, so that a call that never ends fails the test.
		FutureTask<String> call = new FutureTask<>(() -> pinyin(badPhrases, "中国", LANGTYPE_CN));
		Thread thread = new Thread(call);
		thread.setDaemon(true);
		thread.start();
		assertNull(call.get(60, TimeUnit.SECONDS));
	}

	@Test
	public void comparisonEndsWithTheShorterArray()
	{
		assertTrue(DataDecoder.wstrncmp("ab".toCharArray(), "abc".toCharArray(), 0, 0, 3) < 0);
		assertTrue(DataDecoder.wstrncmp("abc".toCharArray(), "ab".toCharArray(), 0, 0, 3) > 0);
	}

	@Test
	public void taiwanReadingsWhereTheyDiffer()
	{
		assertEquals("la1․ji1․wei1․xian3․", pinyin(DATA, "垃圾危险", LANGTYPE_CN));
		assertEquals("le4․se4․wei2․xian3․", pinyin(DATA, "垃圾危險", LANGTYPE_TW));
		assertEquals("yin2․hang2․", pinyin(DATA, "銀行", LANGTYPE_TW));
	}

	@Test
	public void characterWithNoReading()
	{
		assertEquals("◎․", pinyin(DATA, "龘", LANGTYPE_CN));
		assertEquals("zhong1․◎․guo2․", pinyin(DATA, "中x国", LANGTYPE_CN));
	}

	@Test
	public void everyHashRoomFindsEveryKeyword() throws IOException
	{
		StringBuilder all = new StringBuilder();
		for (String key : DataWriter.parse(DataWriter.WORDS).keySet())
			all.append(key);
		String expected = pinyin(DATA, all.toString(), LANGTYPE_CN);
		assertFalse(expected.contains("◎"));
		assertEquals(expected, pinyin(variant(DataWriter.HASH_EMBEDDED, null, null), all.toString(), LANGTYPE_CN));
		assertEquals(expected, pinyin(variant(DataWriter.HASH_REPEAT, null, null), all.toString(), LANGTYPE_CN));
	}

	@Test
	public void stemMapPicksTheReadingAlternative() throws IOException
	{
		assertEquals("hang2․", pinyin(variant(DataWriter.HASH_OVERFLOW, "行", "银\0行\0"), "行", LANGTYPE_CN));
		// With no reading at the keyword's place, the keyword itself stands in the output.
		assertEquals("zhong1․银․", pinyin(variant(DataWriter.HASH_OVERFLOW, "银", "行\0银\0"), "中银", LANGTYPE_CN));
		// A stem ID outside the map keeps its first reading, whatever the lookup before it found.
		SupplyPinyin supplyPinyin = new SupplyPinyin(variant(DataWriter.HASH_OVERFLOW, "银", "银\0行\0"));
		assertEquals("yin2․", supplyPinyin.getPinyinString("银", LANGTYPE_CN));
		assertEquals("xing2․", supplyPinyin.getPinyinString("行", LANGTYPE_CN));
		supplyPinyin.deSupplyPinyin();
	}

	@Test
	public void jpnTabMapsCharactersFirst() throws IOException
	{
		String dir = variant(DataWriter.HASH_OVERFLOW, null, null);
		byte[] table = new byte[0x20000];
		// 楽 becomes 乐, so 音楽 is read as the phrase 音乐.
		table[2 * '楽'] = (byte) '乐';
		table[2 * '楽' + 1] = (byte) ('乐' >> 8);
		Files.write(new File(dir, "JPN.tab").toPath(), table);
		assertEquals("yin1․yue4․", pinyin(dir, "音楽", LANGTYPE_CN));
	}
}
