package com.fenletec.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

//The class completely encapsulates byte packing and unpacking.
//The default buffer size is 64KB.
public class ByteStream {

	//Stream data
	private byte[] data;

	//Current position in the stream
	private int position;

	//Temporary buffer for for reading and writing
	private static final byte[] buffer = new byte[65536];

	public ByteStream(int size) {

		data = new byte[54];

	}

	public ByteStream() {

		data = new byte[64 * 1024];

	}

	/**
	 * The array is used as given, not copied. Reads start at offset zero, and writes overwrite it
	 * from the front, growing it only once they pass its end.
	 */
	public ByteStream(byte[] bytes) {

		data = bytes;

		position = 0;

	}

	//Read a byte from the current position in the stream
	public final byte readByte() {

		// There is no bounds check of its own, so reading past the end throws
		// ArrayIndexOutOfBoundsException.
		byte b = data[position];

		position++;

		return b;

	}

	//Read an int indicating the data size, then read the data
	//into the argument array
	public final void readBytes(byte[] bytes) {

		//Read the data size
		int numBytes = readInt();

		// The target array must hold at least the stored count, or arraycopy throws.
		readBytesInto(numBytes, bytes);

	}

	//Read "n" bytes from the stream into the byte array
	private void readBytesInto(int n, byte[] array) {

		System.arraycopy(data, position, array, 0, n);

		position += n;

	}

	//Return "n" bytes from the current position in the stream
	private byte[] readRaw(int n) {

		byte[] bytes = new byte[n];

		System.arraycopy(data, position, bytes, 0, n);

		position += n;

		return bytes;

	}

	//Get an int from the stream
	public final int readInt() {

		// Ints are stored as four big-endian bytes, most significant byte first.
		byte[] intBytes = readRaw(4);

		return Utils.bytesToInt(intBytes);

	}

	//Read an int indicating array size, then read the array
	public final void readInts(int[] ints) {

		//Read number of ints
		int intCount = readInt();

		readIntsInto(intCount, ints);

	}

	//Read "n" ints into the given array
	private void readIntsInto(int n, int[] array) {

		//Read raw bytes from the stream
		byte[] bytes = readRaw(n << 2);

		//Convert them to an int array
		int[] ints = Utils.bytesToInts(bytes);

		//Copy the int array
		System.arraycopy(ints, 0, array, 0, n);

	}

	//Read 2-dimensional byte array
	public final void readByteArrays(byte[][] arrays) {

		//Read number of arrays
		int rows = readInt();

		//Read length of arrays
		int col = readInt();

		int i;

		// Every row uses the same stored length, so each target row must be at least that long.
		for (i = 0; i < rows; i++) readBytesInto(col, arrays[i]);

	}

	//Read 2-dimensional int array
	public final void readIntArrays(int[][] arrays) {

		//Get number of arrays
		int rows = readInt();

		//Get array length
		int col = readInt();

		int i;

		for (i = 0; i < rows; i++) readIntsInto(col, arrays[i]);

	}

	//readByteArrays and readIntArrays under the names the save code uses
	public final void readByteGrid(byte[][] arrays) { readByteArrays(arrays); }

	public final void readIntGrid(int[][] arrays) { readIntArrays(arrays); }

	//Read 3-dimensional int array
	public final void readIntCube(int[][][] cube) {

		int rows = readInt();
		int cols = readInt();
		int dep = readInt();

		int row;
		int col;
		int dep2;

		// Values are read in row, column, depth order, the same order the writer uses.
		for (row = 0; row < rows; row++) for (col = 0; col < cols; col++) for (dep2 = 0; dep2 < dep; dep2++) cube[row][col][dep2] = readInt();

	}

	//Read a string by first reading an int indicating the length
	public final String readString() {

		int numChars = readInt();

		// Each char takes two bytes, so a string of n chars uses 4 + 2n bytes of the stream.
		char[] chars = readChars(numChars);

		return new String(chars);

	}

	//Read a string of a given length
	public final String readStringOfLength(int length) {

		char[] chars = readChars(length);

		return new String(chars);

	}

	//Read a boolean
	public final boolean readBoolean() {

		byte b = readByte();

		if (b != 0) return true;

		return false;

	}

	//Read a floating point from the stream by reading an int
	public final float readFloat() {

		int bits = readInt();

		// The value is 16.16 fixed point, so a stored 98304 reads back as 1.5.
		return bits / 65536.0f;

	}

	//Check to see if the strem buffer needs to be increased
	private void ensureCapacity(int n) {

		// Growth is at least 64KB so that a run of small writes does not copy the array each time.
		// For example, writing 10 bytes past the end of a 100-byte array grows it to 65636 bytes.
		int increment = (position + n) - data.length;

		if (increment > 0) {

			//Expand by at least 64KB
			increment = Utils.max(increment, 65536);
		
			byte[] b = new byte[data.length + increment];

			System.arraycopy(data, 0, b, 0, data.length);

			data = b;

		}

	}

	//Write a byte
	public final void writeByte(byte b) {

		ensureCapacity(1);

		data[position] = b;

		position++;

	}

	//Write a byte array
	public final void writeBytes(byte[] bytes) {

		//Write length of data
		writeInt(bytes.length);

		// The length goes first so that readBytes knows how many bytes to copy.
		writeRaw(bytes);

	}

	//Write an arbitrary-length byte array to the stream
	private void writeRaw(byte[] bytes) {

		int numBytes = bytes.length;

		ensureCapacity(numBytes);
		
		System.arraycopy(bytes, 0, data, position, numBytes);

		position += numBytes;

	}

	//Write an int to the stream
	public final void writeInt(int n) {

		byte[] bytes = Utils.intToBytes(n);

		writeRaw(bytes);

	}

	//Write an array of ints to the stream
	public final void writeInts(int[] ints) {

		//Write number of ints
		writeInt(ints.length);

		//Write ints
		writeRawInts(ints);

	}

	//Write a number of ints
	private void writeRawInts(int[] ints) {

		byte[] bytes = Utils.intsToBytes(ints);

		writeRaw(bytes);

	}

	//Write a 2-dimensional byte array
	public final void writeByteArrays(byte[][] arrays, int rows, int cols) {

		//Write number of arrays
		writeInt(rows);

		//Write array length
		writeInt(cols);

		int i;

		// Whole rows are written, so every row must be exactly cols long for readByteArrays to
		// line up.
		for (i = 0; i < rows; i++) writeRaw(arrays[i]);

	}

	//Write a 2-dimensional int array
	public final void writeIntArrays(int[][] arrays, int rows, int cols) {

		writeInt(rows);

		writeInt(cols);

		int i;

		for (i = 0; i < rows; i++) writeRawInts(arrays[i]);

	}

	//writeIntArrays under the name the save code uses
	public final void writeIntGrid(int[][] arrays, int rows, int cols) { writeIntArrays(arrays, rows, cols); }

	//Write a 3-dimensional int array
	public final void writeIntCube(int[][][] cube, int rows, int cols, int dep) {

		writeInt(rows);
		writeInt(cols);
		writeInt(dep);

		int row;
		int col;
		int d;

		for (row = 0; row < rows; row++) for (col = 0; col < cols; col++) for (d = 0; d < dep; d++) writeInt(cube[row][col][d]);

	}

	//Write a string to the stream
	public final void writeString(String s) {

		//Allocate the character array
		char[] chars = new char[s.length()];

		//Put the characters in the char array
		s.getChars(0, s.length(), chars, 0);

		//The number of characters to write
		int numChars = chars.length;

		//Write the number characters that follow
		writeInt(numChars);

		char c;
		int index;

		//Write the string
		for (index = 0; index < numChars; index++) {

			c = chars[index];

			// The high byte is written first, then the low byte, so 'A' (65) becomes 0 then 65.
			writeByte((byte)(c / 256));
			writeByte((byte)(c % 256));

		}

	}

	//Read characters (two bytes each)
	private char[] readChars(int numChars) {

		//Allocate the character array
		char[] chars = new char[numChars];

		int i;
		int b1;
		int b2;

		for (i = 0; i < numChars; i++) {

			b1 = Utils.toUnsigned(readByte());
			b2 = Utils.toUnsigned(readByte());

			// Both bytes are made unsigned before combining, so a low byte of 0xFF adds 255, not
			// -1.
			chars[i] = (char)((b1 << 8) + b2);

		}

		return chars;

	}

	//Write a boolean
	public final void writeBoolean(boolean b) {

		byte _b = 0;

		if (b) _b = 1;

		writeByte(_b);

	}

	//Write a float to the stream
	public final void writeFloat(float f) {

		//Store as 16.16 fixed point
		int i = (int)((f * 65536) + 0.5f);

		// For example, 1.5f is stored as 98304. Adding 0.5 rounds positive values to the nearest
		// step.
		writeInt(i);

	}

	//Read a resource from the class path and return an array list
	//of Strings. Each non-empty line from the resource becomes a new
	//element in the returned array
	public static ArrayList loadLines(String path) {

		ArrayList list = new ArrayList();

		try {

			// Get the inputStream for the file
			InputStream inputStream = FileBuffer.class.getClassLoader().getResourceAsStream(path);

			byte[] buffer = inputStream.readAllBytes();

			String value = "";
			String buff = new String(buffer);

			for (int i = 0; i < buff.length(); i++) {
				
				char cur = buff.charAt(i);
				// Both LF and CR end a line, so CRLF files produce no empty entries. Blank and
				// whitespace-only lines are dropped.
				if (cur == 10 || cur == 13) {
					
					value = value.trim();
					
					if (!value.equals("")) {
						list.add(value);
						value = "";
					}
					
				} else {
					value += cur;
					// The last line may have no terminator, so it is flushed here.
					if (i == buff.length() - 1) {
						value = value.trim();
						if (!value.equals("")) {
							list.add(value);
						}	
					}
				}
					
				
			}

			inputStream.close();

		} catch (Exception io) {

			// On any failure, the lines collected so far are still returned.
			Log.write("error reading strings from: " + path + " (" + io.toString() + ")");

		}

		return list;

	}

	//Write another buffer's data to the stream, compressed
	public final void writeStream(ByteStream stream) {

		// Only the bytes written so far, up to position, are compressed.
		byte[] bytes = compress(stream.data, 0, stream.position);

		//Write arbitrary byte array
		writeBytes(bytes);

	}

	//Read a compressed stream from this stream
	public final ByteStream readStream() {

		int numBytes = readInt();

		// The range is decompressed in place. Position then advances by the stored length, however
		// much the zip reader actually consumed.
		byte[] bytes = decompress(data, position, numBytes);

		//Skip past the compressed data
		position += numBytes;

		//Create a new buffer with these bytes
		ByteStream stream = new ByteStream(bytes);

		return stream;

	}

	//Zip-compress a range of bytes
	private static byte[] compress(byte[] data, int offset, int length) {

		try {

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

			//Open zipped output stream
			ZipOutputStream zipOut = new ZipOutputStream(byteOut);

			// The entry name only matters to the zip format, since decompress reads whatever entry
			// comes first.
			ZipEntry zipEntry = new ZipEntry("entry.txt");
			zipOut.putNextEntry(zipEntry);
			zipOut.write(data, offset, length);
			zipOut.close();

			byte[] streamData = byteOut.toByteArray();

			return streamData;

		} catch(Exception ioe) {
			// Callers get null on failure.
			return null;
		}

	}

	//Unzip a range of bytes holding a single zip entry
	private static byte[] decompress(byte[] data, int offset, int length) {

		try {

			ByteArrayInputStream byteIn = new ByteArrayInputStream(data, offset, length);
			ZipInputStream zipIn = new ZipInputStream(byteIn);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

			zipIn.getNextEntry();

			int count;

			//Copy all decompressed bytes
			while ((count = zipIn.read(buffer)) > 0) byteOut.write(buffer, 0, count);
			zipIn.close();

			byte[] uncompressedBytes = byteOut.toByteArray();

			return uncompressedBytes;

		} catch (Exception ioe) {
			return null;
		}

	}

	/**
	 * Returns a copy trimmed to position, or null when position is zero.
	 */
	public final byte[] toByteArray() {

		if (position > 0) {
			byte[] b = new byte[position];
			System.arraycopy(data, 0, b, 0, position);
			return b;
		}

		return null;

	}

}
