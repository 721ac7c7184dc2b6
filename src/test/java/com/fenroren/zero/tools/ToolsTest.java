/*
 * Checks that AudioUtil writes sound on load and on play, and none after stopSound, by measuring
 * sound.wav through the XTest helpers. It also checks that MultiplexOutputStream copies both
 * console streams into one more stream.
 */
package com.fenroren.zero.tools;

import static com.fenroren.XTest.soundAfter;
import static com.fenroren.XTest.soundWritten;
import static com.fenroren.XTest.writeTone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ToolsTest {

	/**
	 * OpenAL plays into sound.wav here (ALSOFT_DRIVERS=wave, see alsoft.conf).
	 */
	@Test
	void soundsFromResBinPlayUntilStopped() throws IOException {
		writeTone(Path.of("res.bin", "tone.wav"));
		// Removed so that the first measurement, from 0, counts only this test's sound.
		Files.deleteIfExists(Path.of("sound.wav"));
		AudioUtil.loadSound("res.bin/tone.wav", true, false);
		assertTrue(soundAfter(0));

		long before = soundWritten();
		AudioUtil.playSound("res.bin/tone.wav", false);
		assertTrue(soundAfter(before));
		before = soundWritten();
		AudioUtil.playMusic("res.bin/tone.wav", true);
		assertTrue(soundAfter(before));

		AudioUtil.stopSound("res.bin/tone.wav");
		soundAfter(soundWritten());
		before = soundWritten();
		AudioUtil.playSound("res.bin/tone.wav", false);
		// Once stopped, the same path plays no more.
		assertFalse(soundAfter(before));
	}

	@Test
	void theConsoleIsCopiedToMoreStreams() {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream copy = new ByteArrayOutputStream(), console = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(console, true));
			System.setErr(new PrintStream(console, true));
			// copy is buffered, so the flushes are what carry each print into it.
			MultiplexOutputStream.multiplexConsole(new BufferedOutputStream(copy));
			System.out.print("out ");
			System.out.flush();
			System.err.print("err");
			System.err.flush();
		} finally {
			// The real streams come back before the asserts, so a failure reports to them.
			System.setOut(out);
			System.setErr(err);
		}
		assertEquals("out err", copy.toString());
		assertEquals("out err", console.toString());
	}
}
