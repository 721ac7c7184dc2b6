package com.fenroren.zero.graphics;

import com.fenroren.zero.ZeroDayExploit;
import com.fenroren.zero.tools.GameUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Properties;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.BasicGame;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

/**
 * This is the Game Context for OpenGL functionality
 */
public class GLComplex extends BasicGame {

    private boolean inGame = false;
    private Properties saveProperties = new Properties();

    /**
     * This is the game Container declaration
     */
    public static GameContainer gc;

    /**
     * This is the only constructor - private
     */
    private GLComplex() {
        super("Zero Day Exploit");
    }

    public static void beginGL() {
        try {
            // start() runs the game loop, so beginGL returns only once the game ends or start
            // fails; a failure is only printed.
            new ZeroContainer().start();
        } catch (SlickException e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the rendering method as specified by the standard Slick library
     *
     * @param gc    Game container
     * @param graph Graphics context to draw with
     * @throws org.newdawn.slick.SlickException If draw fails!
     */
    public void render(GameContainer gc, Graphics graph) throws SlickException {
        // The cast holds because the only constructor is private and, in this file, only
        // ZeroContainer creates a GLComplex.
        GameUtil.renderGUI((AppGameContainer) gc, graph);
    }

    /**
     * Initialization Method, specified by the library too!
     *
     * @param gc The Game Container
     * @throws SlickException If Initialization fails
     */
    public void init(GameContainer gc) throws SlickException {
        // Published statically so other classes, such as LifeUtil for its font, can reach the
        // container; they need init to have run first.
        GLComplex.gc = gc;
        // Debug mode halves how long each splash image is shown.
        int timeDelay = ZeroDayExploit.getKey("--debug") ? 500 : 1000;
        GraphicsUtil.displayLoadingImage("res.bin/loadingImage.png", gc.getGraphics(), timeDelay, 5);
        GraphicsUtil.displayLoadingImage("res.bin/Zero.png", gc.getGraphics(), timeDelay, 5);
        GameUtil.initPregame();
    }

    /**
     * This is the update method, specified by the library as well
     *
     * @param gc    Game container
     * @param delta The time passed in milliseconds
     * @throws SlickException If the update fails
     */
    public void update(GameContainer gc, int delta) throws SlickException {
        if (Keyboard.isKeyDown(Keyboard.KEY_0)) {
            // Date.toString puts HH:mm:ss as the fourth space-separated field, so 14:23:05 gives
            // "Screenshot-142305.png". Holding the key shoots on every update, and shots in the
            // same second share a name.
            GraphicsUtil.takeScreenShot(0, 0, GraphicsUtil.getScreenWidth(), GraphicsUtil.getScreenHeight(), "Screenshot-" + Calendar.getInstance().getTime().toString().split("\\ ")[3].replace(":", "") + ".png");
        }
    }

    /**
     * This returns whether the game (not menu) is running
     *
     * @return whether the game (not menu) is running
     */
    public boolean isInGame() {
        return inGame;
    }

    /**
     * This will initialize the game save file
     *
     * @param saveFile Game save file
     */
    public void beginGame(File saveFile) {
        // inGame is set only once the file has been read.
        try (FileInputStream in = new FileInputStream(saveFile)) {
            // Properties.load adds to the keys already held, so a second save file merges over the
            // first.
            saveProperties.load(in);
            inGame = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * This class is the AppGameContainer for the game
     */
    private static class ZeroContainer extends AppGameContainer {
        public ZeroContainer() throws SlickException {
            // Sized to the full screen and windowed, since false means not fullscreen.
            super(new GLComplex(), GraphicsUtil.getScreenWidth(), GraphicsUtil.getScreenHeight(), false);
            // This must be set before start() creates the window so it has no border.
            System.setProperty("org.lwjgl.opengl.Window.undecorated", "true");
            Display.setLocation(0, 0);
            this.setShowFPS(false);
            // Frames are not cleared, so anything not redrawn stays on screen.
            this.setClearEachFrame(false);
            this.setVerbose(true);
        }
    }
}
