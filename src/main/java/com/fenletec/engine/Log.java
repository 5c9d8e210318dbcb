package com.fenletec.engine;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

//The log is a global application level object that can be called from anywhere.
//Nothing is written until start has been called.
public final class Log {
	
	//The log file path, built from the game name
	private static String path = null;
	
	//Clear out the log and start
	public static void start(String gameName) {
		
		path = "./" + gameName;
		
		//Write the empty log with a message
		byte[] bytes = "Log started\r\n".getBytes();
		
		FileBuffer.writeFileBytes(gameName, bytes);
		
	}
	
	//Write a message to the log
	public static void write(String message) {
		
		// Messages are silently dropped until start has been called.
		if (path == null) return;
		
		PrintWriter writer = null;
		
		try {

            // The file is opened in append mode for every message.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(path, true)));
			
			writer.println(message);
			
		} catch (Exception e) {
			
		}
		
		// Closing flushes the buffered message to the file.
		if (writer != null) writer.close();
		
	}
	
}
