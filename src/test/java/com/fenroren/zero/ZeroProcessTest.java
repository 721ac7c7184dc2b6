package com.fenroren.zero;

import static com.fenroren.XTest.await;
import static com.fenroren.XTest.focusSlick;
import static com.fenroren.XTest.pause;
import static com.fenroren.XTest.press;
import static com.fenroren.XTest.xdotool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenroren.zero.asm.Assembler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The pregame run the way the README starts it, in its own process, for what ends that process.
 */
class ZeroProcessTest {

	static Process start(String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=../natives", "-cp", "../classes:" + Files.readString(Path.of("../classpath.txt")).trim(),
				"com.fenroren.zero.ZeroDayExploit"));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectOutput(new File("zero" + String.join("", args) + ".log")).redirectErrorStream(true).start();
	}

	@Test
	void loadingASaveRunsItAndExits() throws IOException, InterruptedException {
		// A first run, with no saves folder, makes the save from the defaults
		Path saves = Path.of("saves");
		if (Files.exists(saves))
			try (Stream<Path> old = Files.list(saves)) {
				for (Path file : old.toList())
					Files.delete(file);
			}
		Files.deleteIfExists(saves);
		Process first = start("-ld", "first.sav", "--debug");
		assertTrue(first.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, first.exitValue());
		assertTrue(Files.exists(saves.resolve("first.bios")));

		Files.writeString(saves.resolve("ld.sav"), "bios=saves/ld.bios\ndisks=saves/ld.disk\n");
		Files.writeString(saves.resolve("ld.disk"), "....");
		Files.writeString(saves.resolve("ld.asm"), String.join("\n", "MOV R1, #1500", "MOV R2, #0x41", "STRB R1, R2, #0",
				"MOV R3, #0", "MOV R4, #1", "DSTR R1, R3, R4, #0", "HLT"));
		Assembler.assemble(saves.resolve("ld.asm").toFile(), saves.resolve("ld.bios").toFile());

		Process zero = start("-ld", "ld.sav", "--debug");
		assertTrue(zero.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, zero.exitValue());
		assertEquals("A...", Files.readString(saves.resolve("ld.disk")));
	}

	@Test
	void theCloseBoxExitsButADragOverItDoesNot() throws IOException, InterruptedException {
		// Away from every title bar, where the pointer stands when the window comes up
		xdotool("mousemove", "640", "700");
		Process zero = start("--debug");
		try {
			await("the pregame's window", () -> {
				assertTrue(zero.isAlive(), () -> "exited with " + zero.exitValue());
				return xdotool("search", "--name", "Zero Day Exploit") == 0;
			});
			pause(3000);
			focusSlick();
			pause(500);
			// Save Selection's title bar dragged over the News window's close box and on
			xdotool("mousemove", "--sync", "500", "495");
			pause(200);
			xdotool("mousedown", "1");
			// The button is polled each frame: held still until a frame has seen it on the title bar
			pause(500);
			for (int step = 1; step <= 10; step++) {
				xdotool("mousemove", "--sync", "" + (500 + 56 * step), "" + (495 - 49 * step));
				pause(50);
			}
			xdotool("mousemove", "--sync", "1100", "300");
			pause(200);
			xdotool("mouseup", "1");
			pause(500);
			assertTrue(zero.isAlive(), () -> "exited with " + zero.exitValue());

			press(190, 10);
			assertTrue(zero.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, zero.exitValue());
		} finally {
			zero.destroy();
		}
	}
}
