package com.fenroren.zero.tools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.newdawn.slick.openal.Audio;
import org.newdawn.slick.openal.AudioLoader;

/**
 * This utility will be the master utility for audio handling
 */
public class AudioUtil {
    /**
     * This will simply link the filename with the audio object
     */
    private static HashMap<String, Audio> sounds = new HashMap<String, Audio>();

    /**
     * This will load the audio file into the sounds hashmap by filename
     *
     * @param filename The output filename to use in sounds later
     * @param play     Whether or not to play the sound upon load
     * @param loop     Whether or not to loop the sound
     */
    public static void loadSound(String filename, boolean play, boolean loop) {
        try (BufferedInputStream stream = new BufferedInputStream(FileUtil.getFile(filename))) {
            // The format is the text after the last dot, uppercased, so "music/theme.ogg" gives
            // "OGG". Loading the same name again replaces the stored entry. If loading fails,
            // nothing is stored.
            sounds.put(filename, AudioLoader.getAudio(filename.split("\\.")[filename.split("\\.").length - 1].toUpperCase(), stream));
            if (play) {
                // Pitch and gain are both 1.
                sounds.get(filename).playAsMusic(1f, 1f, loop);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * This will play a previously loaded sound as music
     *
     * @param filename The filename of the sound to play
     * @param loop     Whether or not to loop the audio
     */
    public static void playMusic(String filename, boolean loop) {

        // Names that were never loaded, or were stopped, are ignored silently.
        if (sounds.containsKey(filename)) {
            sounds.get(filename).playAsMusic(1f, 1f, loop);
        }
    }

    /**
     * This will stop a playing audio file by its file name and unload it
     *
     * @param filename The name of the audio file to stop
     */
    public static void stopSound(String filename) {
        if (sounds.containsKey(filename)) {
            sounds.get(filename).stop();
            // Once removed, the sound has to be loaded again before it can play.
            sounds.remove(filename);
        }
    }

    /**
     * This will play the audio from our hashmap as a sound effect
     *
     * @param filename The name of the file to play
     * @param loop     Whether or not to loop the sound
     */
    public static void playSound(String filename, boolean loop) {
        if (sounds.containsKey(filename)) {
            sounds.get(filename).playAsSoundEffect(1f, 1f, loop);
        }
    }

    /**
     * This plays a sound at an exact location
     *
     * @param filename file to play
     * @param loop     whether to loop or not
     * @param x        x position of the sound
     * @param y        y position of the sound
     * @param z        z position of the sound
     * @deprecated
     */
    @Deprecated
    public static void playSoundAt(String filename, boolean loop, float x, float y, float z) {
        if (sounds.containsKey(filename)) {
            sounds.get(filename).playAsSoundEffect(1f, 1f, loop, x, y, z);
        }
    }
}
