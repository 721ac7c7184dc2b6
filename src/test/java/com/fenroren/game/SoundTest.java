/*
 * Plays a generated tone through LuaJava.playSound from a loose res/ folder and from disk/,
 * checking that non-silent bytes reach sound.wav after each call and none after the first tone
 * ends.
 */
package com.fenroren.game;

import static com.fenroren.XTest.soundAfter;
import static com.fenroren.XTest.soundWritten;
import static com.fenroren.XTest.writeTone;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenroren.lua.LuaJava;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * OpenAL plays into sound.wav here (ALSOFT_DRIVERS=wave, see alsoft.conf).
 */
class SoundTest {

	@Test
	void soundsPlayFromResDatAndFromAScriptFolder() throws IOException {
		// A loose file in res/, removed in finally.
		Path loose = Files.createDirectories(Path.of("res")).resolve("tone.wav");
		writeTone(loose);
		writeTone(Path.of("disk", "tone.wav"));
		LuaJava lua = new LuaJava();
		try {
			// OpenAL starts the file anew when it opens at the first sound
			Files.deleteIfExists(Path.of("sound.wav"));
			lua.playSound("tone", "res");
			assertTrue(soundAfter(0));
			// The tone lasts half a second and soundAfter waits a second, so nothing further
			// written means the first sound played once without looping.
			assertFalse(soundAfter(soundWritten()));

			// The length before the second call, so only its own output is examined.
			long before = soundWritten();
			lua.playSound("tone", "disk");
			assertTrue(soundAfter(before));
		} finally {
			Files.delete(loose);
		}
	}
}
