/*
 * Sets up the game's displays. The screen at index ZeroDayExploit.rootID gets a Slick
 * AppGameContainer running an LwjglWindow on its own thread, and any other screen passed to
 * prepareWindow gets a maximised, undecorated, always-on-top Swing GameWindow. The constructor
 * records the first instance for getInstance. run must come before getKey, since it copies
 * internalKeys from ZeroDayExploit. getScreen hands out the root window's back-buffer graphics for
 * drawing.
 */
package com.fenroren.lwjgl;

import com.fenroren.game.GameWindow;
import com.fenroren.game.ZeroDayExploit;

import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;

import org.lwjgl.opengl.Display;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

public class LwjglCore {

    public LwjglWindow rootWindow;
    public AppGameContainer rootContainer;
    public ArrayList<GameWindow> auxWindows = new ArrayList<GameWindow>();

    public HashMap<String, Boolean> internalKeys;

    private static LwjglCore instance;

    /**
     * The first object built becomes the shared instance; building a second one calls throwFatal
     * instead of replacing it.
     */
    public LwjglCore() {
        if (instance == null)
            instance = this;
        else
            ZeroDayExploit.throwFatal("How the heck did you do that?");
    }

    public static LwjglCore getInstance() {
        return instance;
    }

    public void run() throws SlickException {
        internalKeys = ZeroDayExploit.getInstance().internalKeys;

        // If rootID is not below the number of screen devices, this indexing throws before any
        // window exists.
        prepareWindow(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[ZeroDayExploit.rootID]);

    }

    /**
     * Returns the stored flag for the key, or false for a key that internalKeys does not contain.
     * The nested "debug" branch returns true only on a host named glados, but any other host then
     * reaches the general lookup below.
     */
    public boolean getKey(String key) {
        if (key.equals("debug"))
            if (ZeroDayExploit.hostname.toLowerCase().equals("glados"))
                if (internalKeys.get("debug") != null)
                    if (internalKeys.get("debug"))
                        return true;
        if (internalKeys.containsKey(key))
            return internalKeys.get(key);
        return false;
    }

    public void prepareWindow(GraphicsDevice screen) throws SlickException {

        Rectangle bounds = screen.getDefaultConfiguration().getBounds();

        // Matches the screen against the root screen to choose between the Slick container and a
        // Swing window.
        if (GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[ZeroDayExploit.rootID].equals(screen)) {

            rootWindow = new LwjglWindow("Zero Day Exploit");
            rootContainer = new AppGameContainer(rootWindow);

            // Windowed, not fullscreen, but sized to the whole screen; Display.setLocation then
            // moves it onto that screen's position in the shared desktop.
            rootContainer.setDisplayMode(bounds.width, bounds.height, false);
            Display.setLocation(bounds.x, bounds.y);
            rootContainer.setShowFPS(true);
            rootContainer.setClearEachFrame(true);

            // AppGameContainer.start runs the game loop and does not return while the game runs,
            // so it gets its own thread and prepareWindow can return.
            new Thread() {
                public void run() {
                    try {
                        rootContainer.start();
                    } catch (SlickException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        } else {
            // Auxiliary windows are titled by count, so the first is "1" and the second "2".
            GameWindow auxWindow = new GameWindow(auxWindows.size() + 1 + "");
            auxWindows.add(auxWindow);
            prepareWindow(auxWindow, screen);
        }

    }

    public void prepareWindow(GameWindow window, GraphicsDevice screen) {
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        window.setSize(new Dimension(screen.getDisplayMode().getWidth(),
                screen.getDisplayMode().getHeight()));
        window.setLocation(screen.getConfigurations()[0].getBounds().x,
                screen.getConfigurations()[0].getBounds().y);
        window.setExtendedState(JFrame.MAXIMIZED_BOTH);
        window.setUndecorated(true);
        window.setAlwaysOnTop(true);

        window.initializeBuffer();
        window.setVisible(true);
    }

    public Graphics getScreen() {
        try {
            return rootWindow.backBuffer.getGraphics();
        } catch (SlickException e) {
            e.printStackTrace();
            // Falls back to the container's own screen graphics if the back buffer cannot supply
            // one.
            return rootContainer.getGraphics();
        }
    }

}
