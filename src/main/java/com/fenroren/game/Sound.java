package com.fenroren.game;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.newdawn.slick.openal.Audio;
import org.newdawn.slick.openal.AudioLoader;

/**
 * A WAV sound, played once through Slick's OpenAL audio. If it cannot be read, the trace is printed
 * and play does nothing.
 */
public class Sound {

	private Audio audio;

	public Sound(String path) {
		try {
			load(new FileInputStream(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Sound(InputStream stream) {
		try {
			load(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void load(InputStream stream) throws IOException {
		audio = AudioLoader.getAudio("WAV", new BufferedInputStream(stream));
		stream.close();
	}

	public void play() {
		if (audio != null)
			audio.playAsSoundEffect(1f, 1f, false);
	}
}
