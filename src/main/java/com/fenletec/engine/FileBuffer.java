package com.fenletec.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

//The FileBuffer class encapsulates byte buffer file operations and
//inherits byte packing and unpacking functionality from the superclass.
//Filesystem operations fail gracefully with messages written to the log.
//The default buffer size is 64KB.
public class FileBuffer extends ByteStream {

	//Path of the file this buffer is reading and writing (if any)
	private String fileName;

	//Temporary buffer that files are read with
	private static final byte[] buffer = new byte[65536];

	//Create a buffer to read from the file at the given path
	public static FileBuffer load(String path) {

		byte[] bytes = readFileBytes(path);

		if (bytes != null) {

			return new FileBuffer(path, bytes);

		} else {

			// A missing or unreadable file still gives a usable 64KB buffer, so a later save can
			// create the file.
			return new FileBuffer(path, new byte[65536]);

		}

	}

	//Read all bytes from a file.
	public static byte[] readFileBytes(String path) {

		File file = new File(path);

		if (file.isFile() && file.canRead()) {

			try {

				FileInputStream stream = new FileInputStream(file);

				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

				int count;

				//Copy all bytes of the file
				while ((count = stream.read(buffer)) > 0) byteOut.write(buffer, 0, count);
				stream.close();

				byte[] uncompressedBytes = byteOut.toByteArray();

				return uncompressedBytes;

			} catch (Exception ioe) {

				Log.write("error reading file: " + path + " (" + ioe.toString() + ")");
				return null;

			}

		} else {

			Log.write("file does not exist: " + path);
			return null;

		}

	}

	//Make a directory for saving
	public static void makeDirectory(String path) {

		File file = new File(path);

		try {

			file.mkdir();

		} catch (Exception e) {

		}

	}

	//Write bytes to the file at the specified path.
	//The file does not need to exist already on the filesystem.
	//If the file already exists, it will be overwritten.
	public static void writeFileBytes(String path, byte[] bytes) {
		
		File file = new File(path);

		// The file is created if missing. Any failure is only logged, and the check below decides
		// whether to write.
		if (file.isFile() == false || file.canWrite() == false) {
			try {
				file.createNewFile();
			} catch (Exception e) {
				Log.write("can't create file: " + path + " (" + e.toString() + ")");
			}
		}
		
		if (file.isFile() && file.canWrite()) {
			
			try {
				
                FileOutputStream stream = new FileOutputStream(file);				
				
				//Write bytes to the file
				stream.write(bytes);
				
				//Flush and close the stream
				stream.flush();
				stream.close();
				
			} catch (Exception e) {
				
				Log.write("error writing to file: " + path + " (" + e.toString() + ")");
				
			}
		
		} else {
			
			Log.write("file does not exist: " + path);
			
		}

	}

	//Return whether or not a file exists at the given path
	public static boolean fileExists(String path) {

		File file = new File(path);

		return file.isFile();

	}

	//Initialize the buffer with some data
	private FileBuffer(String path, byte[] bytes) {

		super(bytes);

		fileName = path;

	}

	//Write the buffer's data to the file specified in the constructor
	public final void save() {

		writeFileBytes(fileName, toByteArray());

	}

	static String extension;

	//Get list of files at a path with a given extension. A path list is returned.
	public static ArrayList listFiles(String path, String ext) {

		ArrayList pathList = new ArrayList();

		File file = new File(path);

		// The filter reads this static field, so concurrent calls with different extensions
		// interfere with each other.
		FileBuffer.extension = ext;

		ExtensionFilter filter = new ExtensionFilter();

		try {
			// list returns null when path is not a readable directory. The loop then throws, and
			// an empty list is returned.
			String[] files = file.list(filter);
			for (String file1 : files) {
				pathList.add(path + "/" + file1);
			}
		} catch (Exception e) {
		}

		return pathList;

	}

	public static String sanitize(String input) {

		String output = "";

		for (int i = 0; i < input.length(); i++) {

			char c = input.charAt(i);

			// Only ASCII letters, digits and underscore are kept, so "a b-1" becomes "ab1".
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c == '_')) output += c;

		}

		return output;

	}

}
