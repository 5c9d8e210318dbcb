package com.fenletec.engine;

import java.util.HashMap;

public final class Strings {

	private static HashMap table = null;
	
	public static boolean isGerman = false;
	
	public static String language;

	//Fill the string table with strings
	public static void load(String lang) {
		
		isGerman = lang.equals("de");
		lang.equals("sp");
		
		language = lang;
		
		String path = "./" + lang + ".tsv";

		//Clear out existing strings first
		if (table != null) {
			
			table.clear();
			
		} else {
			
			table = new HashMap();
			
		}

		byte[] bytes = FileBuffer.readFileBytes(path);

		//Return empty if the file does not exist for some reason
		if (bytes == null) return;
		
		//If the file is empty do not read
		if (bytes.length <= 0) return;
		
		//The bytes for the key
		byte[] keyArray = new byte[bytes.length];
		
		//The bytes for the value when there is one
		byte[] valArray = new byte[bytes.length];
		
		int keyIndex = 0;
		int valIndex = 0;
		
		//Determines whether keys or values are being read
		boolean readKey = true;
		
		int index;
		
		// The loop runs one step past the end so that the last line is flushed.
		for (index = 0; index <= bytes.length; index++) {
			
			byte currChar;
			
			if (index < bytes.length) {
				
				currChar = bytes[index];
				
			} else {
				
				//Pretend there is a new line at the end of the file
				currChar = 10;
				
			}
			
			if (currChar == 10 || currChar == 13) {
				
				// Lines with an empty key, including blank lines, are skipped.
				if (keyIndex > 0) {
					
					String key = new String(keyArray, 0, keyIndex);
					
					String value = "";
					
					if (valIndex > 0) {
					
						//When there is a string, check for any escaped new lines
						int valInd;
						
						for (valInd = 0; valInd < valIndex; valInd++) {
							
							byte b = valArray[valInd];
							
							//If there is a backslash plus the next character is
							// a lowercase n, it becomes a new line (10, 13) when reading strings
							if (b == 0x5C && (valInd + 1 < valIndex)) {
								
								byte nextChar = valArray[valInd + 1];
								
								if (nextChar == 0x6E) {
									
									//Set an actual new line for reading later
									valArray[valInd] = 10;
									// The two-byte escape is replaced in place, so the value's
									// length does not change.
									valArray[valInd + 1] = 13;
									
									valInd++;
									
								}
								
							}
							
						}
					
						value = new String(valArray, 0, valIndex);
						
					}
					
					try {
						// Encodes with the platform default charset, then decodes those bytes as
						// UTF-8.
						key = new String(key.getBytes(), "UTF-8");
					} catch (Exception e) {
						System.out.println("String encoding error: " + e + " (" + key + ")");
					}
					
					try {
						value = new String(value.getBytes(), "UTF-8");
					} catch (Exception e) {
						System.out.println("String encoding error: " + e + " (" + value + ")");
					}
					
					// A later duplicate key replaces the earlier one.
					table.put(key, value);
					
				}
				
				keyIndex = 0;
				valIndex = 0;
				
				readKey = true;
				
				continue;
				
			}
			
			if (currChar == 9) {
				
				//The first tab ends the key; later tabs go into the value
				if (readKey) {
					
					readKey = false;
					
					continue;
					
				}
				
				valArray[valIndex] = 20;
				valIndex++;
				
				continue;
				
			}

			//Not a line break or tab
			
			if (readKey) {

				keyArray[keyIndex] = currChar;
				keyIndex++;

			} else {
			
				valArray[valIndex] = currChar;
				valIndex++;
				
			}
						
		}

	}

	//Return the translated version of the string
	public static String translate(String key) {
		
		if (key == null) return "null";
		
		String result;

		if (table != null) {
			
			result = (String)table.get(key);
			
			if (result != null) return result;
			
		}
		
		// A key with no translation is returned as is.
		return key;

	}

	public static String get(String key) {

		return translate(key);

	}

	//Get a translated string and format it with specified arguments
	public static String format(String key, Object... args) {

		String string = translate(key);

		string = Utils.format(string, args);

		return string;

	}

}
