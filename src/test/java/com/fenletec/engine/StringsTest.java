/*
 * Writes a small tab-separated string table to disk, loads it with Strings.load and checks what
 * translate returns for each key.
 */
package com.fenletec.engine;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StringsTest
{
	@Test
	public void loadsTableAndTranslates() throws Exception
	{
		File file = new File("./strings_test.tsv");
		Files.write(file.toPath(), "greet\tHello\ntwo\tone\\ntwo\r\nempty\n".getBytes("UTF-8"));
		try
		{
			Strings.load("strings_test");
		}
		finally
		{
			// The file is removed even if loading fails, so the checks below rest on the table
			// Strings holds after load.
			file.delete();
		}
		assertEquals("Hello", Strings.translate("greet"));
		assertEquals("one\n\rtwo", Strings.translate("two"));
		assertEquals("", Strings.translate("empty"));
		// A key absent from the table comes back unchanged.
		assertEquals("missing.key", Strings.translate("missing.key"));
	}
}
