/*
 * Runs scripts and helpers through LuaJava without a window, with the test-run folder as working
 * folder. Each test starts with a new LuaJava, and the output files the scripts write under disk/
 * are deleted before each test so the reads see only that test's writes.
 */
package com.fenroren.lua;

import static com.fenroren.XTest.await;
import static com.fenroren.XTest.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scripts' side of the desktop without its window: the test-run folder is the desktop's working
 * folder, and its disk/ holds the scripts these tests run.
 */
class LuaJavaTest {

	LuaJava lua = new LuaJava();

	@BeforeEach
	void clean() throws IOException {
		// read returns "" for a missing file, so deleting these makes stale output impossible to
		// mistake for new.
		for (String file : new String[] { "ran.txt", "hello.txt", "spin.txt", "loop.txt", "notes.txt", "drawn.txt" })
			Files.deleteIfExists(Path.of("disk", file));
	}

	@Test
	void scriptsAndFunctionsRunFromDiskAndStopByName() {
		// execute is synchronous, so ran.txt is complete as soon as it returns.
		lua.execute("scripts");
		assertEquals("ran in []\n", read("disk/ran.txt"));
		// The async run appends a second line, which is awaited.
		lua.executeAsync("scripts");
		await("the async script", () -> read("disk/ran.txt").split("\n").length == 2);

		lua.function("scripts", "hello");
		assertEquals("hello\n", read("disk/hello.txt"));
		// The assertion right after stopAsyncFunction expects spin.txt already written, so nothing
		// is awaited between them.
		lua.functionAsync("terminal", "scripts", "spin");
		ExecutionCore.stopAsyncFunction("spin");
		assertEquals("stopped\n", read("disk/spin.txt"));

		lua.executeAsync("loop");
		lua.executeAsync("Music");
		// stopAllScripts leaves the script named Music running: one "stopped" line follows it, and
		// stopping Music by name adds the second.
		ExecutionCore.stopAllScripts();
		assertEquals("stopped\n", read("disk/loop.txt"));
		ExecutionCore.stopAsyncScript("Music");
		assertEquals("stopped\nstopped\n", read("disk/loop.txt"));
	}

	@Test
	void pathsStayInsideDisk() {
		// "a..b" becomes a.b under disk with .lua appended, as an absolute path.
		assertEquals(Path.of("disk", "a.b.lua").toAbsolutePath().toString(), lua.filterPath("disk", "a..b", "lua"));
		// ".." is collapsed first, so it takes "...." to step out
		assertEquals(Path.of("disk", "./x.lua").toAbsolutePath().toString(), lua.filterPath("disk", "../x", "lua"));
		// "...." collapses to "..", which steps out of disk and is refused.
		assertThrows(IllegalArgumentException.class, () -> lua.filterPath("disk", "..../x", "lua"));
		assertThrows(IllegalArgumentException.class, () -> lua.execute("..../..../pom"));
		// A base folder other than disk is refused too.
		assertThrows(IllegalArgumentException.class, () -> lua.filterPath("..", "pom", "xml"));
	}

	@Test
	void filesInDiskAreWrittenAppendedAndRead() throws IOException {
		try (PrintStream out = lua.openPrintStream("notes.txt", false)) {
			out.println("a=1");
		}
		try (PrintStream out = lua.openPrintStream("notes.txt", true)) {
			out.println("b=2");
		}
		// The append kept the first line, so both keys are readable.
		assertEquals("a=1", lua.openScanner("notes.txt").nextLine());
		assertEquals("2", lua.openProperties("notes.txt").getProperty("b"));
		try (PrintStream out = lua.openPrintStream("notes.txt", false)) {
			out.println("c=3");
		}
		// Opening with false replaced the file, so a is gone.
		assertNull(lua.openProperties("notes.txt").getProperty("a"));
	}

	@Test
	void languageKeysComeFromLangDatUnlessALooseFileOverrides() throws IOException {
		assertEquals("English", lua.openLang("en").getKey("language"));
		// getProperty gives null though getKey gives English, so keys are not read as the plain
		// properties of the object.
		assertNull(lua.openLang("en").getProperty("language"));
		// A loose lang/en.lang overrides lang.dat; it is deleted in finally so other tests read
		// lang.dat again.
		Path loose = Files.createDirectories(Path.of("lang")).resolve("en.lang");
		Files.writeString(loose, "language=Loose\n");
		try {
			assertEquals("Loose", lua.openLang("en").getKey("language"));
		} finally {
			Files.delete(loose);
		}
	}

	@Test
	void helpers() {
		assertTrue(lua.getUID().matches("UID:[A-Za-z]{10}"));
		// Applying dencryptString twice with the same key gives the text back, including the
		// non-ASCII é.
		String hidden = lua.dencryptString("secret text", "key");
		assertEquals("secret text", lua.dencryptString(hidden, "key"));
		assertEquals("caf\u00e9", lua.dencryptString(lua.dencryptString("caf\u00e9", "key"), "key"));
		// Each expected byte equals the input byte XOR the key byte at its index modulo the key
		// length: 2^1=3, 3^2=1, 3^1=2.
		assertArrayEquals(new byte[] { 3, 1, 2 }, lua.encryptBytes(new byte[] { 2, 3, 3 }, new byte[] { 1, 2 }));
		assertThrows(IllegalArgumentException.class, () -> lua.encryptBytes(new byte[] { 1 }, new byte[0]));
		// 100 draws, each in 0 to 2.
		for (int i = 0; i < 100; i++)
			assertTrue(lua.randInt(3) >= 0 && lua.randInt(3) < 3);
	}

	@Test
	void legacyImagesAndColours() throws IOException {
		lua.allocateResourceLegacy("Pattern_Cube");
		assertEquals(32, lua.getResourceLegacy("Pattern_Cube").getWidth());
		BufferedImage red = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		red.setRGB(0, 0, Color.red.getRGB());
		ImageIO.write(red, "png", Path.of("disk", "red.png").toFile());
		lua.allocateResourceFromDiskLegacy("red");
		assertEquals(Color.red.getRGB(), lua.getResourceLegacy("red").getRGB(0, 0));

		Color from = lua.createColorLegacy(255, 0, 0), to = lua.createColorLegacy(0, 0, 255);
		// A 4 by 100 gradient: red at the top row, blue at the bottom.
		BufferedImage vertical = lua.vertGradientLegacy(from, to, 4, 100);
		assertTrue(new Color(vertical.getRGB(0, 0)).getRed() > 240 && new Color(vertical.getRGB(0, 99)).getBlue() > 240);
		BufferedImage horizontal = lua.horizGradientLegacy(from, to, 100, 4);
		assertTrue(new Color(horizontal.getRGB(99, 0)).getBlue() > 240);
		// Opaque at an edge pixel, transparent at the centre.
		BufferedImage border = lua.generateBorderLegacy(from, 50, 50, 10);
		assertEquals(255, new Color(border.getRGB(0, 25), true).getAlpha());
		assertEquals(0, new Color(border.getRGB(25, 25), true).getAlpha());
		// The 2 by 2 image has only (0,0) red; tiled over 6 by 6, (4,4) falls on a red pixel and
		// (5,5) on a blank one.
		BufferedImage tiles = lua.generatePatternLegacy(red, 6, 6);
		assertEquals(Color.red.getRGB(), tiles.getRGB(4, 4));
		assertEquals(0, tiles.getRGB(5, 5));

		lua.function("scripts", "draw");
		// The width of "abc" measured here with a new image's default font, to compare with the
		// width the draw function wrote.
		int width = tiles.createGraphics().getFontMetrics().stringWidth("abc");
		assertEquals(0xFF808080 + " " + Color.white.getRGB() + " " + width, read("disk/drawn.txt"));
		assertEquals(12, lua.createFont("Monospaced", 12).getSize());
	}
}
