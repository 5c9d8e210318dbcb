/*
 * Accepts filenames ending with the static FileBuffer.extension, which listFiles sets before
 * listing.
 */
package com.fenletec.engine;

import java.io.File;
import java.io.FilenameFilter;

//Filters files by extension
final class ExtensionFilter implements FilenameFilter {

	public final boolean accept(File dir, String filename) {

		return (filename.endsWith(FileBuffer.extension));

	}

}
