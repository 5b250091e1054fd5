/*
 * Checks BestaDataDecoder against a 100-byte file in which byte i holds the value i, so every
 * buffer read can be matched to the offsets it came from. Each test starts with the shared decoder
 * already given a key and ends by closing and deinitialising it. The tests cover seeks, reads,
 * writes, opening one file over another, verify, directory listing, stream decoding and getInfo,
 * checking the failure returns as well as the results.
 */
package com.dravoro.content.data.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BestaDataDecoderTest
{
	/**
	 * TemporaryFolder gives each test a fresh directory that is removed afterwards, so files
	 * written by one test are never seen by another.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final BestaDataDecoder decoder = new BestaDataDecoder();
	private String path;

	@Before
	public void setUp() throws IOException
	{
		// open fails on a decoder that has no key, as initNeedsAKey shows, so init has to run
		// first.
		assertTrue(decoder.init("key"));
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		path = temp.newFile("data.bin").getPath();
		Files.write(new File(path).toPath(), data);
	}

	@After
	public void tearDown()
	{
		// The return values are not checked here, because a test may leave the decoder open,
		// closed or never opened.
		decoder.close();
		decoder.deinit();
	}

	@Test
	public void initNeedsAKey()
	{
		BestaDataDecoder other = new BestaDataDecoder();
		assertFalse(other.init(null));
		assertFalse(other.init(""));
		// Both init calls above failed, so the decoder still has no key and cannot open the file.
		assertFalse(other.open(path));
		assertTrue(other.init("key"));
		assertTrue(other.open(path));
		other.deinit();
		// After deinit the handle is gone.
		assertEquals(-1, other.getSize());
	}

	@Test
	public void readsAFile()
	{
		assertTrue(decoder.open(path));
		assertEquals(100, decoder.getSize());
		assertEquals(100L, decoder.getSize64());
		byte[] buffer = new byte[4];
		assertTrue(decoder.get(buffer));
		assertArrayEquals(new byte[] {0, 1, 2, 3}, buffer);
		// After reading four bytes the pointer is at 4, and moving 6 from the current position
		// lands on 10.
		assertTrue(decoder.setPointer(6, BestaDataDecoder.SEEK_CUR));
		assertEquals(10, decoder.getPointer());
		// Only the first two bytes are filled, so indexes 2 and 3 keep the 2 and 3 from the first
		// read.
		assertTrue(decoder.get(buffer, 2));
		assertArrayEquals(new byte[] {10, 11, 2, 3}, buffer);
		// Moving -3 from the end of a 100-byte file gives position 97.
		assertTrue(decoder.setPointer64(-3, BestaDataDecoder.SEEK_END));
		assertEquals(97L, decoder.getPointer64());
		// Fewer bytes remain than asked for.
		assertFalse(decoder.get(buffer));
		assertTrue(decoder.setPointer(50, BestaDataDecoder.SEEK_SET));
		// Three bytes from position 50 go to indexes 1 to 3, while index 0 keeps the 10 from the
		// earlier read.
		assertTrue(decoder.get(buffer, 1, 3));
		assertArrayEquals(new byte[] {10, 50, 51, 52}, buffer);
		assertTrue(decoder.close());
		assertFalse(decoder.open(temp.getRoot().getPath() + "/missing.bin"));
	}

	@Test
	public void getWithAnOffset()
	{
		assertTrue(decoder.open(path));
		byte[] buffer = new byte[10];
		// An overrunning size is clamped to the room after the offset.
		assertTrue(decoder.get(buffer, 8, 5));
		// Offset 8 in a 10-byte array leaves room for 2 bytes, so bytes 0 and 1 land at indexes 8
		// and 9 and the pointer moves on to 2.
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, buffer);
		assertEquals(2, decoder.getPointer());
		// Offset 11 lies past the end of the 10-byte array.
		assertFalse(decoder.get(buffer, 11, 1));
		// A size larger than the array is refused.
		assertFalse(decoder.get(buffer, 0, 11));
		// The refused reads did not move the pointer.
		assertEquals(2, decoder.getPointer());
	}

	@Test
	public void writesAtThePointer() throws IOException
	{
		assertTrue(decoder.open(path));
		assertTrue(decoder.setPointer(98, BestaDataDecoder.SEEK_SET));
		// Three bytes written at 98 replace bytes 98 and 99 and add one byte, so the size grows to
		// 101.
		assertTrue(decoder.set(new byte[] {7, 8, 9}, 3));
		assertEquals(101, decoder.getSize());
		assertTrue(decoder.close());
		byte[] written = Files.readAllBytes(new File(path).toPath());
		// Byte 97 lies before the write and keeps its value of 97.
		assertArrayEquals(new byte[] {97, 7, 8, 9}, Arrays.copyOfRange(written, 97, 101));
	}

	@Test
	public void openingWhileAFileIsOpenClosesIt() throws IOException
	{
		File other = temp.newFile("other.bin");
		Files.write(other.toPath(), new byte[] {42});
		assertTrue(decoder.open(path));
		assertTrue(decoder.open(other.getPath()));
		assertEquals(1, decoder.getSize());
		// The second open closes the first file and logs a warning under the tag BDD.
		assertTrue(ShadowLog.getLogsForTag("BDD").get(0).msg.contains("before close another one"));
	}

	@Test
	public void verifiesAFile()
	{
		assertTrue(decoder.verify(path));
		assertFalse(decoder.verify(temp.getRoot().getPath() + "/missing.bin"));
		// A directory fails verify, as a missing file does.
		assertFalse(decoder.verify(temp.getRoot().getPath()));
	}

	@Test
	public void listsFilesByExtension() throws IOException
	{
		temp.newFile("b.bin");
		temp.newFile("a.txt");
		temp.newFolder("folder.bin");
		// Only regular files whose names end in .bin are listed, in name order, so a.txt and the
		// folder.bin directory are left out.
		assertArrayEquals(new String[] {"b.bin", "data.bin"}, decoder.listFile(temp.getRoot().getPath(), ".bin"));
		// A missing directory gives null, not an empty array.
		assertNull(decoder.listFile(temp.getRoot().getPath() + "/missing", ".bin"));
	}

	@Test
	public void decodesAStream()
	{
		byte[] source = new byte[1300];
		for (int i = 0; i < source.length; i++)
			source[i] = (byte) (i * 7);
		// The four-byte header is placed at offset 100, so a stream opened from offset 0 finds no
		// header.
		System.arraycopy(new byte[] {'B', 'D', 'D', 'S'}, 0, source, 100, 4);
		assertEquals(BestaDataDecoder.BDD_ERROR_NOT_OPEND, decoder.streamGetUnitSize());
		// Three bytes are too few to hold the four-byte header.
		assertEquals(BestaDataDecoder.BDD_ERROR_NEED_MORE_DATA, decoder.streamOpen("url", source, 100, 3));
		assertEquals(BestaDataDecoder.BDD_ERROR_INVALID_STREAM_HEADER, decoder.streamOpen("url", source, 0, 100));
		// On success streamOpen returns 4, the length of the header it read.
		assertEquals(4, decoder.streamOpen("url", source, 100, 1200));
		assertEquals(512, decoder.streamGetUnitSize());
		// Whole units only: 1196 source bytes hold two, and the destination has room for both.
		byte[] dest = new byte[1100];
		assertEquals(1024, decoder.streamDecode(dest, 10, source, 104, 1196));
		// The 1024 bytes at dest index 10 match the source from 104 byte for byte.
		assertArrayEquals(Arrays.copyOfRange(source, 104, 1128), Arrays.copyOfRange(dest, 10, 1034));
		assertTrue(decoder.streamClose());
		assertEquals(BestaDataDecoder.BDD_ERROR_NOT_OPEND, decoder.streamDecode(dest, 0, source, 104, 512));
	}

	@Test
	public void streamDecodeErrors()
	{
		// A stream that fails to open after a file leaves nothing open.
		assertTrue(decoder.open(path));
		// The file opened above is closed too, so after the failure neither a file nor a stream
		// stays open.
		assertEquals(BestaDataDecoder.BDD_ERROR_INVALID_STREAM_HEADER, decoder.streamOpen("url", new byte[4], 0, 4));
		assertEquals(BestaDataDecoder.BDD_ERROR_NOT_OPEND, decoder.streamGetUnitSize());
		byte[] source = {'B', 'D', 'D', 'S'};
		assertEquals(4, decoder.streamOpen("url", source, 0, 4));
		byte[] units = new byte[1024];
		// 511 source bytes are one short of a single 512-byte unit.
		assertEquals(BestaDataDecoder.BDD_ERROR_NEED_MORE_DATA, decoder.streamDecode(new byte[600], 0, units, 0, 511));
		// A 500-byte destination cannot hold even one unit, and this is reported as an invalid
		// argument.
		assertEquals(BestaDataDecoder.BDD_ERROR_INVALID_ARG, decoder.streamDecode(new byte[500], 0, units, 0, 512));
		// 600 bytes from offset 100 leave only 500, which is reported as a buffer that is too
		// small rather than as an invalid argument.
		assertEquals(BestaDataDecoder.BDD_ERROR_BUFFER_NOT_ENOUGH, decoder.streamDecode(new byte[600], 100, units, 0, 512));
	}

	@Test
	public void infoGivesTheFileSize()
	{
		byte[] out = new byte[8];
		assertTrue(decoder.getInfo(path, out));
		// The 8 bytes hold the file size, low byte first: 100 followed by seven zeros.
		assertArrayEquals(new byte[] {100, 0, 0, 0, 0, 0, 0, 0}, out);
		// A 4-byte array is too small for the 8-byte size.
		assertFalse(decoder.getInfo(path, new byte[4]));
		assertFalse(decoder.getInfo(temp.getRoot().getPath() + "/missing.bin", out));
	}
}
