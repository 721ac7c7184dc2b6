/*
 * Draws the root screen and routes its input. init builds a full-size backBuffer and a
 * WindowManager, then runs the Lua "boot" function. Each update finishes any pending reboot and
 * lets every managed window paintDetail. Each render draws backBuffer and then every window's own
 * buffer at its x and y. Windows are taken in windowMan.windows() order, so later ones lie on top.
 * Window drawing leaves an offscreen graphics bound, so the screen's Graphics is made current
 * again after it. Clicks are matched against window regions whose item names encode an action
 * before a "|". Key presses go to the active window's active textbox.
 */
package com.fenroren.lwjgl;

import com.fenroren.game.WindowManager;
import com.fenroren.game.ZipHandler;
import com.fenroren.lua.ExecutionCore;
import com.fenroren.lua.LuaJava;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.newdawn.slick.BasicGame;
import org.newdawn.slick.GameContainer;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.Input;
import org.newdawn.slick.SlickException;

public class LwjglWindow extends BasicGame {

    public GameContainer parentContainer;
    public Image backBuffer;

    public WindowManager windowMan;

    /**
     * Lua bridge used for resource loading and for finishing reboots.
     */
    public LuaJava baseLua = new LuaJava();

    /**
     * Set by LuaJava.rebootSystem; the next update finishes the reboot.
     */
    public volatile boolean rebootPending = false;

    public LwjglWindow(String gamename) {
        super(gamename);
    }

    /**
     * Slick requires each drawEmbedded call to sit between startUse and endUse on the same image,
     * so every buffer is drawn inside its own pair.
     */
    public void render(GameContainer container, Graphics g) throws SlickException {
        if (backBuffer != null)
            backBuffer.startUse();
        backBuffer.drawEmbedded(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        backBuffer.endUse();
        for (String window : windowMan.windows()) {
            windowMan.getWindow(window).paint();
            // paint leaves the window's offscreen graphics bound: draw on the screen again
            Graphics.setCurrent(g);
            windowMan.getWindow(window).backBuffer.startUse();
            windowMan.getWindow(window).backBuffer.drawEmbedded(
                    windowMan.getWindow(window).x,
                    windowMan.getWindow(window).y,
                    windowMan.getWindow(window).backBuffer.getWidth(),
                    windowMan.getWindow(window).backBuffer.getHeight());
            windowMan.getWindow(window).backBuffer.endUse();
        }
    }

    public void init(GameContainer container) throws SlickException {
        GL11.glDisable(GL11.GL_BLEND);

        parentContainer = container;

        allocateImages();

        // backBuffer is sized to the container, so it covers the screen when drawn at 0, 0.
        backBuffer = new Image(container.getWidth(), container.getHeight());
        windowMan = new WindowManager();

        // Runs only after backBuffer and windowMan are both assigned.
        ExecutionCore.executeFunction("boot", "boot");
        // Give the screen back as update does: Slick skips the first frame's update, and its clear
        // would wipe what boot drew last
        Graphics.setCurrent(container.getGraphics());
    }

    public void update(GameContainer container, int delta) throws SlickException {
        if (rebootPending) {
            // The flag is cleared before finishReboot runs, so a new request raised during it
            // survives until the next update.
            rebootPending = false;
            baseLua.finishReboot();
        }
        for (String window : windowMan.windows()) {
            windowMan.getWindow(window).paintDetail();
        }
        // Give the screen back before the container clears it, or the clear wipes the last
        // window drawn on
        Graphics.setCurrent(container.getGraphics());
    }

    public void allocateImages() {
        baseLua.allocateResourceLegacy("Pattern_Cube");
    }

    /**
     * Reads the named entry from the res.dat archive, builds an unflipped Image from it, closes
     * the stream and logs the elapsed milliseconds to stderr.
     */
    public Image loadFromRes(String name) throws IOException, SlickException {
        long time = System.currentTimeMillis();
        InputStream stream = ZipHandler.getStreamForFile("res.dat", name);
        Image toReturn = new Image(stream, name, false);
        stream.close();
        System.err.println("Zip loading took " + (System.currentTimeMillis() - time) + " ms");
        return toReturn;
    }

    @Override
    public void mouseClicked(int button, int x, int y, int clickCount) {
        super.mouseClicked(button, x, y, clickCount);
        System.out.println("Clicked " + x + ", " + y);
        // Windows drawn later lie on top, so they are tried first
        List<String> topFirst = Arrays.asList(windowMan.windows());
        Collections.reverse(topFirst);
        for (String window : topFirst)
            for (final String item : windowMan.getWindow(window).listenerMethods()) {
                // Regions are stored relative to their window, so the window's x and y are added
                // to get screen coordinates before testing the click.
                if (new Rectangle(windowMan.getWindow(window).region(item).x + windowMan.getWindow(window).x,
                        windowMan.getWindow(window).region(item).y + windowMan.getWindow(window).y,
                        windowMan.getWindow(window).region(item).width,
                        windowMan.getWindow(window).region(item).height)
                        .contains(new Point(x, y))) {
                    // Items have the form "ACTION|argument". "INTERNALTEXT|user" makes the box
                    // named user active, "INTERNALCHECK|name" toggles that check box and
                    // INTERNALDRAG moves the window. Any other item runs asynchronously, with the
                    // part after the bar as the first argument and the part before it as the
                    // second.
                    if (item.split("\\|")[0].equals("INTERNALDRAG")) {
                        windowMan.getWindow(window).move();
                    } else if (item.split("\\|")[0].equals("INTERNALTEXT")) {
                        // The previously active box may belong to another window, so it is looked
                        // up through windowMan.activeWindow and switched off before the new one is
                        // set.
                        if (windowMan.getWindow(windowMan.activeWindow) != null)
                            if (windowMan.getWindow(windowMan.activeWindow).textbox(
                                    windowMan.getWindow(windowMan.activeWindow).activeBox) != null)
                                windowMan
                                        .getWindow(windowMan.activeWindow)
                                        .textbox(
                                                windowMan.getWindow(windowMan.activeWindow).activeBox).isActive = false;
                        windowMan.getWindow(window).activeBox = item.split("\\|")[1];
                        windowMan.activeWindow = window;
                        windowMan.getWindow(window).textbox(item.split("\\|")[1]).isActive = true;
                    } else if (item.split("\\|")[0].equals("INTERNALCHECK")) {
                        windowMan.getWindow(window).checkBox(item.split("\\|")[1]).toggle();
                    } else {
                        ExecutionCore.executeFunctionAsync(item.split("\\|")[1], item.split("\\|")[0]);
                    }
                    // Only the first matching region handles the click. The top window, then its
                    // earlier items, win where regions overlap.
                    return;
                }
            }
    }

    /**
     * True while a shift key is held: set on press and cleared on release.
     */
    boolean isShift = false;

    @Override
    public void keyPressed(int id, char c) {
        super.keyPressed(id, c);
        System.out.println("Pressed " + c);
        if (id == Input.KEY_LSHIFT || id == Input.KEY_RSHIFT)
            if (!isShift)
                isShift = true;
        // Typing only happens when there is an active window and that window has an active
        // textbox.
        if (windowMan.getWindow(windowMan.activeWindow) != null) {
            if (windowMan.getWindow(windowMan.activeWindow).textbox(
                    windowMan.getWindow(windowMan.activeWindow).activeBox) != null) {
                if (id == Input.KEY_BACK) {
                    windowMan.getWindow(windowMan.activeWindow)
                            .textbox(
                                    windowMan.getWindow(windowMan.activeWindow).activeBox)
                            .backspace();
                } else {
                    // Keys with no character, such as arrows and modifiers, are skipped: LWJGL gives
                    // them char 0.
                    if (c != (char) KeyEvent.CHAR_UNDEFINED && c != 0) {
                        String text = windowMan
                                .getWindow(windowMan.activeWindow)
                                .textbox(
                                        windowMan.getWindow(windowMan.activeWindow).activeBox)
                                .getText();
                            try {
                                // A character is added only if it fits. The current text width,
                                // plus a 20-pixel margin, plus the new character's width must not
                                // exceed the box width. For example, text of 150 pixels plus 20
                                // plus an 8-pixel character gives 178, which a 180-wide box
                                // accepts and a 175-wide box refuses. The character is uppercased
                                // when shift or caps lock is on, and digits are left unchanged.
                                if (windowMan.getWindow(windowMan.activeWindow).backBuffer
                                        .getGraphics().getFont().getWidth(text)
                                        + 20
                                        + windowMan.getWindow(windowMan.activeWindow).bufferGraphics
                                        .getFontMetrics().charWidth(c) <= windowMan
                                        .getWindow(windowMan.activeWindow)
                                        .textbox(
                                                windowMan.getWindow(windowMan.activeWindow).activeBox).width)
                                    windowMan.getWindow(windowMan.activeWindow)
                                            .textbox(windowMan.getWindow(windowMan.activeWindow).activeBox)
                                            .write((!isShift && !Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)) ? c + "" : (c + "").toUpperCase());
                            } catch (UnsupportedOperationException | SlickException e) {
                                // Toolkit.getLockingKeyState may throw
                                // UnsupportedOperationException on some platforms; the character
                                // is then dropped and the error printed.
                                e.printStackTrace();
                            }
                    }
                }
            }
        }
    }

    @Override
    public void keyReleased(int id, char c) {
        super.keyReleased(id, c);
        // Releasing either shift key clears the flag, even if the other shift key is still held
        // down.
        if (id == Input.KEY_LSHIFT || id == Input.KEY_RSHIFT)
            isShift = false;
    }

}
