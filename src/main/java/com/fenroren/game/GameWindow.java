/*
 * A Swing frame that shows the game by compositing three off-screen images and sends mouse clicks
 * and key presses to the windows held by its WindowManager. initializeBuffer has to run after the
 * frame has its size and before repaint, because repaint draws into ultimateBufferGraphics without
 * checking it. Each repaint lets the window manager redraw windowBuffer, layers the opaque
 * doubleBuffer and then the translucent windowBuffer onto ultimateBuffer, and stretches that onto
 * the screen. Clicks are matched against the listener regions of the windows, top window first.
 * Typed characters go to the active text box of the active window.
 */
package com.fenroren.game;

import com.fenroren.lua.ExecutionCore;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;

public class GameWindow extends JFrame implements MouseListener, KeyListener,
		ActionListener {

	private static final long serialVersionUID = 4686662884255670207L;

	// Global buffers
	public volatile BufferedImage doubleBuffer;
	public volatile Graphics2D bufferGraphics;
	public volatile BufferedImage windowBuffer;
	public volatile Graphics2D windowBufferGraphics;
	public volatile BufferedImage ultimateBuffer;
	public volatile Graphics2D ultimateBufferGraphics;

	static {
		// These properties are read when Java2D starts up, so they are set in a static initializer
		// that runs before any frame of this class is built.
		System.setProperty("sun.java2d.opengl", "true"); // Activate OpenGL
		System.setProperty("sun.java2d.noddraw", "true");
	}

	public WindowManager windowManager = new WindowManager(this);

	public GameWindow(String windowTitle) {
		// Window settings
		super(windowTitle);
		setLayout(null);
		// Listeners
		addMouseListener(this);
		addKeyListener(this);
		// The same handlers are added to the frame, its content pane and its glass pane, so events
		// arrive whichever of these components receives them.
		getContentPane().addKeyListener(this);
		getContentPane().addMouseListener(this);
		getGlassPane().addKeyListener(this);
		getGlassPane().addMouseListener(this);
		getContentPane().setLayout(null);
	}

	public void pushBuffer(Graphics g) {
		if (g != null && ultimateBuffer != null) {
			// The image is scaled to the frame's current size, so after a resize the composite is
			// stretched rather than redrawn at the new size.
			g.drawImage(ultimateBuffer, 0, 0, getWidth(), getHeight(), this);
		}
	}

	public Graphics2D bufferGraphics() {
		return bufferGraphics;
	}

	public void initializeBuffer() {
		// Initialize the double buffer
		GraphicsConfiguration gc = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration();

		// Get a compatible image for our double buffer
		doubleBuffer = gc.createCompatibleImage(getWidth(), getHeight(),
				Transparency.OPAQUE);

		// Create a graphics object and clear the image
		bufferGraphics = doubleBuffer.createGraphics();
		// The buffer is cleared to black, and white is left as the drawing color for later callers
		// of bufferGraphics().
		bufferGraphics.setColor(Color.black);
		bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
		bufferGraphics.setColor(Color.white);

		// Get a translucent compatible image for the window buffer
		windowBuffer = gc.createCompatibleImage(getWidth(), getHeight(),
				Transparency.TRANSLUCENT);
		windowBufferGraphics = windowBuffer.createGraphics();

		// Get a compatible image for the final composed buffer
		ultimateBuffer = gc.createCompatibleImage(getWidth(), getHeight(),
				Transparency.OPAQUE);
		ultimateBufferGraphics = ultimateBuffer.createGraphics();
	}

	public long lastFPS;
	public long lastTime = System.nanoTime();

	@Override
	public void repaint() {
		// Frames per second, from the nanoseconds since the previous call: 16,666,667 ns gives
		// 1,000,000,000 / 16,666,667 = 59 after integer division.
		lastFPS = 1000000000L / (System.nanoTime() - lastTime);
		lastTime = System.nanoTime();
		// The windows are redrawn first, so the composite below uses their current state.
		windowManager.repaint(); // Update the window buffer
		// Order matters: the opaque background goes down first, then the translucent windows go on
		// top of it.
		this.ultimateBufferGraphics.drawImage(doubleBuffer, 0, 0, getWidth(),
				getHeight(), null);
		this.ultimateBufferGraphics.drawImage(windowBuffer, 0, 0, getWidth(),
				getHeight(), null);
		Graphics graphics = getGraphics();
		pushBuffer(graphics);
		// getGraphics makes a new context each time, to be released
		if (graphics != null)
			graphics.dispose();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Check any window listener
		if (this.equals(ZeroDayExploit.getInstance().rootWindow)) {
			// Windows painted later lie on top, so they are tried first
			List<String> topFirst = Arrays.asList(windowManager.windows());
			// Arrays.asList wraps the array without copying it, so reversing the list also
			// reorders the array that windows() returned.
			Collections.reverse(topFirst);
			for (String window : topFirst) {
				for (String item : windowManager.getWindow(window)
						.listenerMethods()) {
					// Regions are relative to their window, so the window's position is added to
					// them: region (5, 5, 20, 10) in a window at (100, 40) is hit between x 105
					// and 125 and between y 45 and 55.
					if (new Rectangle(windowManager.getWindow(window)
							.region(item).x
							+ windowManager.getWindow(window).x,
							windowManager.getWindow(window).region(item).y
									+ windowManager.getWindow(window).y,
							windowManager.getWindow(window).region(item).width,
							windowManager.getWindow(window).region(item).height)
							.contains(e.getPoint())) {
						// Items read "KIND|name". INTERNALDRAG moves the window, INTERNALTEXT
						// focuses the named text box and INTERNALCHECK toggles the named check
						// box. Any other item passes the part after the pipe and then the part
						// before it to executeFunctionAsync.
						if (item.split("\\|")[0].equals("INTERNALDRAG")) {
							windowManager.getWindow(window).move();
						} else if (item.split("\\|")[0].equals("INTERNALTEXT")) {
							// Reset any existing field
							if (windowManager.getWindow(windowManager.activeWindow) != null
									&& windowManager
											.getWindow(
													windowManager.activeWindow)
											.textbox(
													windowManager
															.getWindow(
																	windowManager.activeWindow).activeBox) != null) {
								// The previously active box is switched off, so only one box at a
								// time shows the cursor.
								windowManager
										.getWindow(windowManager.activeWindow)
										.textbox(
												windowManager
														.getWindow(
																windowManager.activeWindow).activeBox).isActive = false;
							}

							// Activate the new field
							windowManager.getWindow(window).activeBox = item
									.split("\\|")[1];
							windowManager.activeWindow = window;
							windowManager.getWindow(window)
									.textbox(item.split("\\|")[1]).isActive = true;
						} else if (item.split("\\|")[0].equals("INTERNALCHECK")) {
							windowManager.getWindow(window)
									.checkBox(item.split("\\|")[1]).toggle();
						} else {
							ExecutionCore.executeFunctionAsync(
									item.split("\\|")[1], item.split("\\|")[0]);
						}
						// Only the first hit is handled, so overlapping items in lower windows do
						// not fire as well.
						return;
					}
				}
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {

	}

	@Override
	public void mouseExited(MouseEvent arg0) {

	}

	@Override
	public void mousePressed(MouseEvent arg0) {

	}

	@Override
	public void mouseReleased(MouseEvent arg0) {

	}

	/**
	 * Tracks whether Shift is held down: keyPressed sets it and keyReleased clears it.
	 */
	boolean isShift = false;

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_SHIFT && !isShift) {
			isShift = true;
		}
		// Check if we should capture this key event
		if (this.windowManager.getWindow(windowManager.activeWindow) != null) {
			if (this.windowManager.getWindow(windowManager.activeWindow)
					.textbox(windowManager.getWindow(windowManager.activeWindow).activeBox) != null) {
				if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					this.windowManager.getWindow(windowManager.activeWindow)
							.textbox(windowManager.getWindow(windowManager.activeWindow).activeBox).backspace();
				} else if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
						String text = windowManager
								.getWindow(windowManager.activeWindow)
								.textbox(windowManager
										.getWindow(windowManager.activeWindow).activeBox)
								.getText();

						// Only write if the new character still fits in the field
						int widthOfDrawn = windowManager
								.getWindow(windowManager.activeWindow).bufferGraphics
								.getFontMetrics().stringWidth(text)
								+ 20
								+ windowManager
										.getWindow(windowManager.activeWindow).bufferGraphics
										.getFontMetrics().charWidth(
												e.getKeyChar());

						if (widthOfDrawn <= windowManager
								.getWindow(windowManager.activeWindow)
								.textbox(windowManager
										.getWindow(windowManager.activeWindow).activeBox).width) {
							// The character is written as typed unless Shift or Caps Lock is on,
							// in which case it is upper-cased.
							windowManager
									.getWindow(windowManager.activeWindow)
									.textbox(windowManager
											.getWindow(windowManager.activeWindow).activeBox)
									.write(!isShift
											&& !Toolkit
													.getDefaultToolkit()
													.getLockingKeyState(
															KeyEvent.VK_CAPS_LOCK) ?

									"" + e.getKeyChar()
											: ("" + e.getKeyChar())
													.toUpperCase());
						}
				}
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_SHIFT) {
			isShift = false;
		}
	}

	@Override
	public void keyTyped(KeyEvent arg0) {

	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Any action event this frame is registered for triggers a full composite and a push to
		// the screen.
		repaint(); // Causes window redraw event

	}
}
