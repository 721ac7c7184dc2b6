/*
 * Starts the desktop as a separate java process on a private Xvfb with two screens, working in a
 * temporary folder that holds a copy of res.dat and a disk/ with two scripts. boot.lua starts
 * screens.lua asynchronously; that script waits for the second screen's window and writes seven
 * space-separated values to disk/screens.txt, which the test polls and then checks. Both processes
 * are destroyed in finally whatever the outcome.
 */
package com.fenroren.game;

import static com.fenroren.XTest.await;
import static com.fenroren.XTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop started as the README starts it, on an X server of its own with two screens. Xvfb's
 * screens are not side by side, so the second screen's window is looked at from a script, not on
 * the screen.
 */
class SecondScreenTest {

	@TempDir
	Path folder;

	@Test
	void theOtherScreenGetsAnUndecoratedWindowThatScriptsMeasureAndDrawOn() throws IOException, InterruptedException {
		// The process works in this folder, so it needs res.dat beside it.
		Files.copy(Path.of("res.dat"), folder.resolve("res.dat"));
		Path disk = Files.createDirectories(folder.resolve("disk"));
		Files.writeString(disk.resolve("boot.lua"), "function boot()\n"
				+ "  luajava.newInstance('com.fenroren.lua.LuaJava'):executeAsync('screens')\nend\n"
				+ "function postRender(window)\nend\n");
		// The report is, in order: screen 1's width and height, the window's width and height,
		// whether it is undecorated, whether getManager(1) is its window manager, and whether
		// getScreenLegacy(1) is non-null; the script polls auxWindows every 50 ms until index 1
		// exists.
		Files.writeString(disk.resolve("screens.lua"), String.join("\n",
				"local lj = luajava.newInstance('com.fenroren.lua.LuaJava')",
				"local desktop = luajava.bindClass('com.fenroren.game.ZeroDayExploit'):getInstance()",
				"while desktop.auxWindows:get(1) == nil do lj:sleep(50) end",
				"local second = desktop.auxWindows:get(1)",
				"local out = lj:openPrintStream('screens.txt', false)",
				"out:print(lj:screenWidth(1) .. ' ' .. lj:screenHeight(1) .. ' ' .. second:getWidth() .. ' '",
				"  .. second:getHeight() .. ' ' .. tostring(second:isUndecorated()) .. ' '",
				"  .. tostring(lj:getManager(1) == second.windowManager) .. ' ' .. tostring(lj:getScreenLegacy(1) ~= nil))",
				"out:close()"));

		// -displayfd 1 makes Xvfb print its display number on stdout once it is ready; screen 1 is
		// 800x600.
		Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1024x768x24",
				"-screen", "1", "800x600x24").start();
		Process desktop = null;
		try {
			// Blocks until Xvfb has printed the number, so the desktop never starts before the
			// display exists.
			String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine().trim();
			// The classes, natives and classpath.txt are taken from the parent folder; tmpdir
			// points at the temporary folder so the process saves its state there.
			ProcessBuilder start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
					"-Djava.library.path=" + Path.of("../natives").toAbsolutePath(), "--add-opens",
					"java.base/java.util=ALL-UNNAMED", "--add-opens", "java.desktop/sun.java2d=ALL-UNNAMED", "--add-opens",
					"java.desktop/sun.font=ALL-UNNAMED", "-Djava.io.tmpdir=" + folder, "-cp",
					Path.of("../classes").toAbsolutePath() + ":" + Files.readString(Path.of("../classpath.txt")).trim(),
					"com.fenroren.game.ZeroDayExploit");
			start.environment().put("DISPLAY", ":" + display);
			// The process's output goes to desktop.log in the same folder.
			desktop = start.directory(folder.toFile()).redirectErrorStream(true)
					.redirectOutput(folder.resolve("desktop.log").toFile()).start();
			await("the script's report", () -> !read(disk.resolve("screens.txt").toString()).isEmpty());

			String[] report = read(disk.resolve("screens.txt").toString()).split(" ");
			// The window's size equals screen 1's size, so it covers that screen.
			assertEquals(report[2] + " " + report[3], report[0] + " " + report[1]);
			// 800 and 600 differ, so this catches width and height swapped.
			assertNotEquals(report[2], report[3]);
			assertEquals("true true true", report[4] + " " + report[5] + " " + report[6]);
		} finally {
			if (desktop != null)
				desktop.destroy();
			xvfb.destroy();
		}
	}
}
