package com.fenletec.engine;

import java.util.Random;

public final class Utils {

	public static Random random = new Random();

	public static int randomInRange(int num1, int num2) {

		if (num2 == num1) return num1;

		if (num2 < num1) {

			// The values are swapped without a temporary. With 5 and 2: temp is 7, num1 becomes 2,
			// num2 becomes 5.
			int temp = num1 + num2;

			num1 = temp - num1;
			num2 = temp - num1;

		}

		// Both ends of the range are included.
		return num1 + random.nextInt(num2 - num1 + 1);

	}

	public static int random(int num1, int num2) {

		return randomInRange(num1, num2);

	}

	public static byte[] intToBytes(int n) {

		byte[] fourBytes = new byte[4];

		// Bytes are stored big-endian, the lowest byte in the last slot.
		fourBytes[3] = (byte)n;
		fourBytes[2] = (byte)((n >> 8) & 0xFF);
		fourBytes[1] = (byte)((n >> 16) & 0xFF);
		fourBytes[0] = (byte)((n >> 24));

		return fourBytes;

	}

	public static int bytesToInt(byte[] fourBytes) {

		return packBytes(fourBytes[0], fourBytes[1], fourBytes[2], fourBytes[3]);

	}

	private static int packBytes(byte b1, byte b2, byte b3, byte b4) {

		int[] ints = new int[4];

		ints[0] = b1 & 0xFF;
		ints[1] = b2 & 0xFF;
		ints[2] = b3 & 0xFF;
		ints[3] = b4 & 0xFF;

		// Masking before shifting stops sign extension, so bytes 0xFF,0,0,1 give -16777215.
		int n = (ints[0] << 24) + (ints[1] << 16) + (ints[2] << 8) + ints[3];

		return n;

	}

	public static byte[] intsToBytes(int[] array) {

		int index = 0;
		int i;
		int j;

		byte[] array2 = new byte[array.length << 2];

		for (i = 0; i < array.length; i++) {

			byte[] bytes = intToBytes(array[i]);

			for (j = 0; j < 4; j++) {

				array2[index] = bytes[j];

				index++;

			}

		}

		return array2;

	}

	public static int[] bytesToInts(byte[] array) {

		// Any trailing 1 to 3 bytes beyond a multiple of four are ignored.
		int[] array2 = new int[array.length / 4];

		int index = 0;

		int i;

		for (i = 0; i < array2.length; i++) {

			array2[i] = Utils.packBytes(array[index],
										array[index + 1],
										array[index + 2],
										array[index + 3]);

			index += 4;

		}

		return array2;

	}

	public static int max(int i1, int i2) {

		if (i1 > i2) return i1;

		return i2;

	}

	public static int min(int i1, int i2) {

		if (i1 < i2) return i1;

		return i2;

	}

	//Given a number that may or may not be a power of two,
	//return the next power of two
	public static int nextPowerOfTwo(int input) {

		// A power of two is returned unchanged, so 64 gives 64 and 65 gives 128.
		if (input <= 0) return -1;

		int power = 1;

		while (power < input) power = power << 1;

		return power;

	}

	//Convert the first letter of the string to upper case.
	//The other characters are converted to lower case.
	public static String capitalize(String s) {

		// The string must have at least one character, or substring throws.
		s = s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();

		return s;

	}

	public static int toUnsigned(int n) {

		// For example, -1 becomes 255.
		if (n < 0) n = n + 256;

		return n;

	}

	public static int unsignedByte(byte b) {

		return toUnsigned(b);

	}

	public static float toUnitFloat(int n) {

		return toUnsigned(n) / 255f;

	}

	public static int sum(int[] array) {

		int total = 0;

		int i;

		for (i = 0; i < array.length; i++) total += array[i];

		return total;

	}

	//Map a direction vector to one of 8 direction indices
	public static int directionIndex(int dx, int dy, double distance) {

		// distance should be the vector's length, so that dy / distance stays within [-1, 1].
		double angle = -Math.asin(dy / distance);

		//Turn radians into degrees
		angle = angle * 180 / Math.PI;

		int index;

		if (dx < 0) {

			angle = angle + 292.5;

		} else {

			angle = 270 - angle + 180 + 22.5;

		}
		
		//Adjust angle range
		while (angle >= 360) angle -= 360;
		
		while (angle < 0) angle += 360;
		
		//Each direction covers 45 degrees
		index = (int) (angle / 45);

		// Guards the upper bound against rounding at the edge of the last sector.
		if (index > 7) index = 7;

		return index;

	}

	//Returns whether or not two rectangles overlap.
	//Each rectangle is specified by the x, y coordinates
	//of its top left corner and bottom right corner.
	//For example, rect 1 is R1t1x, R1t1y - R1t2x, R1t2y.
	public static boolean rectsOverlap (int rect1tx1, int rect1ty1, int rect1tx2, int rect1ty2, int rect2tx1, int rect2ty1, int rect2tx2, int rect2ty2) {

		// Rectangles whose edges only touch count as overlapping, because the comparisons use >=.
		if (rect1tx2 >= rect2tx1 && rect2tx2 >= rect1tx1 && rect1ty2 >= rect2ty1 && rect2ty2 >= rect1ty1) return true;

		return false;

	}

	//Format a string using the following notation:
	//%% where the arguments are to be inserted
	public static String format(String s, Object... args) {

		if (s == null) return "";

		if (args == null) return s;

		String newString = "";

		int lastIndex = 0;
		int defIndex;
		int argIndex = 0;
		int length = s.length();

		while (true) {

			//Find next argument
			defIndex = s.indexOf("%%", lastIndex);

			//No more arguments
			if (defIndex < 0) {

				newString = newString.concat(s.substring(lastIndex));

				return newString;

			}

			// Any placeholder without a matching argument is filled with "null".
			if (argIndex >= args.length) {
				newString = newString.concat(s.substring(lastIndex, defIndex)).concat("null");
			} else {
				newString = newString.concat(s.substring(lastIndex, defIndex));
				if (args[argIndex] == null) newString = newString.concat("null"); else newString = newString.concat(args[argIndex].toString());
			}

			argIndex++;
			// Skips past the two marker characters.
			lastIndex = defIndex + 2;

			//Exit if done
			if (lastIndex >= length) return newString;
			
		}

	}

}
