/*
 * Starts GameMain in a separate JVM whose working directory is a new temp directory holding copies
 * of config.txt and en.tsv and an OpenAL link in natives/. The child's output goes to out.txt,
 * while the test polls log.txt every 500 ms until it holds "starting main menu" or the process
 * exits. Three seconds later the process must still be alive, and the log must show the startup
 * steps with no exception or load failure.
 */
package com.fenletec.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

// Starts the game as start.sh does (a window on the display that .ci/run opens under Xvfb) and
// waits until GameMain reports the main menu.
public class GameStartTest
{
	@Test
	public void startsToTheMainMenu() throws Exception
	{
		Path dir = Files.createTempDirectory("start");
		Files.copy(Paths.get("dist/config.txt"), dir.resolve("config.txt"));
		Files.copy(Paths.get("dist/en.tsv"), dir.resolve("en.tsv"), StandardCopyOption.REPLACE_EXISTING);
		Files.createDirectories(dir.resolve("natives"));
		// Links natives/libopenal.so to the system OpenAL library under whichever path exists;
		// natives is on java.library.path below.
		for (String lib : new String[] { "/lib/x86_64-linux-gnu/libopenal.so.1", "/lib/aarch64-linux-gnu/libopenal.so.1" })
			if (new File(lib).exists())
				Files.createSymbolicLink(dir.resolve("natives/libopenal.so"), Paths.get(lib));
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "--add-exports", "java.desktop/com.sun.media.sound=ALL-UNNAMED", "-Djava.library.path=/usr/lib/jni:natives",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), GameMain.class.getName());
		builder.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
		// Selects OpenAL Soft's null backend, so sound starts without an audio device.
		builder.environment().put("ALSOFT_DRIVERS", "null");
		Process game = builder.start();
		Path log = dir.resolve("log.txt");
		String text = "";
		try
		{
			// Waits at most 600 × 500 ms = 300 s, and stops early if the game exits.
			for (int i = 0; i < 600 && !text.contains("starting main menu\n") && game.isAlive(); i++)
			{
				Thread.sleep(500);
				text = log.toFile().exists() ? new String(Files.readAllBytes(log), "UTF-8") : "";
			}
			// The extra wait makes a crash just after the menu appears fail the isAlive check, and
			// the log is read once more.
			Thread.sleep(3000);
			text = new String(Files.readAllBytes(log), "UTF-8");
			assertTrue("the game stopped before its menu:\n" + text, game.isAlive());
		}
		finally
		{
			// Kills the child in every case, so it never outlives the test.
			game.destroy();
		}
		assertTrue(text, text.contains("loading config") && text.contains("main init") && text.contains("starting main menu"));
		assertFalse(text, text.toLowerCase().contains("exception") || text.contains("can't load"));
	}
}
