/*
 * Represents one in-game window and draws it along one of two paths: an AWT image (doubleBuffer
 * via bufferGraphics) that is copied onto the root window's surface, or a Slick image (backBuffer)
 * that is drawn into directly. Position, size and title must be set before initBuffer, because the
 * buffers are sized from width and height and the texture is named after the title. Each paint
 * call redraws the title bar, border and title text only when asked to, follows the mouse while a
 * drag is active, and repaints every text box and check box. Widgets are kept in maps by name, and
 * each one also registers a clickable mouse region.
 */
package com.fenroren.game;

import com.fenroren.lua.ExecutionCore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;

import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.util.BufferedImageUtil;

public class Window {
	public int width,height,x,y;
	/**
	 * Position from the previous paint; on the legacy path, a change tells paint to erase the old
	 * area.
	 */
	int oldX=0,oldY=0;
	/**
	 * Offset from the window origin to the pointer, recorded by move and kept constant while
	 * dragging.
	 */
	int Rx,Ry;
	
	String title;
	
	public volatile BufferedImage doubleBuffer;
	public volatile Graphics2D bufferGraphics;
	public Image backBuffer;
	
	Color barColorLegacy;
	Color borderOneLegacy;
	Color borderTwoLegacy;
	
	org.newdawn.slick.Color barColor;
	org.newdawn.slick.Color borderOne;
	org.newdawn.slick.Color borderTwo;
	
	GameWindow theWindow;
	public Window(GameWindow window) {
		theWindow = window;
		barColorLegacy = window.windowManager.barColor;
		 borderOneLegacy = window.windowManager.borderOne;
		 borderTwoLegacy = window.windowManager.borderTwo;
		 
		 barColor = new org.newdawn.slick.Color(barColorLegacy.getRGB());
		 borderOne = new org.newdawn.slick.Color(borderOneLegacy.getRGB());
		 borderTwo = new org.newdawn.slick.Color(borderTwoLegacy.getRGB());
	}

	public Window(WindowManager windowMan) {
		barColorLegacy = windowMan.barColor;
		 borderOneLegacy = windowMan.borderOne;
		 borderTwoLegacy = windowMan.borderTwo;
		 
		barColor = convertColor(barColorLegacy);
		borderOne = convertColor(borderOneLegacy);
		borderTwo = convertColor(borderTwoLegacy);
	}

	public void initBuffer() {
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getDefaultScreenDevice().getDefaultConfiguration();
		// The TRANSLUCENT image lets areas left undrawn stay see-through when the image is copied
		// onto the root surface.
		doubleBuffer = gc.createCompatibleImage(width, height, BufferedImage.TRANSLUCENT);
		bufferGraphics = doubleBuffer.createGraphics();
		
		// Resets every style flag, so any updateStyle calls made before initBuffer are
		// overwritten.
		updateStyle("NORMAL");
		
		try {
			// The texture is built from the AWT image as it is at this point. If this fails, the
			// error is printed and backBuffer stays null.
			backBuffer = new Image(BufferedImageUtil.getTexture(title, doubleBuffer));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public HashMap<String,Rectangle> listenerMethods = new HashMap<String, Rectangle>();
	public HashMap<String,TextField> textBoxes = new HashMap<String, TextField>();
	public HashMap<String,CheckBox> checkBoxes = new HashMap<String, CheckBox>();
	public volatile Thread tickThread;
	
	public void addMouseRegion(String method,String script,int x, int y, int width, int height) {
		System.out.println(title + " " + x + ", " + y);
		// The key joins method and script with "|", so region() expects a key such as
		// "INTERNALTEXT|name". A second region with the same pair replaces the first.
		listenerMethods.put(method+"|"+script, new Rectangle(x, y, width, height));
	}
	
	public void removeMouseRegion(String method,String script) {
		listenerMethods.remove(method+"|"+script);
	}
	
	public void addTextBox(String name, int x, int y,int width,int height,String func,String script) {
		textBoxes.put(name, new TextField(x,y,width,height,func,script));
		addMouseRegion("INTERNALTEXT",name, x, y, width, height);
	}
	
	public void addCheckBox(String name,int x,int y,boolean showLabel)
	{
		checkBoxes.put(name, new CheckBox(x,y,name,showLabel));
		// Check boxes get a fixed 16 by 16 clickable area at their position.
		addMouseRegion("INTERNALCHECK", name, x, y, 16, 16);
	}
	
	public void addCheckBox(String name,int x,int y)
	{
		checkBoxes.put(name, new CheckBox(x,y,name,true));
		addMouseRegion("INTERNALCHECK", name, x, y, 16, 16);
	}
	
	public String[] listenerMethods() {
		// Returns a copy of the current keys, so callers can loop over it while the map changes.
		return listenerMethods.keySet().toArray(new String[]{});
	}
	
	public String[] textboxes() {
		return textBoxes.keySet().toArray(new String[]{});
	}
	
	public String[] checkboxes()
	{
		return checkBoxes.keySet().toArray(new String[]{});
	}
	
	public CheckBox checkBox(String name)
	{
		return checkBoxes.get(name);
	}
	
	public TextField textbox(String name) {
		return textBoxes.get(name);
	}
	
	public Rectangle region(String region) {
		return listenerMethods.get(region);
	}
	
	public void setLocation(int newX,int newY) {
		this.x = newX;
		this.y = newY;
	}
	
	public void setSize(int newWidth,int newHeight) {
		this.width = newWidth;
		this.height = newHeight;
	}
	
	public String activeBox = "";
	
	boolean showTitleBar;
	boolean showBorder;
	boolean showTitleText;
	boolean postrender;
	
	boolean alignWithMouse;
	public void move() {
		// Example: pointer at x 300 and window at x 250 gives Rx 50. If the pointer then moves to
		// 400, paint places the window at 350.
		this.Rx = MouseInfo.getPointerInfo().getLocation().x-x;
		this.Ry = MouseInfo.getPointerInfo().getLocation().y-y;
		// Toggles dragging, so the first call starts following the mouse and the next call stops
		// it.
		this.alignWithMouse = !this.alignWithMouse;
	}
	
	boolean updateWindow = false;
	
	public void enableUpdates(boolean flag) {
		this.updateWindow = flag;
	}
	
	boolean tmpUpdate = true;
	/**
	 * Requests a single redraw of the decorations; paint clears the flag after drawing.
	 * enableUpdates(true) makes that redraw happen on every frame instead.
	 */
	public void updateNext() {
		this.tmpUpdate = true;
	}
	
	public void updateColors(Color title,Color border1,Color border2) {
		barColorLegacy = title;
		borderOneLegacy = border1;
		borderTwoLegacy = border2;
		
		barColor = convertColor(title);
		borderOne = convertColor(border1);
		borderTwo = convertColor(border2);
	}
	
	public org.newdawn.slick.Color convertColor(Color color) {
		return new org.newdawn.slick.Color(color.getRGB());
	}
	
	/**
	 * NORMAL turns all four flags on and FREE turns them all off. Every other style changes one
	 * flag. An unknown string changes nothing.
	 */
	public void updateStyle(String style) {
		switch(style) {
		case "NORMAL":
			showBorder = true;
			postrender = true;
			showTitleBar = true;
			showTitleText = true;
			break;
		case "FREE":
			showBorder = false;
			postrender = false;
			showTitleBar = false;
			showTitleText = false;
			break;
		case "BORDER":
			showBorder = true;
			break;
		case "NOBORDER":
			showBorder = false;
			break;
		case "NOPOSTRENDER":
			postrender = false;
			break;
		case "POSTRENDER":
			postrender = true;
			break;
		case "TITLEBAR":
			showTitleBar = true;
			break;
		case "NOTITLEBAR":
			showTitleBar = false;
			break;
		case "TITLETEXT":
			showTitleText = true;
			break;
		case "NOTITLETEXT":
			showTitleText = false;
			break;
		}
	}
	
	public void paintDetail() throws SlickException {
		// The current colour is saved here and restored after the decorations, so widget drawing
		// keeps its colour.
		org.newdawn.slick.Color tmpColor = backBuffer.getGraphics().getColor();
		if(showTitleBar) {
			backBuffer.getGraphics().setColor(barColor);
			// The title bar is a band 20 pixels high across the full width.
			backBuffer.getGraphics().fillRect(0, 0, width, 20);
		}
		
		if(showBorder) {
			backBuffer.getGraphics().setColor(borderOne);
			// With width 100, the outer rectangle covers pixels 0 to 99 and the inner one covers 1
			// to 98, which gives a two-tone border 2 pixels thick.
			backBuffer.getGraphics().drawRect(0, 0, width - 1, height - 1);
			backBuffer.getGraphics().setColor(borderTwo);
			backBuffer.getGraphics().drawRect(1, 1, width - 3, height - 3);
		}

		if(showTitleText) {
			backBuffer.getGraphics().setColor(org.newdawn.slick.Color.white);
			// Slick places text by its top edge, which is why y is 2 here but 15 on the AWT path,
			// where y marks the baseline.
			backBuffer.getGraphics().drawString(title, 5, 2);
		}
		backBuffer.getGraphics().setColor(tmpColor);
		
		// Hands this window's title to ExecutionCore after the decorations are drawn.
		if(postrender)ExecutionCore.executePostrender(title);
	}
	
	public void paintDetailLegacy() {

		Color tmpColor = bufferGraphics.getColor();

		if(showTitleBar) {
			bufferGraphics.setColor(barColorLegacy);
			bufferGraphics.fillRect(0, 0, width, 20);
		}
		
		if(showBorder) {
			bufferGraphics.setColor(borderOneLegacy);
			bufferGraphics.drawRect(0, 0, width - 1, height - 1);

			bufferGraphics.setColor(borderTwoLegacy);
			bufferGraphics.drawRect(1, 1, width - 3, height - 3);
		}

		if(showTitleText) {
			bufferGraphics.setColor(Color.white);
			bufferGraphics.drawString(title, 5, 15);
		}
		
		bufferGraphics.setColor(tmpColor);

		if(postrender)ExecutionCore.executePostrender(title);
	}
	
	public void paint() throws SlickException {
		
		// The legacyDisplay key selects the AWT path, which returns early. Otherwise the Slick
		// path below runs.
		if(ZeroDayExploit.getInstance().getKey("legacyDisplay")) {
			if(updateWindow || tmpUpdate) {
				tmpUpdate = false;
				paintDetailLegacy();
			}
			
			if(alignWithMouse) {
				x = MouseInfo.getPointerInfo().getLocation().x-Rx;
				y = MouseInfo.getPointerInfo().getLocation().y-Ry;
			}
			
			if(x!=oldX || y!=oldY) {
				// An alpha of 1 makes the cleared area nearly transparent, so the window's
				// previous spot is erased on the root surface rather than painted black.
				theWindow.windowBufferGraphics.setBackground(new Color(0,0,0,1));
				theWindow.windowBufferGraphics.clearRect(oldX, oldY, width, height);
			}
			oldX = x;
			oldY = y;
			
			for(String item:textboxes()) {
				textBoxes.get(item).paintLegacy(bufferGraphics);
			}
			
			for(String item:checkboxes()) {
				checkBoxes.get(item).paintLegacy(bufferGraphics);
			}
			// The window image is copied onto the root surface at the current position on every
			// frame, whether or not its decorations were redrawn.
			theWindow.windowBufferGraphics.drawImage(doubleBuffer, x, y, width,height, theWindow);
			
			return;
		}
		
		if(updateWindow || tmpUpdate) {
			tmpUpdate = false;
			try {
				paintDetail();
			} catch (SlickException e) {
				e.printStackTrace();
			}
		}
		
		if(alignWithMouse) {
			x = MouseInfo.getPointerInfo().getLocation().x-Rx;
			y = MouseInfo.getPointerInfo().getLocation().y-Ry;
		}
		
		oldX = x;
		oldY = y;
		
		for(String item:textboxes())
			textBoxes.get(item).paint(backBuffer.getGraphics(), new Point(0,0));
		
		for(String item:checkboxes())
		{
			checkBoxes.get(item).paint(backBuffer.getGraphics(), new Point(0,0));
		}
		
	}
}
