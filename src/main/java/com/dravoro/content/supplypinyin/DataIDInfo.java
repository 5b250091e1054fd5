/*
 * Mutable record of one matched keyword, filled in by InputHandle.fillKeyNode.
 */
package com.dravoro.content.supplypinyin;

public class DataIDInfo
{
	public int			dwKeywordId;
	public int			dwRefId;
	public byte			ucState;
	public byte			isPhrase;
	public byte			isPreString;
	public short		langType;
	public boolean		isRepeatFlag;
}
