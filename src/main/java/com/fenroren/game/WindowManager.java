/*
 * Keeps the open windows by title, together with the default theme colours, and paints them all on
 * each repaint call. addWindow builds and buffers a window and attaches a tick thread that keeps
 * redrawing its decorations while the windowUpdate key is true. That thread is not started here.
 * removeWindow stops and waits for the thread before dropping the window.
 */
package com.fenroren.game;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Iterator;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;

/**
 * A class for managing graphical windows for the game.
 *
 */
public class WindowManager {
	public volatile HashMap<String,Window> windows = new HashMap<String, Window>();
	/**
	 * Defaults for the title bar and the two border shades. Windows copy these values when they
	 * are constructed.
	 */
	public Color barColor = new Color(115, 38, 38);
	public Color borderOne = new Color(93, 6, 6);
	public Color borderTwo = new Color(149, 92, 92);
	private GameWindow rootWindow;
	public String activeWindow = "";
	
	public WindowManager(GameWindow newRoot) {
		rootWindow = newRoot;
	}
	
	public WindowManager() {}
	
	public void addWindow(int x,int y, int width,int height, String title) {
		// The colours come from the root window's manager. Size, location and title are set first,
		// because initBuffer depends on them.
		final Window newWindow = new Window(ZeroDayExploit.lwjglCore.rootWindow.windowMan);
		newWindow.setSize(width, height);
		newWindow.setLocation(x, y);
		newWindow.title = title;
		newWindow.initBuffer();
		
		// A window with the same title as an existing one replaces it in the map.
		windows.put(title, newWindow);
		
		newWindow.tickThread = new Thread()
		{
			
			private boolean interrupted = false;
		
			@Override
			public void run()
			{
				this.setName("Window Tick Thread: " + newWindow.title);
				// The loop checks the flag set by the overridden interrupt rather than the
				// thread's own interrupt status, so it stops after its current paintDetail.
				while(ZeroDayExploit.getInstance().getKey("windowUpdate") && !isInterrupted())
					try {
						newWindow.paintDetail();
					} catch (SlickException e) {
						e.printStackTrace();
					}
			}
			
			@Override
			public void interrupt()
			{
				System.err.println("Interrupted " + this.getName());
				this.interrupted = true;
			}
			
			@Override
			public boolean isInterrupted()
			{
				return this.interrupted;
			}
		};
	}
	
	/**
	 * An unknown name throws NullPointerException. Joining waits for the loop to finish its
	 * current paint. Afterwards the whole root surface of the legacy display is cleared.
	 */
	public void removeWindow(String name) {
		getWindow(name).tickThread.interrupt();
        try
        {
        	getWindow(name).tickThread.join();
        } catch (InterruptedException e)
        {
        	e.printStackTrace();
        }
        getWindow(name).tickThread = null;
		 windows.remove(name);
		
		if(rootWindow != null)
			rootWindow.windowBufferGraphics.clearRect(0, 0, rootWindow.getWidth(), rootWindow.getHeight());
	}
	
	/**
	 * Returns the legacy AWT drawing surface of the named window.
	 * 
	 * @param name
	 * @return windowSurface
	 */
	public Graphics2D windowSurfaceLegacy(String name) {
		return windows.get(name).bufferGraphics;
	}
	
	public Graphics windowSurface(String name) {
		try {
			// Returns null if the Slick graphics context cannot be obtained. An unknown name
			// throws NullPointerException.
			return windows.get(name).backBuffer.getGraphics();
		} catch (SlickException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Window getWindow(String name)
	{
		return windows.get(name);
	}
	
	/**
	 * If painting any window throws an exception, every window is dropped from the map, not only
	 * the one that failed.
	 */
	public synchronized void repaint() {
		try {
			Iterator<Window> itr = windows.values().iterator();
			while(itr.hasNext()) {
				Window itrWindow = itr.next();
				
				itrWindow.paint();
			}
		}
		catch(Exception e) {
			System.err.println("Paint exception, system reboot?");
	
			windows.clear();
			
			System.gc();
		}
	}
	
	public String[] windows()
	{
		return windows.keySet().toArray(new String[]{});
	}
	
	public void setTheme(Color title, Color border1, Color border2)
	{
		// Only these fields change. Existing windows keep the colours they copied, unless
		// updateColors is called on them.
		this.barColor = title;
		this.borderOne = border1;
		this.borderTwo = border2;
	}
}
