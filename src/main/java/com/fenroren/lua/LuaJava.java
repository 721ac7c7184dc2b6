/*
 * Exposes engine services to Lua scripts: sounds, random IDs, XOR encoding, images, colours,
 * gradients and borders, files under a script's folder, launching other scripts, mail,
 * notifications and a full reboot. Many methods branch on the "legacyDisplay" key, serving AWT
 * Graphics2D and BufferedImage in legacy mode and Slick Graphics and Image otherwise; the
 * Legacy-suffixed methods belong to the AWT path. Loaded images go into two static caches shared
 * by all instances, and each instance resolves file paths against the context captured when it was
 * built.
 */
package com.fenroren.lua;

import com.fenroren.game.GameWindow;
import com.fenroren.game.MailSystem;
import com.fenroren.game.Sound;
import com.fenroren.game.WindowManager;
import com.fenroren.game.ZeroDayExploit;
import com.fenroren.game.ZipHandler;
import com.fenroren.growl.Notifier;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.util.BufferedImageUtil;

public class LuaJava implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * AWT images by name, filled by the Legacy allocate methods; a later allocation under the same
	 * name replaces the earlier one.
	 */
	private static HashMap<String,BufferedImage> res = new HashMap<String,BufferedImage>();
	/**
	 * Slick images by name, filled by allocateResource and allocateResourceFromDisk.
	 */
	private static HashMap<String,Image> lwjglRes = new HashMap<String,Image>();
	
	/**
	 * Folder prefix for this instance's file paths, joined to the folder name with no separator;
	 * empty means the working folder.
	 */
	public String context = "";
	/**
	 * Set by ExecutionCore just before a script loads, then consumed by the next constructor call.
	 */
	public static String nextContext = "";
	
	public LuaJava() //Capture the context when we invoke this
	{ //Force a context population
		context = nextContext;
		// Reset so that only the first LuaJava after a script starts gets its context; any later
		// one falls back to the working folder.
		nextContext = "";
	}
	
	public void playSound(String name, String dir)
	{
		Sound sound = null;
		// Any folder other than "res" is a path on disk; "res" reads the sound from the res.dat
		// archive.
		if(!dir.equals("res"))
		{
			sound = new Sound(filterPath(dir,name,"wav"));
		}
		else
		{
			sound = new Sound(ZipHandler.getStreamForFile("res.dat", name+".wav"));
		}
		sound.play();
	}
	
	public String getUID()
	{
		String toReturn = "UID:";
		String chars = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";
		Random rng = new Random();
		// Ten letters are picked from the 52 upper and lower case ones, so the result is always 14
		// characters long, counting the UID: prefix.
		for(int loop = 0;loop<10;loop++)
		{
			toReturn += chars.toCharArray()[rng.nextInt(chars.toCharArray().length)];
		}
		return toReturn;
	}
	

	/**
	 * XOR is its own inverse, so the same call both encodes and decodes with the same key. It works
	 * on UTF-16 characters: each result is a character again, where UTF-8 bytes could be left
	 * malformed and replaced.
	 */
	public String dencryptString(String string, String key)
	{
		String toReturn = "";
		try 
		{
			// UTF-16BE gives two bytes per character, so dencryptString("h", "k") XORs 00 68 with
			// 00 6B into 00 03, the character U+0003; calling it again with "k" gives "h" back. An
			// empty key fails in encryptBytes with an IllegalArgumentException, which this catch
			// does not take.
			toReturn = new String(encryptBytes(string.getBytes("UTF-16BE"), key.getBytes("UTF-16BE")),"UTF-16BE");
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return toReturn;
	}
	
	public byte[] encryptBytes(byte[] input, byte[] secret) {
		byte[] output = new byte[input.length];

		if (secret.length == 0)
			throw new IllegalArgumentException("empty security key");

		// spos walks the key and wraps to 0, so a 5-byte input with a 2-byte key uses key bytes 0,
		// 1, 0, 1, 0.
		int spos = 0;
		for (int pos = 0; pos < input.length; ++pos) {
			output[pos] = (byte) (input[pos] ^ secret[spos]);
			spos += 1;
			if (spos >= secret.length) {
				spos = 0;
			}
		}
		return output;
	}
	
	public Graphics2D getScreenLegacy(int id)
	{
		return ZeroDayExploit.getScreen(id);
	}
	
	public Graphics getScreen()
	{
		return ZeroDayExploit.lwjglCore.getScreen();
	}
	
	public long getFPS()
	{
		if(ZeroDayExploit.getInstance().getKey("legacyDisplay"))
		{
			return ZeroDayExploit.getInstance().rootWindow.lastFPS;
		}
		return ZeroDayExploit.lwjglCore.rootContainer.getFPS();
	}
	
	public Graphics2D getRoot()
	{
		return ZeroDayExploit.getInstance().rootWindow.bufferGraphics;
	}
	
	public Color createColorLegacy(int r, int g, int b, int a)
	{
		return new Color(r,g,b,a);
	}
	
	public Color createColorLegacy(int r, int g, int b)
	{
		return createColorLegacy(r,g,b,255);
	}
	
	public org.newdawn.slick.Color createColor(int r, int g, int b, int a)
	{
		return new org.newdawn.slick.Color(r,g,b,a);
	}
	
	public org.newdawn.slick.Color createColor(int r, int g, int b)
	{
		return createColor(r,g,b,255);
	}
	
	public void allocateResource(String name)
	{
		try {
			// loadFromRes gets the name plus .png. On failure the error is printed and the cache
			// gets no entry for that name, so getResource returns null for it.
			lwjglRes.put(name, ZeroDayExploit.lwjglCore.rootWindow.loadFromRes(name+".png"));
		} catch (IOException | SlickException e) {
			e.printStackTrace();
		}
	}
	
	public void allocateResourceLegacy(String name)
	{
		try {
			res.put(name, ImageIO.read(ZipHandler.getStreamForFile("res.dat", name+".png")));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void allocateResourceFromDisk(String name)
	{
		try {
			lwjglRes.put(name, new Image(filterPath("disk",name,"png")));
		} catch (SlickException e) {
			e.printStackTrace();
		}
	}
	
	public void allocateResourceFromDiskLegacy(String name)
	{
		try {
			res.put(name, ImageIO.read(new File(filterPath("disk",name,"png"))));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public BufferedImage getResourceLegacy(String name)
	{
		return res.get(name);
	}
	
	public Image getResource(String name)
	{
		return lwjglRes.get(name);
	}
	
	public void repaintScreen()
	{
		// Repainting is only needed for the AWT window; in Slick mode this does nothing.
		if(ZeroDayExploit.getInstance().getKey("legacyDisplay"))
		{
			ZeroDayExploit.getInstance().rootWindow.repaint();
		}
	}
	
	public void repaintScreen(int id)
	{
		if(ZeroDayExploit.getInstance().getKey("legacyDisplay"))
		{
			getManager(id).repaint();
		}
	}
	
	public int rootWidth()
	{
		if(ZeroDayExploit.getInstance().getKey("legacyDisplay"))
		{
			return ZeroDayExploit.getInstance().rootWindow.getWidth();
		}
		else
		{
			return ZeroDayExploit.lwjglCore.rootContainer.getWidth();
		}
	}
	
	public int rootHeight()
	{
		if(ZeroDayExploit.getInstance().getKey("legacyDisplay"))
		{
			return ZeroDayExploit.getInstance().rootWindow.getHeight();
		}
		else
		{
			return ZeroDayExploit.lwjglCore.rootContainer.getHeight();
		}
	}
	
	public int screenWidth(int id)
	{
		if(ZeroDayExploit.getInstance().getKey("legacyDisplay"))
		{
			return ZeroDayExploit.getInstance().auxWindows.get(id).getWidth();
		}
		else
		{
			// Only in Slick mode is the root ID answered by the Slick container; every other ID,
			// and every ID in legacy mode, is looked up in auxWindows.
			if(id == ZeroDayExploit.rootID)
			{
				return ZeroDayExploit.lwjglCore.rootContainer.getWidth();
			}
			else
			{
				return ZeroDayExploit.getInstance().auxWindows.get(id).getWidth();
			}
		}
	}
	
	public int screenHeight(int id)
	{
		if(ZeroDayExploit.getInstance().getKey("legacyDisplay"))
		{
			return ZeroDayExploit.getInstance().auxWindows.get(id).getHeight();
		}
		else
		{
			if(id == ZeroDayExploit.rootID)
			{
				return ZeroDayExploit.lwjglCore.rootContainer.getHeight();
			}
			else
			{
				return ZeroDayExploit.getInstance().auxWindows.get(id).getHeight();
			}
		}
	}
	
	public void execute(String name)
	{
		// Passing this instance's context on means the launched script's first LuaJava resolves
		// paths in the same folder.
		ExecutionCore.executeScript(filterPath("disk", name, "lua"), context);
	}
	
	public void executeAsync(String name)
	{
		// The script name is also the thread key, so stopAsyncScript takes the same name to stop
		// it.
		ExecutionCore.executeScriptAsync(filterPath("disk", name, "lua"), name, context);
	}
	
	public void function(String name, String func)
	{
		// No context is passed here; the path is filtered by ZeroDayExploit.filterPath inside
		// executeFunction, not by this instance's filterPath.
		ExecutionCore.executeFunction(name, func);
	}
	
	public void functionAsync(String terminal, String name, String func)
	{
		ExecutionCore.executeFunctionAsync(name, func);
	}
	
	public void sleep(long time) throws InterruptedException
	{
		// A stop request from ExecutionCore only sets a flag, so a sleeping script sleeps out its
		// full time before it can see the request.
		Thread.sleep(time);
	}
	
	//Legacy mode crap
	public void prepareAlpha(Graphics2D screen, float alpha)
	{
		// Alpha comes in on a 0 to 255 scale and is mapped to the 0 to 1 range that AlphaComposite
		// takes, so 128 gives about 0.5.
		screen.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255f));
	}
	
	public void resetAlpha(Graphics2D screen)
	{
		screen.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
	}
	
	public WindowManager getRootManager()
	{
		return ZeroDayExploit.lwjglCore.rootWindow.windowMan;
	}
	
	public WindowManager getManager(int id) // legacy mode
	{
		return ZeroDayExploit.getInstance().auxWindows.get(id).windowManager;
	}
	
	public String filterPath(String dir, String name, String extension)
	{
		// Each ".." becomes ".", so "a..b" gives "a.b"; the folder checks below do the confining.
		String fileName = name.replace("..", ".")+"."+extension;
		// The folder must stay inside the working folder, or the context's folder, too
		requireInside(context.isEmpty() ? new File("").getAbsolutePath() : context, dir);
		// With an empty context, dir "disk", name "notes" and extension "txt", the result is the
		// absolute path of disk/notes.txt under the working folder; with context "/home/u/" it is
		// "/home/u/disk/notes.txt".
		if(context.isEmpty())
		{
			String base = new File("").getAbsolutePath()+"/"+context+dir;
			requireInside(base, fileName);
			return new File(base+"/"+fileName).getAbsolutePath();
		}
		requireInside(context+dir, fileName);
		return context+dir+"/"+fileName;
	}
	
	private static void requireInside(String base, String fileName)
	{
		try {
			// Canonical files resolve ".." and links before the compare, and Path.startsWith
			// matches whole name elements, so "/a/disk2" does not count as inside "/a/disk".
			File baseDir = new File(base).getCanonicalFile();
			File target = new File(baseDir, fileName).getCanonicalFile();
			if(!target.toPath().startsWith(baseDir.toPath()))
				throw new IllegalArgumentException("Path outside of " + base + ": " + fileName);
		} catch (IOException e) {
			// A path that cannot be made canonical is reported with the same exception type as a
			// path outside the folder.
			throw new IllegalArgumentException("Invalid path: " + fileName, e);
		}
	}
	
	public Image vertGradient(Color color1, Color color2, int width, int height)
	{
        // Create the image and prepare it for drawing onto
        BufferedImage toReturn = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = toReturn.createGraphics();
		// Create the first gradient paint
        GradientPaint gp1 = new GradientPaint(0, 0, color1,
                0, height, color2);
        // Apply the first gradient
        g2d.setPaint(gp1);
        // The paint runs from color1 at the top edge to color2 at the bottom, so every row is one
        // colour.
        g2d.fillRect(0, 0, width, height);
        try {
			// Besides being returned, the image is written to the working folder as a PNG named
			// from its size, 200 by 50 giving 200.50.png; a failed write is printed and the image
			// is still returned.
			ImageIO.write(toReturn, "PNG", new File(width+"."+height+".png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
        return convertImage(toReturn);
	}
	
	public Image horizGradient(Color color1, Color color2, int width, int height)
	{
        // Create the image and prepare it for drawing onto
        BufferedImage toReturn = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = toReturn.createGraphics();
		// Create the first gradient paint
        GradientPaint gp1 = new GradientPaint(0, 0, color1,
                width, 0, color2);
        // Apply the first gradient
        g2d.setPaint(gp1);
        g2d.fillRect(0, 0, width, height);

        return convertImage(toReturn);
	}
	
	public BufferedImage vertGradientLegacy(Color color1, Color color2, int width, int height)
	{
        // Create the image and prepare it for drawing onto
        BufferedImage toReturn = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = toReturn.createGraphics();
		// Create the first gradient paint
        GradientPaint gp1 = new GradientPaint(0, 0, color1,
                0, height, color2);
        // Apply the first gradient
        g2d.setPaint(gp1);
        g2d.fillRect(0, 0, width, height);

        return toReturn;
	}
	
	public BufferedImage horizGradientLegacy(Color color1, Color color2, int width, int height)
	{
        // Create the image and prepare it for drawing onto
        BufferedImage toReturn = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = toReturn.createGraphics();
		// Create the first gradient paint
        GradientPaint gp1 = new GradientPaint(0, 0, color1,
                width, 0, color2);
        // Apply the first gradient
        g2d.setPaint(gp1);
        g2d.fillRect(0, 0, width, height);

        return toReturn;
	}
	
	/**
	 * Each edge gets a strip size pixels thick that fades from realColor at the edge to
	 * transparent inward. With width 100, height 60 and size 8, the strips cover rows 0 to 7 and
	 * 52 to 59 and columns 0 to 7 and 92 to 99; each corner gets two strips drawn over each other.
	 */
	public Image generateBorder(Color realColor, int width, int height, int size) //Generate an inner border
	{
		BufferedImage toReturn = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = toReturn.createGraphics();
		Color transparent = new Color(0,0,0,0);
		g.setBackground(transparent);
		g.drawImage(this.vertGradientLegacy(realColor, transparent, width, size), 0, 0, width, size, null);
		g.drawImage(this.vertGradientLegacy(transparent, realColor, width, size), 0, height - size, width, size, null);
		g.drawImage(this.horizGradientLegacy(realColor, transparent, size, height), 0, 0, size, height, null);
		g.drawImage(this.horizGradientLegacy(transparent, realColor, size, height), width - size, 0, size, height, null);
		return convertImage(toReturn);
	}
	
	public Image generatePattern(BufferedImage pattern, int width, int height)
	{
        BufferedImage toReturn = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = toReturn.createGraphics();
        // The tile is anchored at the top left at the pattern's own size, so it repeats every
        // pattern width and height without scaling.
        TexturePaint gp1 = new TexturePaint(pattern, new Rectangle(0,0,pattern.getWidth(),pattern.getHeight()));
        g2d.setPaint(gp1);
        g2d.fillRect(0, 0, width, height);
        return convertImage(toReturn);
	}
	
	public BufferedImage generateBorderLegacy(Color realColor, int width, int height, int size) //Generate an inner border
	{
		BufferedImage toReturn = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = toReturn.createGraphics();
		Color transparent = new Color(0,0,0,0);
		g.setBackground(transparent);
		g.drawImage(this.vertGradientLegacy(realColor, transparent, width, size), 0, 0, width, size, null);
		g.drawImage(this.vertGradientLegacy(transparent, realColor, width, size), 0, height - size, width, size, null);
		g.drawImage(this.horizGradientLegacy(realColor, transparent, size, height), 0, 0, size, height, null);
		g.drawImage(this.horizGradientLegacy(transparent, realColor, size, height), width - size, 0, size, height, null);
		return toReturn;
	}
	
	public BufferedImage generatePatternLegacy(BufferedImage pattern, int width, int height)
	{
        BufferedImage toReturn = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = toReturn.createGraphics();
        TexturePaint gp1 = new TexturePaint(pattern, new Rectangle(0,0,pattern.getWidth(),pattern.getHeight()));
        g2d.setPaint(gp1);
        g2d.fillRect(0, 0, width, height);
        return toReturn;
	}
	
	public Font createFont(String name, int size)
	{
		return new Font(name,Font.PLAIN,size);
	}
	
	public int randInt(int max)
	{
		// The result runs from 0 up to max minus 1; max must be positive, or Random throws
		// IllegalArgumentException.
		return new Random().nextInt(max);
	}
	
	public void displaySystemPane(String name)
	{
	}
	
	public Scanner openScanner(String file) throws FileNotFoundException
	{
		// The file name is split at dots into name and extension, so "notes.txt" gives "notes" and
		// "txt". Any parts after a second dot are dropped, and a name with no dot throws
		// ArrayIndexOutOfBoundsException.
		return new Scanner(new FileInputStream(filterPath("disk", file.split("\\.")[0], file.split("\\.")[1])));
	}
	
	public PrintStream openPrintStream(String file, boolean append) throws FileNotFoundException
	{
		return new PrintStream(new FileOutputStream(filterPath("disk", file.split("\\.")[0], file.split("\\.")[1]),append));
	}
	
	public Properties openProperties(String file) throws FileNotFoundException, IOException
	{
		Properties tmpProp = new Properties();
		try (FileInputStream in = new FileInputStream(filterPath("disk", file.split("\\.")[0], file.split("\\.")[1]))) {
			tmpProp.load(in);
		}
		return tmpProp;
	}
	
	public LangObj openLang(String lang) throws IOException
	{
		// Values are read with getKey, because the returned object's getProperty always gives null
		// and its load and store methods do nothing.
		return new LangObj(lang);
	}
	
	public MailSystem getMailSystem()
	{
		return ZeroDayExploit.globalMail;
	}
	
	public Notifier getNotifier()
	{
		return ZeroDayExploit.globalNotifier;
	}
	
	//forcibly reboot the system
	public void rebootSystem()
	{
		// A script named "Music" keeps playing through the reboot, while every other async script
		// and function is stopped first.
		ExecutionCore.stopAllScripts();
		// Windows are made and drawn on the Slick thread alone, so the rest of the reboot runs there
		// at its next update, whichever thread calls this.
		ZeroDayExploit.lwjglCore.rootWindow.rebootPending = true;
	}
	
	/**
	 * The rest of rebootSystem, on the Slick thread: removes the windows and runs boot again.
	 */
	public void finishReboot()
	{
		// Window updates are off during teardown and restored to their earlier value once boot has
		// run again.
		boolean oldState = ZeroDayExploit.getInstance().getKey("windowUpdate");
		ZeroDayExploit.getInstance().internalKeys.put("windowUpdate", false);
		for(String window : getRootManager().windows())
		{
			getRootManager().removeWindow(window);
		}
		getRootManager().windows.clear();
		for(GameWindow item : ZeroDayExploit.getInstance().auxWindows.values())
		{
			for(String window : item.windowManager.windows())
			{
				item.windowManager.removeWindow(window);
			}
			item.windowManager.windows.clear();
		}
		// Boot runs on this thread and must return before the old window update setting is put
		// back.
		ExecutionCore.executeFunction("boot", "boot");
		ZeroDayExploit.getInstance().internalKeys.put("windowUpdate", oldState);
	}
	
	public boolean isInterrupted() //internal
	{
		// On a ScriptThread or FunctionThread this reaches their overridden isInterrupted, so it
		// reports the flag ExecutionCore sets when asked to stop; scripts poll it to end early.
		return Thread.currentThread().isInterrupted();
	}

	public Image convertImage(BufferedImage image)
	{
		try {
			// On failure the error is printed and null is returned, so every Slick image built
			// through this method can be null.
			return new Image(BufferedImageUtil.getTexture("IMAGE", image));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
