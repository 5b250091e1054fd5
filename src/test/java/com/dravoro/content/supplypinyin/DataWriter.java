/*
 * Builds a small dictionary from the WORDS and TW_WORDS strings and writes it as binary data
 * files. write() parses the readings once and hands the same keyword list to each writer, so a
 * keyword's index in that list is its ID in every file. It writes the mainland and Taiwan pinyin
 * tables, the append tables, the phrase trees, and a GBS.sys that holds hash rooms, a repeat
 * table, participle records and an optional stem map. It also writes the syllable tables. Numbers
 * are little-endian through le(), and strings are UTF-16LE through putChars. ReadSys supplies the
 * keyword check values and Pinyin supplies the key hashes, and both are released once their last
 * call is done.
 */
package com.dravoro.content.supplypinyin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Test helper: writes the project's own small dictionary (data/bgo/) in the formats that ReadSys,
 * Phrase and Pinyin read. Run main to write data/bgo/ again; tests write variants with write().
 */
public class DataWriter
{
	/** Forms (simplified/traditional), then the readings: the first is the default. */
	static final String WORDS = "中:zhong1,zhong4 国/國:guo2 人:ren2 大:da4,dai4 小:xiao3 我:wo3 你:ni3 "
			+ "他:ta1 她:ta1 们/們:men5 好:hao3,hao4 是:shi4 的:de5,di2 了:le5,liao3 不:bu4 在:zai4 有:you3 "
			+ "这/這:zhe4 那:na4 来/來:lai2 去:qu4 上:shang4 下:xia4 说/說:shuo1 学/學:xue2 生:sheng1 "
			+ "命:ming4 研:yan2 究:jiu1 银/銀:yin2 行:xing2,hang2 走:zou3 重:zhong4,chong2 要:yao4,yao1 "
			+ "庆/慶:qing4 音:yin1 乐/樂:le4,yue4 快:kuai4 长/長:chang2,zhang3 城:cheng2 还/還:hai2,huan2 "
			+ "星:xing1 期:qi1 垃:la1 圾:ji1 危:wei1 险/險:xian3 企:qi3 业/業:ye4 天:tian1 日:ri4 月:yue4 "
			+ "年:nian2 水:shui3 火:huo3 山:shan1 口:kou3 手:shou3 心:xin1 书/書:shu1 车/車:che1,ju1 "
			+ "门/門:men2 马/馬:ma3 鸟/鳥:niao3 鱼/魚:yu2 东/東:dong1 西:xi1 南:nan2 北:bei3 家:jia1 "
			+ "爱/愛:ai4 吃:chi1 喝:he1 看:kan4 听/聽:ting1 写/寫:xie3 读/讀:du2 话/話:hua4 语/語:yu3 "
			+ "文:wen2 字:zi4 工:gong1 作:zuo4 朋:peng2 友:you3 老:lao3 师/師:shi1 子:zi5 女:nv3 "
			+ "绿/綠:lv4 男:nan2 开/開:kai1 关/關:guan1 会/會:hui4,kuai4 计/計:ji4 多:duo1 少:shao3,shao4 "
			+ "高:gao1 兴/興:xing4,xing1 见/見:jian4 和:he2,huo4 为/為:wei4,wei2 得:de2,de5 都:dou1,du1 "
			+ "一:yi1 二:er4 三:san1 十:shi2 百:bai3 千:qian1 万/萬:wan4 "
			+ "中国/中國:zhong1guo2 银行/銀行:yin2hang2 行走:xing2zou3 重要:zhong4yao4 重庆/重慶:chong2qing4 "
			+ "研究:yan2jiu1 研究生:yan2jiu1sheng1 生命:sheng1ming4 音乐/音樂:yin1yue4 "
			+ "音乐会/音樂會:yin1yue4hui4 会计/會計:kuai4ji4 快乐/快樂:kuai4le4 长城/長城:chang2cheng2 "
			+ "长大/長大:zhang3da4 还是/還是:hai2shi4 星期:xing1qi1 垃圾:la1ji1 危险/危險:wei1xian3 "
			+ "企业/企業:qi3ye4 高兴/高興:gao1xing4";
	/** Taiwan readings where they differ from the mainland's. */
	static final String TW_WORDS = "期:qi2 垃:le4 圾:se4 危:wei2 企:qi4 星期:xing1qi2 垃圾:le4se4 "
			+ "危险/危險:wei2xian3 企业/企業:qi4ye4";
	/** A phrase, a context that starts with it, and the words the context splits into. */
	static final String[][] PARTICIPLES = {{"音乐会", "音乐会计", "音乐", "会计"}};
	/** Every standard Mandarin syllable and its zhuyin. */
	static final String SYLLABLES = "a ㄚ o ㄛ e ㄜ ai ㄞ ei ㄟ ao ㄠ ou ㄡ an ㄢ en ㄣ ang ㄤ eng ㄥ er ㄦ "
			+ "yi ㄧ ya ㄧㄚ yo ㄧㄛ ye ㄧㄝ yao ㄧㄠ you ㄧㄡ yan ㄧㄢ yin ㄧㄣ "
			+ "yang ㄧㄤ ying ㄧㄥ yong ㄩㄥ wu ㄨ wa ㄨㄚ wo ㄨㄛ wai ㄨㄞ "
			+ "wei ㄨㄟ wan ㄨㄢ wen ㄨㄣ wang ㄨㄤ weng ㄨㄥ yu ㄩ yue ㄩㄝ "
			+ "yuan ㄩㄢ yun ㄩㄣ ba ㄅㄚ bo ㄅㄛ bai ㄅㄞ bei ㄅㄟ bao ㄅㄠ "
			+ "ban ㄅㄢ ben ㄅㄣ bang ㄅㄤ beng ㄅㄥ bi ㄅㄧ bie ㄅㄧㄝ "
			+ "biao ㄅㄧㄠ bian ㄅㄧㄢ bin ㄅㄧㄣ bing ㄅㄧㄥ bu ㄅㄨ pa ㄆㄚ "
			+ "po ㄆㄛ pai ㄆㄞ pei ㄆㄟ pao ㄆㄠ pou ㄆㄡ pan ㄆㄢ pen ㄆㄣ "
			+ "pang ㄆㄤ peng ㄆㄥ pi ㄆㄧ pie ㄆㄧㄝ piao ㄆㄧㄠ pian ㄆㄧㄢ "
			+ "pin ㄆㄧㄣ ping ㄆㄧㄥ pu ㄆㄨ ma ㄇㄚ mo ㄇㄛ me ㄇㄜ mai ㄇㄞ "
			+ "mei ㄇㄟ mao ㄇㄠ mou ㄇㄡ man ㄇㄢ men ㄇㄣ mang ㄇㄤ meng ㄇㄥ "
			+ "mi ㄇㄧ mie ㄇㄧㄝ miao ㄇㄧㄠ miu ㄇㄧㄡ mian ㄇㄧㄢ min ㄇㄧㄣ "
			+ "ming ㄇㄧㄥ mu ㄇㄨ fa ㄈㄚ fo ㄈㄛ fei ㄈㄟ fou ㄈㄡ fan ㄈㄢ "
			+ "fen ㄈㄣ fang ㄈㄤ feng ㄈㄥ fu ㄈㄨ da ㄉㄚ de ㄉㄜ dai ㄉㄞ "
			+ "dei ㄉㄟ dao ㄉㄠ dou ㄉㄡ dan ㄉㄢ den ㄉㄣ dang ㄉㄤ deng ㄉㄥ "
			+ "dong ㄉㄨㄥ di ㄉㄧ dia ㄉㄧㄚ die ㄉㄧㄝ diao ㄉㄧㄠ diu ㄉㄧㄡ "
			+ "dian ㄉㄧㄢ ding ㄉㄧㄥ du ㄉㄨ duo ㄉㄨㄛ dui ㄉㄨㄟ duan ㄉㄨㄢ "
			+ "dun ㄉㄨㄣ ta ㄊㄚ te ㄊㄜ tai ㄊㄞ tao ㄊㄠ tou ㄊㄡ tan ㄊㄢ "
			+ "tang ㄊㄤ teng ㄊㄥ tong ㄊㄨㄥ ti ㄊㄧ tie ㄊㄧㄝ tiao ㄊㄧㄠ "
			+ "tian ㄊㄧㄢ ting ㄊㄧㄥ tu ㄊㄨ tuo ㄊㄨㄛ tui ㄊㄨㄟ tuan ㄊㄨㄢ "
			+ "tun ㄊㄨㄣ na ㄋㄚ ne ㄋㄜ nai ㄋㄞ nei ㄋㄟ nao ㄋㄠ nou ㄋㄡ "
			+ "nan ㄋㄢ nen ㄋㄣ nang ㄋㄤ neng ㄋㄥ nong ㄋㄨㄥ ni ㄋㄧ "
			+ "nie ㄋㄧㄝ niao ㄋㄧㄠ niu ㄋㄧㄡ nian ㄋㄧㄢ nin ㄋㄧㄣ "
			+ "niang ㄋㄧㄤ ning ㄋㄧㄥ nu ㄋㄨ nuo ㄋㄨㄛ nuan ㄋㄨㄢ nv ㄋㄩ "
			+ "nve ㄋㄩㄝ la ㄌㄚ lo ㄌㄛ le ㄌㄜ lai ㄌㄞ lei ㄌㄟ lao ㄌㄠ "
			+ "lou ㄌㄡ lan ㄌㄢ lang ㄌㄤ leng ㄌㄥ long ㄌㄨㄥ li ㄌㄧ "
			+ "lia ㄌㄧㄚ lie ㄌㄧㄝ liao ㄌㄧㄠ liu ㄌㄧㄡ lian ㄌㄧㄢ "
			+ "lin ㄌㄧㄣ liang ㄌㄧㄤ ling ㄌㄧㄥ lu ㄌㄨ luo ㄌㄨㄛ luan ㄌㄨㄢ "
			+ "lun ㄌㄨㄣ lv ㄌㄩ lve ㄌㄩㄝ ga ㄍㄚ ge ㄍㄜ gai ㄍㄞ gei ㄍㄟ "
			+ "gao ㄍㄠ gou ㄍㄡ gan ㄍㄢ gen ㄍㄣ gang ㄍㄤ geng ㄍㄥ gong ㄍㄨㄥ "
			+ "gu ㄍㄨ gua ㄍㄨㄚ guo ㄍㄨㄛ guai ㄍㄨㄞ gui ㄍㄨㄟ guan ㄍㄨㄢ "
			+ "gun ㄍㄨㄣ guang ㄍㄨㄤ ka ㄎㄚ ke ㄎㄜ kai ㄎㄞ kei ㄎㄟ kao ㄎㄠ "
			+ "kou ㄎㄡ kan ㄎㄢ ken ㄎㄣ kang ㄎㄤ keng ㄎㄥ kong ㄎㄨㄥ ku ㄎㄨ "
			+ "kua ㄎㄨㄚ kuo ㄎㄨㄛ kuai ㄎㄨㄞ kui ㄎㄨㄟ kuan ㄎㄨㄢ "
			+ "kun ㄎㄨㄣ kuang ㄎㄨㄤ ha ㄏㄚ he ㄏㄜ hai ㄏㄞ hei ㄏㄟ hao ㄏㄠ "
			+ "hou ㄏㄡ han ㄏㄢ hen ㄏㄣ hang ㄏㄤ heng ㄏㄥ hong ㄏㄨㄥ hu ㄏㄨ "
			+ "hua ㄏㄨㄚ huo ㄏㄨㄛ huai ㄏㄨㄞ hui ㄏㄨㄟ huan ㄏㄨㄢ "
			+ "hun ㄏㄨㄣ huang ㄏㄨㄤ ji ㄐㄧ jia ㄐㄧㄚ jie ㄐㄧㄝ jiao ㄐㄧㄠ "
			+ "jiu ㄐㄧㄡ jian ㄐㄧㄢ jin ㄐㄧㄣ jiang ㄐㄧㄤ jing ㄐㄧㄥ "
			+ "jiong ㄐㄩㄥ ju ㄐㄩ jue ㄐㄩㄝ juan ㄐㄩㄢ jun ㄐㄩㄣ qi ㄑㄧ "
			+ "qia ㄑㄧㄚ qie ㄑㄧㄝ qiao ㄑㄧㄠ qiu ㄑㄧㄡ qian ㄑㄧㄢ "
			+ "qin ㄑㄧㄣ qiang ㄑㄧㄤ qing ㄑㄧㄥ qiong ㄑㄩㄥ qu ㄑㄩ "
			+ "que ㄑㄩㄝ quan ㄑㄩㄢ qun ㄑㄩㄣ xi ㄒㄧ xia ㄒㄧㄚ xie ㄒㄧㄝ "
			+ "xiao ㄒㄧㄠ xiu ㄒㄧㄡ xian ㄒㄧㄢ xin ㄒㄧㄣ xiang ㄒㄧㄤ "
			+ "xing ㄒㄧㄥ xiong ㄒㄩㄥ xu ㄒㄩ xue ㄒㄩㄝ xuan ㄒㄩㄢ xun ㄒㄩㄣ "
			+ "zha ㄓㄚ zhe ㄓㄜ zhi ㄓ zhai ㄓㄞ zhei ㄓㄟ zhao ㄓㄠ zhou ㄓㄡ "
			+ "zhan ㄓㄢ zhen ㄓㄣ zhang ㄓㄤ zheng ㄓㄥ zhong ㄓㄨㄥ zhu ㄓㄨ "
			+ "zhua ㄓㄨㄚ zhuo ㄓㄨㄛ zhuai ㄓㄨㄞ zhui ㄓㄨㄟ zhuan ㄓㄨㄢ "
			+ "zhun ㄓㄨㄣ zhuang ㄓㄨㄤ cha ㄔㄚ che ㄔㄜ chi ㄔ chai ㄔㄞ "
			+ "chao ㄔㄠ chou ㄔㄡ chan ㄔㄢ chen ㄔㄣ chang ㄔㄤ cheng ㄔㄥ "
			+ "chong ㄔㄨㄥ chu ㄔㄨ chua ㄔㄨㄚ chuo ㄔㄨㄛ chuai ㄔㄨㄞ "
			+ "chui ㄔㄨㄟ chuan ㄔㄨㄢ chun ㄔㄨㄣ chuang ㄔㄨㄤ sha ㄕㄚ "
			+ "she ㄕㄜ shi ㄕ shai ㄕㄞ shei ㄕㄟ shao ㄕㄠ shou ㄕㄡ shan ㄕㄢ "
			+ "shen ㄕㄣ shang ㄕㄤ sheng ㄕㄥ shu ㄕㄨ shua ㄕㄨㄚ shuo ㄕㄨㄛ "
			+ "shuai ㄕㄨㄞ shui ㄕㄨㄟ shuan ㄕㄨㄢ shun ㄕㄨㄣ shuang ㄕㄨㄤ "
			+ "re ㄖㄜ ri ㄖ rao ㄖㄠ rou ㄖㄡ ran ㄖㄢ ren ㄖㄣ rang ㄖㄤ "
			+ "reng ㄖㄥ rong ㄖㄨㄥ ru ㄖㄨ rua ㄖㄨㄚ ruo ㄖㄨㄛ rui ㄖㄨㄟ "
			+ "ruan ㄖㄨㄢ run ㄖㄨㄣ za ㄗㄚ ze ㄗㄜ zi ㄗ zai ㄗㄞ zei ㄗㄟ "
			+ "zao ㄗㄠ zou ㄗㄡ zan ㄗㄢ zen ㄗㄣ zang ㄗㄤ zeng ㄗㄥ zong ㄗㄨㄥ "
			+ "zu ㄗㄨ zuo ㄗㄨㄛ zui ㄗㄨㄟ zuan ㄗㄨㄢ zun ㄗㄨㄣ ca ㄘㄚ "
			+ "ce ㄘㄜ ci ㄘ cai ㄘㄞ cao ㄘㄠ cou ㄘㄡ can ㄘㄢ cen ㄘㄣ cang ㄘㄤ "
			+ "ceng ㄘㄥ cong ㄘㄨㄥ cu ㄘㄨ cuo ㄘㄨㄛ cui ㄘㄨㄟ cuan ㄘㄨㄢ "
			+ "cun ㄘㄨㄣ sa ㄙㄚ se ㄙㄜ si ㄙ sai ㄙㄞ sao ㄙㄠ sou ㄙㄡ "
			+ "san ㄙㄢ sen ㄙㄣ sang ㄙㄤ seng ㄙㄥ song ㄙㄨㄥ su ㄙㄨ "
			+ "suo ㄙㄨㄛ sui ㄙㄨㄟ suan ㄙㄨㄢ sun ㄙㄨㄣ";
	/** The zhuyin keyboard of Pinyin.FAYinToLPC, and the tone marks with their keys. */
	static final String ZHUYIN = "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ";
	/**
	 * KEYS pairs with ZHUYIN by position: the symbol at index k is typed with KEYS character k. So
	 * ㄓ, ㄨ and ㄥ are typed as 5, J and /, which makes ㄓㄨㄥ the keys "5J/".
	 */
	static final String KEYS = "1QAZ2WSXEDCRFV5TGBYHNUJM8IK,9OL.0P;/-";
	/**
	 * TONE_KEYS is indexed by tone minus 1, so tone 2 is '6', tone 3 is '3', tone 4 is '4' and
	 * tone 5 is '7'. The NUL for tone 1 leaves that byte zero.
	 */
	static final String TONE_KEYS = "\0" + "6347"; // tones 1 to 5: tone 1 has no key

	/**
	 * Picks how sys() lays out the hash rooms. Overflow sends keywords that share a home room to
	 * an area after the rooms. Embedded puts them in consecutive rooms starting at their home.
	 * Repeat stores keyword numbers and adds a repeat table holding the keyword strings.
	 */
	public static final int HASH_OVERFLOW = 0;
	public static final int HASH_EMBEDDED = 1;
	public static final int HASH_REPEAT = 2;

	public static void main(String[] args) throws IOException
	{
		// With no argument it writes data/bgo with overflow rooms and no stem map.
		write(new File(args.length > 0 ? args[0] : "data/bgo"), HASH_OVERFLOW, null, null);
	}

	/**
	 * Writes every data file but JPN.tab and GBSPhrTree.bin into dir. hashStyle picks the hash
	 * rooms; the related words get the stem flag, and a stem map holds them for stemKey alone.
	 */
	public static void write(File dir, int hashStyle, String stemKey, String related) throws IOException
	{
		// The result of mkdirs is ignored, so a directory that already exists is fine.
		dir.mkdirs();
		Map<String, List<String>> cn = parse(WORDS);
		// Starts as a copy of the mainland readings, and TW_WORDS then replaces the ones that
		// differ. Keys that are already present keep their place in the LinkedHashMap.
		Map<String, List<String>> tw = new LinkedHashMap<>(cn);
		tw.putAll(parse(TW_WORDS));
		// The order of this list fixes each keyword's ID in the PinyinTab ID zone, in the GBS.sys
		// IDs and in the participle heads.
		List<String> keys = new ArrayList<>(cn.keySet());
		save(new File(dir, "PinyinTab.dat"), pinyinTab(keys, cn));
		save(new File(dir, "PinyinTabTW.dat"), pinyinTab(keys, tw));
		// A 12-byte table whose first int is its own size, followed by two zero ints. The same
		// buffer can be saved twice because save reads up to the position without moving it.
		ByteBuffer append = le(12).putInt(12).putInt(0).putInt(0);
		save(new File(dir, "AppendPinyin.dat"), append);
		save(new File(dir, "AppendPinyinTW.dat"), append);
		save(new File(dir, "GBSPhrase.bin"), phrases(keys));
		save(new File(dir, "GBS.sys"), sys(keys, hashStyle, stemKey, related));
		writeSyllables(dir);
	}

	static Map<String, List<String>> parse(String words)
	{
		Map<String, List<String>> map = new LinkedHashMap<>();
		// Each token is "forms:readings", and every form separated by '/' gets the same list, so 国
		// and 國 both map to [guo2]. A form that appears again replaces the earlier entry.
		for (String token : words.split(" ")) {
			String[] parts = token.split(":");
			for (String form : parts[0].split("/"))
				map.put(form, Arrays.asList(parts[1].split(",")));
		}
		return map;
	}

	static ByteBuffer le(int size)
	{
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static void save(File file, ByteBuffer data) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Only the bytes up to the position are written, so a buffer can be allocated larger
			// than its content, as the 1 MiB buffer in sys() is.
			out.write(data.array(), 0, data.position());
		}
	}

	static ByteBuffer putChars(ByteBuffer b, String s)
	{
		// Two bytes per character, with no byte-order mark.
		return b.put(s.getBytes(StandardCharsets.UTF_16LE));
	}

	/** PinyinTab: header, ID zone, sequences, then 8-char strings for the codes from 1. */
	static ByteBuffer pinyinTab(List<String> keys, Map<String, List<String>> readings)
	{
		List<String> codes = new ArrayList<>();
		StringBuilder seq = new StringBuilder();
		// One int for each keyword, plus one more that marks the end of the sequence zone.
		ByteBuffer ids = le(4 * (keys.size() + 1));
		int maxItems = 0;
		for (String key : keys) {
			// A byte offset into the sequence zone, which is twice the count of chars written so
			// far.
			ids.putInt(seq.length() * 2);
			List<String> alternatives = readings.get(key);
			maxItems = Math.max(maxItems, alternatives.size());
			// Each keyword's sequence is the count of alternatives, then for each alternative its
			// syllable count followed by its codes. For example, 中 with zhong1,zhong4 becomes 2,
			// 1, code(zhong1), 1, code(zhong4).
			seq.append((char) alternatives.size());
			for (String alternative : alternatives) {
				// Splits after each digit, so "yin2hang2" becomes "yin2" and "hang2".
				String[] syllables = alternative.split("(?<=\\d)");
				seq.append((char) syllables.length);
				for (String syllable : syllables) {
					if (!codes.contains(syllable))
						codes.add(syllable);
					// Codes start at 1, because string slot 0 is the empty string written first.
					seq.append((char) (codes.indexOf(syllable) + 1));
				}
			}
		}
		// The closing offset lets the length of the last keyword's sequence be found like the
		// others.
		ids.putInt(seq.length() * 2);
		StringBuilder strings = new StringBuilder();
		for (int c = 0; c <= codes.size(); c++) {
			String s = c == 0 ? "" : codes.get(c - 1);
			// Pads each code with NULs to exactly 8 chars: append takes the filler from index
			// s.length() to 8. A 7-char code such as "zhuang4" gets a single NUL.
			strings.append(s).append("\0\0\0\0\0\0\0\0", s.length(), 8);
		}
		// The header is 11 ints, or 44 bytes: the size, 0, the last keyword ID, the most
		// alternatives, and then the offset and length of the ID, sequence and string zones,
		// followed by the string width 8.
		int seqZone = 44 + ids.capacity();
		int stringZone = seqZone + seq.length() * 2;
		int size = stringZone + strings.length() * 2;
		ByteBuffer b = le(size).putInt(size).putInt(0).putInt(keys.size() - 1).putInt(maxItems)
				.putInt(44).putInt(ids.capacity()).putInt(seqZone).putInt(seq.length() * 2)
				.putInt(stringZone).putInt(strings.length() * 2).putInt(8).put(ids.array());
		return putChars(putChars(b, seq.toString()), strings.toString());
	}

	/**
	 * A phrase tree node. code is its character, phrase is set where a keyword ends, next is the
	 * index of its first child in the flattened order (0 when it has none), and children are kept
	 * sorted by character.
	 */
	static class Node
	{
		char code;
		boolean phrase;
		int next;
		TreeMap<Character, Node> children = new TreeMap<>();
	}

	/** Lays out a level's nodes, then their levels below, and returns the level's position. */
	static int place(TreeMap<Character, Node> level, List<Node> order)
	{
		// Siblings are kept contiguous, and each child level is placed after the whole level above
		// it. Only the first call starts at index 0, and that level is reached through the code
		// map rather than a next, so a next of 0 always means "no children".
		int start = order.size();
		order.addAll(level.values());
		for (Node node : level.values())
			node.next = node.children.isEmpty() ? 0 : place(node.children, order);
		return start;
	}

	/** GBSPhrase.bin: header, a code map from the lowest to the highest first character, trees. */
	static ByteBuffer phrases(List<String> keys)
	{
		TreeMap<Character, Node> roots = new TreeMap<>();
		for (String key : keys) {
			// Single characters are not phrases, so only keywords of two or more chars enter the
			// trees.
			if (key.length() < 2)
				continue;
			Node node = roots.computeIfAbsent(key.charAt(0), c -> new Node());
			for (char c : key.substring(1).toCharArray()) {
				node = node.children.computeIfAbsent(c, k -> new Node());
				// Root nodes keep code 0, because their character is given by their slot in the
				// code map.
				node.code = c;
			}
			node.phrase = true;
		}
		char min = roots.firstKey();
		char max = roots.lastKey();
		// 20 header bytes, 8 bytes for each code map slot from min to max, and a generous 64 bytes
		// per keyword for the nodes; save writes only what is used.
		ByteBuffer b = le(20 + 8 * (max - min + 1) + 8 * 8 * keys.size());
		// The header is its size 20, "PHRS", the code map offset 20, and then the lowest and
		// highest first characters as ints.
		b.putInt(20).put("PHRS".getBytes(StandardCharsets.US_ASCII)).putInt(20).putInt(min).putInt(max);
		b.position(20 + 8 * (max - min + 1));
		for (Map.Entry<Character, Node> root : roots.entrySet()) {
			// Slot c sits at 20 + 8 * (c - min) and holds the byte offset of the node block as an
			// int and the root's child count as a short. Characters between min and max that start
			// no phrase keep all-zero slots.
			b.putInt(20 + 8 * (root.getKey() - min), b.position());
			b.putShort(24 + 8 * (root.getKey() - min), (short) root.getValue().children.size());
			List<Node> order = new ArrayList<>();
			place(root.getValue().children, order);
			for (Node node : order) {
				// Each node takes 8 bytes: the character, the first-child index within this root's
				// block, the child count, a zero byte and the phrase flag.
				b.putShort((short) node.code).putShort((short) node.next)
						.putShort((short) node.children.size()).put((byte) 0).put((byte) (node.phrase ? 1 : 0));
			}
		}
		return b;
	}

	/** GBS.sys: header, hash rooms, curtate table, repeat table, participles, stem map. */
	static ByteBuffer sys(List<String> keys, int hashStyle, String stemKey, String related)
			throws IOException
	{
		int n = keys.size();
		ReadSys readSys = new ReadSys();
		int[] crc = new int[n];
		int[] ids = new int[n];
		for (int i = 0; i < n; i++) {
			crc[i] = readSys.getCRC32(keys.get(i), keys.get(i).length() * 2);
			// Bit 23 marks a keyword longer than one char, and bit 22 marks a keyword whose
			// NUL-ended form appears in related. With "银\0行\0", both 银 and 行 get bit 22.
			ids[i] = i | (keys.get(i).length() > 1 ? 1 << 23 : 0)
					| (related != null && related.contains(keys.get(i) + "\0") ? 1 << 22 : 0);
		}
		readSys.deReadSys();
		// Embedded starts with 4n rooms and adds one room at a time until every home's run of
		// keywords fits.
		int rooms = hashStyle == HASH_EMBEDDED ? 4 * n : n;
		TreeMap<Integer, List<Integer>> byHome;
		while (true) {
			byHome = new TreeMap<>();
			for (int i = 0; i < n; i++)
				byHome.computeIfAbsent(Integer.remainderUnsigned(crc[i], rooms), h -> new ArrayList<>()).add(i);
			if (hashStyle != HASH_EMBEDDED || embeddedRoomsFit(byHome, rooms))
				break;
			rooms++;
		}
		ByteBuffer b = le(1 << 20);
		// Hash items start after the 184-byte header; the header itself is written last, once
		// every offset is known.
		b.position(184);
		int overflow = 0;
		for (Map.Entry<Integer, List<Integer>> room : byHome.entrySet()) {
			int home = room.getKey();
			List<Integer> items = room.getValue();
			int hits = items.size();
			if (hashStyle == HASH_EMBEDDED) {
				// The first item of an embedded run has hashData 2 with the run length from bit 3
				// up, and the rest use 3 in the rooms that follow.
				for (int j = 0; j < hits; j++)
					hashItem(b, home + j, packed(items.get(j), ids, hashStyle), crc[items.get(j)],
							j == 0 ? 2 | hits << 3 : 3);
			} else if (hits == 1) {
				// A keyword alone in its room has hashData 1 with a count of 1 from bit 3 up.
				hashItem(b, home, packed(items.get(0), ids, hashStyle), crc[items.get(0)], 1 | 1 << 3);
			} else {
				// A shared room points to the overflow area: packed holds the start of the run
				// shifted 8 bits, and hashItem's >>> 16 turns hits << 16 back into hits. For
				// example, three keywords sharing a home fill overflow rooms rooms+overflow
				// through rooms+overflow+2.
				hashItem(b, home, overflow << 8, hits << 16, 4); // check field: the room size
				for (int j = 0; j < hits; j++)
					hashItem(b, rooms + overflow + j, packed(items.get(j), ids, hashStyle), crc[items.get(j)], 3);
				overflow += hits;
			}
		}
		// Skips past the rooms and the overflow area; in the embedded style the overflow area is
		// empty.
		b.position(184 + 8 * (rooms + overflow));
		int curtateTab = b.position();
		// The curtate table is a single zero entry, and both of its header fields point here.
		b.putLong(0);

		int repeatTab = b.position();
		// The strings follow n + 1 entries of 8 bytes. In the other styles nothing is written
		// here, so the participle heads start at repeatTab.
		int repeatStr = repeatTab + 8 * (n + 1);
		if (hashStyle == HASH_REPEAT) {
			int offset = 0;
			for (int i = 0; i <= n; i++) {
				// Each entry holds a byte offset into the strings and the ID shifted 8 bits, and
				// the last entry is zero. For example, keys 中 and 国 get offsets 0 and 4, since
				// each takes one char plus a NUL.
				b.putInt(offset).putInt(i < n ? ids[i] << 8 : 0);
				offset += i < n ? keys.get(i).length() * 2 + 2 : 0;
			}
			for (String key : keys)
				putChars(b, key + "\0");
		}

		// Participles: head records sorted by ID, then address entries, group and participle strings.
		int headOff = b.position();
		// One 12-byte head for each participle plus a -1 head that ends the list, and one more
		// address entry than there are heads.
		int addressOff = headOff + 12 * (PARTICIPLES.length + 1);
		int groupOff = addressOff + 12 * (PARTICIPLES.length + 2);
		StringBuilder groups = new StringBuilder();
		StringBuilder participles = new StringBuilder();
		for (int i = 0; i <= PARTICIPLES.length + 1; i++) {
			if (i <= PARTICIPLES.length)
				b.putInt(headOff + 12 * i, i < PARTICIPLES.length ? keys.indexOf(PARTICIPLES[i][0]) : -1)
						.putInt(headOff + 12 * i + 4, 12 * i);
			// Address entry i holds the byte offsets where entry i starts in the group strings and
			// in the participle strings. The extra last entry marks where both end.
			b.putInt(addressOff + 12 * i, groups.length() * 2).putInt(addressOff + 12 * i + 4, participles.length() * 2);
			if (i < PARTICIPLES.length) {
				groups.append(PARTICIPLES[i][1]).append('\0');
				for (int w = 2; w < PARTICIPLES[i].length; w++)
					participles.append(PARTICIPLES[i][w]).append('\0');
			} else if (i == PARTICIPLES.length) {
				// Ends the search's walk past the last entry: matches no text.
				groups.append("\uffff\0");
			}
		}
		// The group strings follow the address entries, and the participle strings follow the
		// group strings.
		b.position(groupOff);
		putChars(b, groups.toString());
		int participleOff = b.position();
		putChars(b, participles.toString());

		int mapOff = -1;
		int dataOff = 0;
		// indexOf(null) finds nothing, so stemId is -1 when there is no stem map.
		int stemId = keys.indexOf(stemKey);
		if (stemKey != null) {
			// One page from the stem ID: its slot area 8 bytes on, one slot and the one ending it.
			mapOff = b.position();
			int length = related.length() * 2;
			// The 24-bit byte length is split into a short and a high byte. "银\0行\0" is 4 chars,
			// so it is 8 bytes long, giving the short 8 and the byte 0.
			b.putInt(8 << 8).putInt(14 << 8).putShort((short) 0).put((byte) 0)
					.putShort((short) length).put((byte) (length >> 16));
			dataOff = b.position();
			putChars(b, related);
		}

		int end = b.position();
		b.position(0);
		// Each header field is written at the position its reader expects. The room count appears
		// twice, and the repeat count is nonzero only for the repeat style. This fills the first
		// 120 of the 184 bytes, and the rest stay zero.
		b.putInt(184).putInt(0x6f6f6f6f).putInt(0).putInt(1).putInt(0).putInt(0).putInt(8).putInt(16)
				.putInt(rooms).putInt(rooms).putInt(hashStyle == HASH_REPEAT ? n : 0).putInt(repeatTab)
				.putInt(repeatStr).putInt(-1).putInt(0).putInt(0).putInt(0)
				.putInt(mapOff).putInt(dataOff).putInt(stemId).putInt(stemId)
				.putInt(0).putInt(curtateTab).putInt(curtateTab).putInt(24).putInt(PARTICIPLES.length)
				.putInt(headOff).putInt(addressOff).putInt(groupOff).putInt(participleOff);
		// Moving back to the end makes save write the whole file.
		b.position(end);
		return b;
	}

	static boolean embeddedRoomsFit(TreeMap<Integer, List<Integer>> byHome, int rooms)
	{
		// Every keyword of a home needs the rooms home, home+1 and so on. The layout fails if a
		// run passes the last room or meets a room that is already taken.
		boolean[] used = new boolean[rooms];
		for (Map.Entry<Integer, List<Integer>> room : byHome.entrySet()) {
			for (int j = 0; j < room.getValue().size(); j++) {
				int slot = room.getKey() + j;
				if (slot >= rooms || used[slot])
					return false;
				used[slot] = true;
			}
		}
		return true;
	}

	static int packed(int key, int[] ids, int hashStyle)
	{
		// In the repeat style the keyword's list index is stored with low byte 2; in the other
		// styles its ID and flags are stored shifted 8 bits.
		return hashStyle == HASH_REPEAT ? key << 8 | 2 : ids[key] << 8;
	}

	/** An 8-byte hash item; the check field holds crc's upper 16 bits. */
	static void hashItem(ByteBuffer b, int slot, int packed, int crc, int hashData)
	{
		// Slot s sits at 184 + 8s and holds an int value, a 16-bit check, the hashData byte, and a
		// last byte that stays zero.
		b.putInt(184 + 8 * slot, packed).putShort(188 + 8 * slot, (short) (crc >>> 16))
				.put(190 + 8 * slot, (byte) hashData);
	}

	/** Pin2Zhu.tab and zy2pystr.bin, from the syllable list. */
	static void writeSyllables(File dir) throws IOException
	{
		String[] list = SYLLABLES.split(" ");
		StringBuilder pin2zhu = new StringBuilder();
		Pinyin pinyin = new Pinyin();
		// One char for each possible key hash, where 0xffff means no syllable.
		char[] table = new char[0x10000];
		Arrays.fill(table, (char) 0xffff);
		StringBuilder strings = new StringBuilder();
		int hashCount = 0;
		for (int i = 0; i < list.length; i += 2) {
			pin2zhu.append(list[i]).append('\n').append(list[i + 1]).append('\n');
			for (int tone = 1; tone <= 5; tone++) {
				byte[] keys = new byte[10];
				for (int k = 0; k < list[i + 1].length(); k++)
					keys[k] = (byte) KEYS.charAt(ZHUYIN.indexOf(list[i + 1].charAt(k)));
				keys[list[i + 1].length()] = (byte) TONE_KEYS.charAt(tone - 1);
				char hash = pinyin.FAYinToLPC(keys);
				// Each string is 7 chars, so length / 7 is the index of the string about to be
				// appended.
				table[hash] = (char) (strings.length() / 7);
				// The table is cut off after the highest hash that was used.
				hashCount = Math.max(hashCount, hash + 1);
				String s = list[i] + tone;
				// The pinyin and its tone are padded to 7 chars, and "zhuang4" fills all 7 with no
				// NUL.
				strings.append(s).append("\0\0\0\0\0\0\0", s.length(), 7);
			}
		}
		pinyin.dePinyin();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "Pin2Zhu.tab"))) {
			// UTF_16 writes big-endian with a byte-order mark, unlike the little-endian data
			// files.
			out.write(pin2zhu.toString().getBytes(StandardCharsets.UTF_16));
		}
		// A 28-byte header comes before the hash table of hashCount chars.
		int stringsOff = 28 + 2 * hashCount;
		ByteBuffer b = le(stringsOff + strings.length() * 2);
		b.putInt(0).putShort((short) 28).putShort((short) 0).putInt(28).putShort((short) hashCount)
				.putShort((short) 2).putInt(stringsOff).putInt(strings.length() / 7).putInt(7);
		putChars(putChars(b, new String(table, 0, hashCount)), strings.toString());
		save(new File(dir, "zy2pystr.bin"), b);
	}
}
