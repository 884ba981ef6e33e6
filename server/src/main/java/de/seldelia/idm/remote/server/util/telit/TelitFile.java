/*
 * Parses a file made of a little-endian header followed by length-prefixed data blocks. create
 * opens the file twice. parseHeader reads the header fields from the second stream and walks every
 * block to fill blockCount and byteCount. It then moves the kept stream past the header, so
 * readBlock hands out blocks in order from the first one. Each block is a 16-bit word holding its
 * size minus one, followed by that many bytes.
 */
package de.seldelia.idm.remote.server.util.telit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * A java representation of Telit's file format
 */
public class TelitFile {
	/**
	 * 74 bytes: the size word, two 32-byte strings, two words and a 32-bit offset. headerSize
	 * counts itself, so reserved gets headerSize - 74 bytes and the whole header spans exactly
	 * headerSize bytes.
	 */
	private static final int MIN_HEADER_SIZE = 2 + 32 + 32 + 2 + 2 + 4;
	private String displaySwVersion;
	private String swVer;
	private String pName;

	private int memoryType;
	private int streamVersion;
	private long speedOffset;
	private byte[] reserved;
	private int blockCount;
	/**
	 * Sum of block payload sizes, not counting each block's 2-byte length word.
	 */
	private int byteCount;
	private int headerSize;

	protected ByteOrderInputStream in;

	protected TelitFile(ByteOrderInputStream in) {
		this.in = in;
	}

	/**
	 * A second stream scans every block for the counts and is then closed. The kept stream is
	 * skipped past the header so that readBlock starts at the first block.
	 * close releases it; a failing parse closes both streams.
	 */
	public static TelitFile create(File ldr) throws IOException {
		TelitFile file = new TelitFile(new ByteOrderInputStream(new FileInputStream(ldr)));
		try (ByteOrderInputStream header = new ByteOrderInputStream(new FileInputStream(ldr))) {
			parseHeader(file, header);
		} catch (IOException | RuntimeException ex) {
			file.close();
			throw ex;
		}
		return file;
	}

	public void close() throws IOException {
		in.close();
	}

	public int getBlockCount() {
		return blockCount;
	}

	public int getByteCount() {
		return byteCount;
	}

	public String getDisplaySwVersion() {
		return displaySwVersion;
	}

	public int getHeaderSize() {
		return headerSize;
	}

	public int getMemoryType() {
		return memoryType;
	}

	public byte[] getReserved() {
		return reserved.clone();
	}

	public long getSpeedOffset() {
		return speedOffset;
	}

	public int getStreamVersion() {
		return streamVersion;
	}

	public String getSwVer() {
		return swVer;
	}

	public String getpName() {
		return pName;
	}

	/**
	 * Fills data from the kept stream's current position and returns the block size, or -1 after
	 * the last block; data must hold up to 65536 bytes.
	 */
	public int readBlock(byte[] data) throws IOException {
		return readBlock(in, data);
	}

	protected static String parseDisplaySoftwareVersion(String swVer) {
		String ver[] = StringUtils.split(swVer, '.');
		if (ver.length > 3) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < ver.length - 1; i++) {
				sb.append(ver[i]);
				sb.append('.');
			}
			return sb.substring(0, sb.length() - 1);
		} else {
			return swVer;
		}
	}

	protected static void parseHeader(TelitFile file, ByteOrderInputStream in) throws IOException {
		file.headerSize = in.readUnsignedWord(ByteOrderInputStream.LITTLE_ENDIAN);

		// A -1 returned at end of stream also fails the lower bound.
		if (file.headerSize < MIN_HEADER_SIZE || file.headerSize > 0xffff) {
			throw new IllegalArgumentException("illegal header size: " + file.headerSize);
		}
		file.swVer = in.readZeroTerminatedStringFixedLength(32);
		file.displaySwVersion = parseDisplaySoftwareVersion(file.swVer);

		file.pName = in.readZeroTerminatedStringFixedLength(32);
		file.memoryType = in.readUnsignedWord(ByteOrderInputStream.LITTLE_ENDIAN);

		file.streamVersion = in.readUnsignedWord(ByteOrderInputStream.LITTLE_ENDIAN);
		file.speedOffset = in.readUnsignedInt(ByteOrderInputStream.LITTLE_ENDIAN);

		file.reserved = new byte[file.headerSize - MIN_HEADER_SIZE];
		int bytesRead = in.read(file.reserved);
		if (bytesRead != file.reserved.length) {
			throw new IllegalArgumentException("corrupted reserved header");
		}

		// read blocks
		int readCount;
		do {
			readCount = readBlock(in, null);
			if (readCount >= 0) {
				System.out.println(file.blockCount + ":" + (readCount - 1));
				file.blockCount++;
				file.byteCount += readCount;
			}
		} while (readCount >= 0);
		in.close();
		// The kept stream has not been read yet, so skipping headerSize bytes leaves it on the
		// first block's length word.
		file.in.skip(file.headerSize);
	}

	protected static int readBlock(ByteOrderInputStream in, byte buffer[]) throws IOException {
		int blockSize;
		// A stored 0xFFFF gives 65536 bytes and 0 gives one byte; end of stream yields -1 + 1 = 0,
		// which is reported as -1.
		blockSize = in.readUnsignedWord(ByteOrderInputStream.LITTLE_ENDIAN) + 1;
		if (blockSize <= 0) {
			return -1;
		}
		if (buffer == null) {
			// A null buffer only counts: the payload is skipped and its size returned.
			in.skip(blockSize);
			return blockSize;
		} else if (buffer.length < blockSize) {
			throw new IllegalArgumentException("buffer too small, buffer size should be 655351");
		}

		int readCount = in.read(buffer, 0, blockSize);
		if (readCount != blockSize) {
			throw new IOException("block not completley read");
		}
		return readCount;
	}

}
