/*
 * Reads pinyin and zhuyin for each argument through SupplyPinyin from data/bgo/, and converts the
 * pinyin back to zhuyin. It then releases SupplyPinyin, gives BestaDataDecoder a key, prints the
 * size and first 8 bytes of GBS.sys, and lists the .bin files.
 */
package com.dravoro.content.supplypinyin;

import com.dravoro.content.data.decoder.BestaDataDecoder;

import java.util.Arrays;

/**
 * The library's short example, as a caller would write it: pinyin and zhuyin for each text given,
 * then one data file read through BestaDataDecoder.
 */
public class Example
{
	public static void main(String[] args)
	{
		// The path keeps its trailing slash.
		SupplyPinyin supplyPinyin = new SupplyPinyin("data/bgo/");
		for (String text : args) {
			String pinyin = supplyPinyin.getPinyinString(text, SupplyPinyin.LANGTYPE_CN);
			System.out.println("\"" + text + "\"");
			System.out.println("  pinyin CN: " + pinyin);
			System.out.println("  pinyin TW: " + supplyPinyin.getPinyinString(text, SupplyPinyin.LANGTYPE_TW));
			System.out.println("  zhuyin:    " + supplyPinyin.getZhuyinString(text, SupplyPinyin.LANGTYPE_CN));
			System.out.println("  zhuyin of the pinyin: "
					+ supplyPinyin.pinyinZhuyinTransform(pinyin, SupplyPinyin.TYPE_P2Z));
		}
		// Released before the decoder is used, once every text is done.
		supplyPinyin.deSupplyPinyin();

		BestaDataDecoder decoder = new BestaDataDecoder();
		// The decoder cannot open files until init has succeeded.
		if (!decoder.init("example")) {
			System.out.println("BestaDataDecoder: init failed");
			return;
		}
		if (decoder.open("data/bgo/GBS.sys")) {
			byte[] head = new byte[8];
			// The result is not checked, so head stays all zero if the read fails.
			decoder.get(head);
			System.out.println("GBS.sys: " + decoder.getSize() + " bytes, first bytes " + Arrays.toString(head));
			decoder.close();
		}
		System.out.println(".bin files: " + Arrays.toString(decoder.listFile("data/bgo", ".bin")));
		decoder.deinit();
	}
}
