/*
 * Wraps a native decoder library through JNI: init obtains a native handle, then open (for a file
 * path) or streamOpen (for a URL plus initial bytes) attaches one source to it. While a source is
 * open, callers read from files through get, getSize and the pointer calls, or pass stream data to
 * streamDecode in units of nativeStreamUnit bytes. Files and streams share one open flag, so
 * opening either closes whatever was open before. close or streamClose, then deinit, release the
 * native state. finalize repeats both steps for anything a caller left open.
 */
package com.dravoro.content.data.decoder;

import android.util.Log;

public class BestaDataDecoder {
	private static final String TAG = "BDD";
	/**
	 * Growth step for the scratch buffer used by get(byte[], int, int), so repeated reads of
	 * similar sizes reuse one array.
	 */
	private static final int BUFFER_UNIT_SIZE = 1024;

	public static final int SEEK_SET = 0;
	public static final int SEEK_CUR = 1;
	public static final int SEEK_END = 2;
	
	/**
	 * Error codes are negative so callers can tell them apart from the non-negative sizes that
	 * streamOpen, streamGetUnitSize and streamDecode also return.
	 */
	public static final int BDD_ERROR_INVALID_STREAM_HEADER = -8000;
	public static final int BDD_ERROR_NOT_OPEND = -8001;
	public static final int BDD_ERROR_NEED_MORE_DATA = -8002;
	public static final int BDD_ERROR_BUFFER_NOT_ENOUGH = -8003;
	public static final int BDD_ERROR_INVALID_ARG = -8004;

	private native int nativeInit(String publishedKey);
	private native boolean nativeDeinit(int handle);
	private native boolean nativeOpen(int handle, String path);
	private native boolean nativeClose(int handle);
	private native int nativeGetSize(int handle);
	private native long nativeGetSize64(int handle);
	private native int nativeGetPointer(int handle);
	private native long nativeGetPointer64(int handle);
	private native boolean nativeSetPointer(int handle, int position, int reference);
	private native boolean nativeSetPointer64(int handle, long position, int reference);
	private native boolean nativeGet(int handle, byte[] buffer, int size);
	private native boolean nativeSet(int handle, byte[] buffer, int size);
	private native boolean nativeVerify(int handle, String path);
	private native String[] nativeListFile(int handle, String path, String pattern);

	private native int nativeStreamOpen(int handle, String url, byte[] buffer, int offset, int size);
	private native int nativeStreamDecode(int handle, 
			byte[] dest_buffer, int dest_offset, int dest_length,
			byte[] src_buffer, int src_offset, int src_length);
	private native boolean nativeGetInfo(int handle, String path, byte[] buffer, int offset);

	/**
	 * Zero means no native instance exists; init sets it, and deinit and finalize reset it to
	 * zero.
	 */
	private int nativeHandle = 0;
	/**
	 * True only after open or streamOpen succeeded; the stream methods refuse to work while it is
	 * false.
	 */
	private boolean nativeOpened = false;

	/**
	 * Scratch array for offset reads; it is replaced only when too small, so it never shrinks.
	 */
	private byte[] buffer = null;
	/**
	 * The stream decode unit: streamDecode wants at least this many source bytes and this much
	 * destination array length.
	 */
	private int nativeStreamUnit = 512;
	private String strPath = null;

	// Rounds up to a whole number of buffer units.
	private int getNewBufferLength(int needed_size)
	{
		// Example: 1500 gives (1500 + 1023) / 1024 = 2, so 2048; 1024 stays 1024.
		return (needed_size + BUFFER_UNIT_SIZE - 1) / BUFFER_UNIT_SIZE * BUFFER_UNIT_SIZE;
	}

	public BestaDataDecoder()
	{
	}

	public boolean init(String published_key)
	{
		nativeHandle = nativeInit(published_key);
		// A zero handle from native means init failed, and every later native call would get that
		// zero handle.
		if (nativeHandle == 0) {
			return false;
		}

		return true;
	}

	public void deinit()
	{
		// Returning on a zero handle makes a second deinit, or one after a failed init, do
		// nothing.
		if (nativeHandle == 0) {
			return;
		}

		nativeDeinit(nativeHandle);
		nativeHandle = 0;
	}

	public boolean open(String path)
	{
		// Only one source can be open per handle, so the previous one is closed first and its
		// close result is ignored.
		if (nativeOpened) {
			Log.w(TAG, "open file " + path + " before close another one.");
			nativeClose(nativeHandle);
		}

		// The flag takes the new result, so a failed open leaves nothing open; strPath is updated
		// only on success.
		nativeOpened = nativeOpen(nativeHandle, path);
		if (nativeOpened) {
			strPath = path;
		}
		return nativeOpened;
	}

	public boolean close()
	{
		if (nativeOpened) {
			// The flag is cleared before the native close, so it reads false even when that close
			// reports failure.
			nativeOpened = false;
			return nativeClose(nativeHandle);
		}

		strPath = null;
		return true;
	}

	public int getSize()
	{
		return nativeGetSize(nativeHandle);
	}

	public long getSize64()
	{
		return nativeGetSize64(nativeHandle);
	}

	public int getPointer()
	{
		return(nativeGetPointer(nativeHandle));
	}

	public long getPointer64()
	{
		return nativeGetPointer64(nativeHandle);
	}

	public boolean setPointer(int position, int reference)
	{
		return nativeSetPointer(nativeHandle, position, reference);
	}

	public boolean setPointer64(long position, int reference)
	{
		return nativeSetPointer64(nativeHandle, position, reference);
	}

	public boolean get(byte[] buffer, int size)
	{
		// The size is checked against the array before native code writes into it.
		if (size > buffer.length) {
			return false;
		}

		return nativeGet(nativeHandle, buffer, size);
	}

	public boolean get(byte[] buffer)
	{
		return nativeGet(nativeHandle, buffer, buffer.length);
	}

	public boolean get(byte[] buffer, int offset, int size)
	{
		// Native reads always fill from index 0, so a zero offset goes straight to the array; any
		// other offset reads into the scratch buffer and copies.
		if (offset == 0) {
			return get(buffer, size);
		}

		if (offset > buffer.length) {
			return false;
		}

		// Size is clipped to the room after offset: length 100, offset 90, size 20 reads 10 bytes.
		if (offset + size > buffer.length) {
			size = buffer.length - offset;
		}

		if (this.buffer == null || this.buffer.length < size) {
			this.buffer = new byte[getNewBufferLength(size)];
		}
		if (this.buffer == null) {
			return false;
		}

		// This goes through the two-argument get, whose size check always passes because the
		// scratch buffer was grown to at least size above.
		if (!get(this.buffer, size)) {
			return false;
		}

		System.arraycopy(this.buffer, 0, buffer, offset, size);

		return true;
	}

	public boolean set(byte[] buffer, int size)
	{
		return nativeSet(nativeHandle, buffer, size);
	}

	public boolean verify(String path)
	{
		return nativeVerify(nativeHandle, path);
	}

	public String[] listFile(String path, String fileExtension)
	{
		return nativeListFile(nativeHandle, path, fileExtension);
	}

	public int streamOpen(String url, byte[] buffer, int offset, int size)
	{
		int used_size = 0;

		// Opening a stream closes any open file or stream first, just as open does.
		if (nativeOpened) {
			Log.w(TAG, "open url " + url + " before close another one.");
			nativeClose(nativeHandle);
			nativeOpened = false;
		}

		used_size = nativeStreamOpen(nativeHandle, url, buffer, offset, size);
		// Only a positive count from native marks the stream open; zero or a negative value is
		// passed back to the caller unchanged.
		if (used_size > 0) {
			nativeOpened = true;
			strPath = url;
		}

		return used_size;
	}

	public int streamGetUnitSize()
	{
		// Callers must check the sign, because the error code comes back in place of the unit
		// size.
		if (!nativeOpened) {
			Log.w(TAG, "stream not opened yet.");
			return BDD_ERROR_NOT_OPEND;
		}

		return nativeStreamUnit;
	}

	public int streamDecode(byte[] dest_buffer, int dest_offset, byte[] src_buffer, int src_offset, int src_size)
	{
		int decode_size = 0;

		if (!nativeOpened) {
			Log.w(TAG, "stream not opened yet.");
			return BDD_ERROR_NOT_OPEND;
		}

		// Argument errors are reported before the need-more-data check, so bad bounds are never
		// mistaken for a short read.
		if (dest_buffer.length < dest_offset ||
			dest_buffer.length < nativeStreamUnit ||
			src_buffer.length < src_offset + src_size) {
			return BDD_ERROR_INVALID_ARG;
		}

		// Example: with a 512 unit, src_size 300 gives NEED_MORE_DATA, so the caller must collect
		// at least one full unit first.
		if (src_size < nativeStreamUnit) {
			return BDD_ERROR_NEED_MORE_DATA;
		}

		// The room passed is what remains after dest_offset: length 2048 and offset 512 give 1536.
		decode_size = nativeStreamDecode(nativeHandle,
				dest_buffer, dest_offset, dest_buffer.length - dest_offset,
				src_buffer, src_offset, src_size);

		return decode_size;
	}

	public boolean getInfo(String infoType, byte[] out)
	{
		return nativeGetInfo(nativeHandle, infoType, out, out.length);
	}

	public boolean streamClose()
	{
		// Streams use the same open flag and native close as files, so closing a stream is the
		// same as close.
		return close();
	}

	@Override  
	protected void finalize() {
		// Closing comes before deinit because the native close still needs the handle.
		if (nativeOpened) {
			Log.e(TAG, "detected file " + strPath + " is keeping opened in finalize(GC).");
			nativeClose(nativeHandle);
		}

		nativeOpened = false;

		if (nativeHandle != 0) {
			Log.e(TAG, "detected handle not deinitialized in finalize(GC).");
			nativeDeinit(nativeHandle);
		}

		nativeHandle = 0;
	}

	static {
		// The library with the 1 suffix is tried first; if the fallback also fails, its error
		// escapes the class's static initialization.
		try {
			System.loadLibrary("besta-data-decoder1");
		} catch (UnsatisfiedLinkError ule) {
			System.loadLibrary("besta-data-decoder");
		}
	}
}
