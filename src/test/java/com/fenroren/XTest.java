package com.fenroren;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Robot;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Acting on the tests' X display as a user would (xdotool), reading its pixels and what OpenAL plays,
 * and waiting.
 */
public final class XTest {

	private XTest() {
	}

	/**
	 * Returns xdotool's exit code: 0 when it did what it was asked, or found what it searched for.
	 */
	public static int xdotool(String... args) {
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		try {
			return new ProcessBuilder(command).inheritIO().start().waitFor();
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Slick draws only while its window has the focus. Returns 0 once its window was found.
	 */
	public static int focusSlick() {
		return xdotool("search", "--name", "Zero Day Exploit", "windowfocus");
	}

	/**
	 * A press held long enough for code that polls the button each frame to see it.
	 */
	public static void press(int x, int y) {
		xdotool("mousemove", "--sync", "" + x, "" + y, "mousedown", "1");
		pause(300);
		xdotool("mouseup", "1");
		pause(300);
	}

	public static Color pixel(int x, int y) {
		try {
			return new Robot().getPixelColor(x, y);
		} catch (AWTException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			pause(50);
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String read(String path) {
		try {
			return Files.exists(Path.of(path)) ? Files.readString(Path.of(path)) : "";
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes half a second of a 440 Hz tone as a 16-bit mono WAV.
	 */
	public static void writeTone(Path file) throws IOException {
		byte[] samples = new byte[22050];
		for (int i = 0; i < samples.length / 2; i++) {
			short value = (short) (Math.sin(2 * Math.PI * 440 * i / 22050) * 12000);
			samples[2 * i] = (byte) value;
			samples[2 * i + 1] = (byte) (value >> 8);
		}
		AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2),
				AudioFileFormat.Type.WAVE, file.toFile());
	}

	/**
	 * The length of what OpenAL's "wave" output (see alsoft.conf) has written so far.
	 */
	public static long soundWritten() {
		return new File("sound.wav").length();
	}

	/**
	 * Whether anything but silence was written after the given length, within the next second.
	 */
	public static boolean soundAfter(long offset) throws IOException {
		pause(1000);
		try (RandomAccessFile wave = new RandomAccessFile("sound.wav", "r")) {
			wave.seek(offset);
			int b;
			while ((b = wave.read()) != -1)
				if (b != 0)
					return true;
		}
		return false;
	}
}
