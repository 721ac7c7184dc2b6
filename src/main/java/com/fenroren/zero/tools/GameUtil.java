/*
 * Runs the pre-game menu and the switch into running an emulated processor, with gameState (0
 * none, 1 pregame, 2 ingame) deciding which calls are allowed. initPregame builds the text fields
 * once, lists the .sav files and fades in renderGUI. renderGUI draws the five windows each frame
 * while in state 1 and reacts to Enter in the save-name and assembler fields. initRuntime fades
 * out, creates a save with default bios and disk copies if it is missing, loads it into gameSave
 * and starts a Processor at address 0. exitRuntime tears that down and returns to the pregame, or
 * ends the program under -ld.
 */
package com.fenroren.zero.tools;

import com.fenroren.zero.ZeroDayExploit;
import com.fenroren.zero.asm.Assembler;
import com.fenroren.zero.asm.Processor;
import com.fenroren.zero.graphics.GLComplex;
import com.fenroren.zero.graphics.GraphicsUtil;
import com.fenroren.zero.graphics.LifeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.newdawn.slick.AppGameContainer;
import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.gui.AbstractComponent;
import org.newdawn.slick.gui.TextField;

public class GameUtil 
{
	/**
	 * initPregame requires 0, exitRuntime requires 2, and renderGUI draws only in 1; any other
	 * value is reported by getState as ABNORMAL.
	 */
	private static int gameState = 0;
	
	/**
	 * Centered at two thirds of the screen width: with a width of 1200, x = 600 - 400 = 200 and
	 * width = 800, so it spans 200 to 1000.
	 */
	public static Window newsWindow = new Window((GraphicsUtil.getScreenWidth()/2) - (GraphicsUtil.getScreenWidth()/3), 0, (GraphicsUtil.getScreenWidth()/3)*2, 170, GraphicsUtil.amber, "News", true);
	public static Window saveSelect = new Window((GraphicsUtil.getScreenWidth()/2) - 320, (GraphicsUtil.getScreenHeight()/2) - 25, 640, 50, GraphicsUtil.amber, "Save Selection", true);
	public static Window saveFiles = new Window(0, 0, 200, GraphicsUtil.getScreenHeight()-1, GraphicsUtil.amber, "Save Files", true); 
	/**
	 * Static fields initialise in textual order, so newsWindow and saveSelect already exist here.
	 * The box is centered in the gap between the bottom of the news window and the top of
	 * saveSelect: with a height of 900, the gap is 425 - 170 = 255, so y = 127 + 170 - 50 = 247.
	 */
	public static Window confirmBox = new Window((GraphicsUtil.getScreenWidth()/2) - 100, ((GameUtil.saveSelect.y - (GameUtil.newsWindow.y + GameUtil.newsWindow.height))/2) + (GameUtil.newsWindow.y + GameUtil.newsWindow.height) - 50, 200, 100, GraphicsUtil.amber, "Confirm Entry", false);
	/**
	 * Placed 171 pixels above the screen bottom, so its 80-pixel height ends 91 pixels above the
	 * bottom.
	 */
	public static Window asmWindow = new Window((GraphicsUtil.getScreenWidth()/2) - (GraphicsUtil.getScreenWidth()/3), GraphicsUtil.getScreenHeight()-171, (GraphicsUtil.getScreenWidth()/3)*2, 80, GraphicsUtil.amber, "Hardware Assembler", true);
	
	/**
	 * initPregame empties this and then appends one base name per line.
	 */
	public static String fileList = "";
	
	/**
	 * Mouse.getDWheel reports the change since its last call, so renderGUI reads it once per frame
	 * and the windows take it from here.
	 */
	public static int DWheel;
	
	/**
	 * Holds "bios", a single path, and "disks", a semicolon-separated list of paths.
	 */
	public static Properties gameSave = new Properties();
	
	public static class Window
	{
		/**
		 * Opacity from 0 to 255 of the black background and the scanlines; only the debug resize
		 * clamps it.
		 */
		public int alpha = 100;
		public int x, y, width, height;
		public String title;
		public Color color;
		public boolean visible, startDrag;
		/**
		 * Components are kept in absolute screen coordinates and are moved with the window when it
		 * is dragged.
		 */
		private HashMap<String, AbstractComponent> componentMap = new HashMap<String, AbstractComponent>();
		
		public Window(int xParam, int yParam, int widthParam, int heightParam, Color colorParam, String titleParam, boolean isVisible)
		{
			this.x = xParam;
			this.y = yParam;
			this.width = widthParam;
			this.height = heightParam;
			this.color = colorParam;
			this.title = titleParam;
			this.visible = isVisible;
		}
		
		/**
		 * Runs the optional setup method on c with params, printing any reflection failure and
		 * still adding c. It then treats c's position as relative to the window: a window at (200,
		 * 425) moves a field at (10, 25) to (210, 450). Adding the same component twice would
		 * offset it twice.
		 */
		public void addComponent(String name, AbstractComponent c, Method method, Object...params)
		{
			if (method != null)
				try
				{
					method.invoke(c, params);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
				{
					e.printStackTrace();
				}
			
			c.setLocation(x + c.getX(), y + c.getY());
			componentMap.put(name, c);
		}
		
		public AbstractComponent getComponent(String name)
		{
			return componentMap.get(name);
		}
		
		public void render(Graphics g, Method...renderMethods)
		{
			if (visible)
			{	
				// Clicking the 10x10 box drawn at the top right exits the whole program. A drag of
				// any window that passes over the box does not quit.
				if (Mouse.isButtonDown(0) && MouseUtil.withinBounds(x+width-15, x+width-5, y+5, y+15) && !newsWindow.startDrag && !saveSelect.startDrag && !saveFiles.startDrag && !confirmBox.startDrag && !asmWindow.startDrag)
					System.exit(0);
				
				// A press in the 20-pixel title bar starts a drag, and startDrag keeps it going
				// even after the pointer leaves the bar. LWJGL's DY is positive upward, so it is
				// subtracted from y, which grows downward.
				if ((Mouse.isButtonDown(0) && MouseUtil.withinBounds(x, x+width, y, y+20)) || startDrag)
				{
					int DX = Mouse.getDX();
					int DY = Mouse.getDY();
					x+=DX;
					y-=DY;
					
					for (AbstractComponent comp : componentMap.values())
						comp.setLocation(comp.getX() + DX, comp.getY() - DY);
					
					startDrag = true;
				}
				
				// Releasing the button is the only thing that ends a drag.
				if (!Mouse.isButtonDown(0))
					this.startDrag = false;
				
				// In debug mode, while dragging, holding 1, 2 or 3 and scrolling resizes the
				// window or changes its opacity. A wheel delta of 120 adds 2 to width or height
				// and 1 to alpha.
				if (startDrag && ZeroDayExploit.getKey("--debug"))
				{
					int DW = GameUtil.DWheel;
					if (Keyboard.isKeyDown(Keyboard.KEY_1))
						this.width+=DW/60;
					if (Keyboard.isKeyDown(Keyboard.KEY_2))
						this.height+=DW/60;
					if (Keyboard.isKeyDown(Keyboard.KEY_3))
						this.alpha+=DW/120;
					
					alpha = alpha > 255 ? 255 : alpha;
					alpha = alpha < 0 ? 0 : alpha;
				}
				
				// Paint order matters: the background goes first, then the border and the solid
				// title bar, then the extra renderers and the components, then the black title
				// text and the close box over the bar.
				g.setColor(new Color(0, 0, 0, alpha));
				g.fillRect(x, y, width, height);	
				
				g.setColor(color);
				g.drawRect(x, y, width, height);
				g.fillRect(x, y, width, 20);
				
				// Each method is called statically with (x, y, width, height, g), so its parameter
				// list must match exactly.
				for (Method method : renderMethods)
					try
					{
						method.invoke(null, x, y, width, height, g);
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
					{
						e.printStackTrace();
					}
				
				for (AbstractComponent comp : componentMap.values())
					try
					{
						comp.render(GLComplex.gc, g);
					} catch (SlickException e)
					{
						e.printStackTrace();
					}
				
				g.setColor(Color.black);
				g.drawString(title, x, y);
				// Drawn at the same 10-by-10 spot that the close check tests.
				g.fillRect(x+width-15, y+5, 10, 10);
				
				g.setColor(new Color(0, 0, 0, alpha));
				
				// Draws a scanline effect, a one-pixel background-coloured line on every other row
				// through y + height. Holding Q in debug mode hides it.
				if (!ZeroDayExploit.getKey("--debug") || !Keyboard.isKeyDown(Keyboard.KEY_Q))	
				{
					// Lines start on an even row so they stay on the same screen rows as the
					// window moves: for y = 25, they fall on 26, 28 and so on.
					int tmpY = y % 2 == 0 ? y : y + 1;
					for (; tmpY <= height+y; tmpY+=2)
						g.fillRect(x, tmpY, width+1, 1);
				}

				g.setColor(Color.white);
				
				// The debug readout sits 20 pixels above the window and is hidden while Z is held.
				if (ZeroDayExploit.getKey("--debug") && !Keyboard.isKeyDown(Keyboard.KEY_Z))
					g.drawString("(" + x + ", " + y + ") : " + width + " X " + height + " : " + "Alpha components at " + alpha, x, y-20);
			}
		}
	}
	
	/**
	 * Valid only from state 0, and moves to state 1.
	 */
	public static void initPregame()
	{
		if (gameState == 0)
		{
			
			// Cleared because the loop below appends to it on every entry.
			fileList = "";
			
			if (ZeroDayExploit.getKey("--life"))
			{
				LifeUtil.startLife();
				System.err.println("Conway's life simulation enabled");
			}
			
			if (ZeroDayExploit.getKey("--debug"))
				System.err.println("Debug mode enabled");
		
			gameState = 1;
			
			// Fields are only created the first time, since re-adding them after a return from the
			// runtime would shift them again.
			if (saveSelect.getComponent("FILENAME") == null)
				try
				{
					saveSelect.addComponent("FILENAME", new TextField(GLComplex.gc, GLComplex.gc.getDefaultFont(), 10, 25, saveSelect.width-20, 20), TextField.class.getDeclaredMethod("setBackgroundColor", Color.class), Color.transparent);
					asmWindow.addComponent("inFile", new TextField(GLComplex.gc, GLComplex.gc.getDefaultFont(), 10, 25, asmWindow.width-20, 20), TextField.class.getDeclaredMethod("setBackgroundColor", Color.class), Color.transparent);
					asmWindow.addComponent("outFile", new TextField(GLComplex.gc, GLComplex.gc.getDefaultFont(), 10, asmWindow.height-25, asmWindow.width-20, 20), TextField.class.getDeclaredMethod("setBackgroundColor", Color.class), Color.transparent);
				} catch (NoSuchMethodException | SecurityException e)
				{
					e.printStackTrace();
				}
			
			// Saves are listed from, and new ones made in, this folder, which a first run lacks
			new File("saves").mkdir();
			for (File file : new File("saves").listFiles(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					return name.endsWith(".sav");
				}
			}))
			{
				// Only the text before the first dot is kept: "my.game.sav" is listed as "my".
				fileList+=file.getName().split("\\.")[0] + "\n";
			}
			
			try
			{
				// renderGUI is looked up by its exact (AppGameContainer, Graphics) signature.
				GraphicsUtil.fadeInMethod(GameUtil.class.getDeclaredMethod("renderGUI", AppGameContainer.class, Graphics.class), GLComplex.gc.getGraphics(), 5);
			} catch (NoSuchMethodException | SecurityException e)
			{
				e.printStackTrace();
			}
		}
		else
			ZeroDayExploit.throwFatal("Attemped to initialize the pregame from an invalid state!");
		
		// With -ld, the save named in args[1] is run directly, and the program exits when
		// initRuntime returns.
		if (ZeroDayExploit.getKey("-ld"))
		{
			initRuntime(ZeroDayExploit.args[1]);
			System.exit(0);
		}
	}
	
	/**
	 * saveFile is a name inside saves/, for example "alpha.sav".
	 */
	public static void initRuntime(String saveFile)
	{
		try
		{
			GraphicsUtil.fadeOutMethod(GameUtil.class.getDeclaredMethod("renderGUI", AppGameContainer.class, Graphics.class), GLComplex.gc.getGraphics(), 5);
		} catch (NoSuchMethodException | SecurityException e)
		{
			e.printStackTrace();
		}
		
		// The state is set to 2 before execution so that throwNonFatal, through exitRuntime, can
		// be reached while the processor runs.
		gameState = 2;
		LifeUtil.endLife();
		
		if (!new File("saves/" + saveFile).exists())
			try
			{
				gameSave.clear();
				// A new save points at alpha.bios and alpha.disk, named from the text before the
				// first dot.
				gameSave.setProperty("bios", "saves/" + saveFile.split("\\.")[0] + ".bios");
				gameSave.setProperty("disks", "saves/" + saveFile.split("\\.")[0] + ".disk");
				
				try (FileOutputStream saveOut = new FileOutputStream(new File("saves/" + saveFile)))
				{
					gameSave.store(saveOut, "");
				}
				
				InputStream is = FileUtil.getFile("res.bin/default.bios");
				FileOutputStream os = new FileOutputStream(new File("saves/" + saveFile.split("\\.")[0] + ".bios"));
				// Copies one byte at a time while available() reports more data.
				while (is.available() > 0)
					os.write(is.read());
				os.flush();
				os.close();
				is.close();
				
				is = FileUtil.getFile("res.bin/default.disk");
				os = new FileOutputStream(new File("saves/" + saveFile.split("\\.")[0] + ".disk"));
				while (is.available() > 0)
					os.write(is.read());
				os.flush();
				os.close();
				is.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		
		// The prefix is added only now, because the existence check above adds its own.
		saveFile = "saves/" + saveFile;
		
		try (InputStream saveIn = FileUtil.getFile(saveFile))
		{
			gameSave.load(saveIn);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// A missing "bios" key falls back to "bios", but "disks" has no default. The new
			// object is not kept; the code below uses Processor.instance.
			new Processor(new File(gameSave.getProperty("bios", "bios")), gameSave.getProperty("disks").split(";"));
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		System.err.println("Loaded " + saveFile + " and began execution");
		System.err.println("\tBios File: " + gameSave.getProperty("bios", "bios"));
		// "Disk" becomes plural for more than one path, and the brackets are stripped: "[a, b]"
		// prints as "a, b".
		System.err.println("\tDisk" + (gameSave.getProperty("disks").split(";").length > 1 ? "s" : "") + ": " + Arrays.toString(gameSave.getProperty("disks").split(";")).replaceAll("\\[|\\]", ""));

		Processor.instance.execute(0);
	}
	
	/**
	 * Valid only in state 2. It releases the processor and its memory, and sets state 0 before
	 * initPregame, which requires that state.
	 */
	public static void exitRuntime()
	{
		if (gameState == 2)
		{
			Processor.instance.haltProcessor();
			Processor.instance.memory = null;
			Processor.instance = null;
			System.gc();
			gameState = 0;
			
			if (!ZeroDayExploit.getKey("-ld"))
				initPregame();
			else
				System.exit(0);
		}
		else
			ZeroDayExploit.throwFatal("Attemped to exit the runtime when it was probably not initialized");
	}
	
	/**
	 * Ends the runtime on a processor error, so it is only valid while the state is 2.
	 */
	public static void throwNonFatal(String message)
	{
		System.err.println("Processor threw an error: " + message);
		exitRuntime();
	}
	
	public static String getState()
	{
		switch (gameState)
		{
		case 0:
			return "none - 0";
		case 1:
			return "pregame - 1";
		case 2:
			return "ingame - 2";
		}
		
		return "ABNORMAL - " + gameState;
	}
	
	/**
	 * Each frame, the wheel is read once before any window renders, so every window sees the same
	 * delta.
	 */
	public static void renderGUI(AppGameContainer c, Graphics g)
	{
		if (gameState == 1)
		{
			DWheel = Mouse.getDWheel();
			
			if (ZeroDayExploit.getKey("--debug"))
				c.setShowFPS(!Keyboard.isKeyDown(Keyboard.KEY_Z));	
			
			g.clear();
			
			if (ZeroDayExploit.getKey("--life"))
				LifeUtil.render(g, GraphicsUtil.amber);
			
			// Later windows draw over earlier ones, so confirmBox appears on top.
			saveSelect.render(g);
			newsWindow.render(g);
			asmWindow.render(g);
			try
			{
				saveFiles.render(g, GraphicsUtil.class.getDeclaredMethod("renderFiles", int.class, int.class, int.class, int.class, Graphics.class));
				confirmBox.render(g, GraphicsUtil.class.getDeclaredMethod("renderMessage", int.class, int.class, int.class, int.class, Graphics.class));
			} catch (NoSuchMethodException | SecurityException e)
			{
				e.printStackTrace();
			}
			
			//Listeners
			
			if (Keyboard.isKeyDown(Keyboard.KEY_RETURN) && saveSelect.getComponent("FILENAME").hasFocus() && !confirmBox.visible && !ZeroDayExploit.castTo(saveSelect.getComponent("FILENAME"), TextField.class).getText().isEmpty())
			{
				confirmBox.visible = true;
			}
			
			// Clearing both fields after assembling makes the non-empty test fail on later frames,
			// so one press of Enter assembles once.
			if (Keyboard.isKeyDown(Keyboard.KEY_RETURN) && asmWindow.getComponent("outFile").hasFocus() && (!ZeroDayExploit.castTo(asmWindow.getComponent("outFile"), TextField.class).getText().isEmpty() & !ZeroDayExploit.castTo(asmWindow.getComponent("inFile"), TextField.class).getText().isEmpty()))	
			{
				try
				{
					Assembler.assemble(new File(ZeroDayExploit.castTo(asmWindow.getComponent("inFile"), TextField.class).getText()), new File(ZeroDayExploit.castTo(asmWindow.getComponent("outFile"), TextField.class).getText()));
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				
				ZeroDayExploit.castTo(asmWindow.getComponent("outFile"), TextField.class).setText(""); //Clear
				ZeroDayExploit.castTo(asmWindow.getComponent("inFile"), TextField.class).setText(""); //Clear
			}
		}
	}
}
