/*
 * Draws the fades, the loading splash, screenshots, the save-file list and the save confirmation
 * box, all through Slick Graphics and the LWJGL display. Each fade loop draws and shows a whole
 * frame per pass with Display.update, so it blocks its caller until alpha has run its full range,
 * and the --debug key skips it entirely. Overlay sizes come from the display mode of the default
 * screen device, not from the window. The file list and the confirmation box read shared GameUtil
 * state (fileList, the FILENAME field of saveSelect, the window drag flags), and the list keeps
 * its scroll offset in a static field between frames.
 */
package com.fenroren.zero.graphics;

import com.fenroren.zero.ZeroDayExploit;
import com.fenroren.zero.asm.Processor;
import com.fenroren.zero.tools.FileUtil;
import com.fenroren.zero.tools.GameUtil;
import com.fenroren.zero.tools.MouseUtil;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.gui.TextField;

public class GraphicsUtil
{
	public static final Color amber = new Color(255, 191, 0);
	
	/**
	 * Redraws the method's frame under a black overlay whose alpha falls by one every freq + 1
	 * frames, so with freq 5, 256 steps take 1536 frames. The method is invoked statically with
	 * (GLComplex.gc, g). Does nothing with --debug.
	 */
	public static void fadeInMethod(Method toInvoke, Graphics g, int freq)
	{
		if(!ZeroDayExploit.getKey("--debug"))
		{
			try
			{
				int alpha = 255;
				int frames = 0;
				while(alpha >= 0)
				{
					// The caller's colour is saved here and put back at the end of each pass, so
					// the overlay colour set below does not leak into the next pass or out of the
					// method.
					Color tmpColor = g.getColor();
					g.clear();
					
					// The target must be static and take (GLComplex.gc, g); otherwise the
					// exception is caught below and the fade ends after a partly drawn frame.
					toInvoke.invoke(null, GLComplex.gc, g);
					
					g.setColor(new Color(0, 0, 0, alpha));
					g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
					
					Display.update();
					
					if(frames == freq)
					{
						alpha--;
						frames = -1;
					}
					
					frames++;
					
					g.setColor(tmpColor);
				}
			}
			catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e1)
			{
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Mirror of fadeInMethod: alpha rises from 0 to 255, so the redrawn frame darkens to black,
	 * and the loop ends when alpha reaches 256.
	 */
	public static void fadeOutMethod(Method toInvoke, Graphics g, int freq)
	{
		if(!ZeroDayExploit.getKey("--debug"))
		{
			try
			{
				int alpha = 0;
				int frames = 0;
				while(alpha <= 255)
				{
					Color tmpColor = g.getColor();
					g.clear();
					
					toInvoke.invoke(null, GLComplex.gc, g);
					
					g.setColor(new Color(0, 0, 0, alpha));
					g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
					
					Display.update();
					
					// Resetting to -1 and then incrementing leaves frames at 0, so each alpha step
					// spans freq + 1 frames; with freq 0 it changes every frame.
					if(frames == freq)
					{
						alpha++;
						frames = -1;
					}
					
					frames++;
					
					g.setColor(tmpColor);
				}
			}
			catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e1)
			{
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Fades the image in from black, holds it for delay milliseconds, fades it back to black and
	 * then frees it, each fade taking 256 steps of freq + 1 frames.
	 */
	public static void displayLoadingImage(String imageFile, Graphics g, long delay, int freq)
	{
		if(!ZeroDayExploit.getKey("--debug"))
		{
			Image ldImage = null;
			try
			{
				ldImage = new Image(FileUtil.getFile(imageFile), imageFile, false);
					
				int alpha = 255;
				int frames = 0;
				while(alpha >= 0)
				{
					g.clear();
					g.setColor(new Color(0, 0, 0, alpha));
					
					ldImage.drawCentered(getScreenWidth() / 2, getScreenHeight() / 2);
					
					// The black rectangle is drawn over the image at the current alpha, so the
					// image shows through more as alpha falls.
					g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
					
					Display.update();
					
					if(frames == freq)
					{
						alpha--;
						frames = -1;
					}
					
					frames++;
				}
			}
			catch (FileNotFoundException | SlickException e1)
			{
				e1.printStackTrace();
			}
			
			// If the image failed to load, the catch above leaves it null, so the hold and the
			// fade-out are skipped.
			if(ldImage == null)
			{
				return;
			}
		
			try
			{
				g.clear();
				ldImage.drawCentered(getScreenWidth() / 2, getScreenHeight() / 2);
				Display.update();
				Thread.sleep(delay);
				Display.update();
				g.clear();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			int alpha = 0;
			int frames = 0;
			while(alpha <= 255)
			{
				g.clear();
				g.setColor(new Color(0, 0, 0, alpha));
				
				ldImage.drawCentered(getScreenWidth() / 2, getScreenHeight() / 2);
				
				g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
				
				Display.update();
				
				if(frames == freq)
				{
					alpha++;
					frames = -1;
				}
				
				frames++;
			}
			try
			{
				// The same image serves all three phases and is released only after the last fade.
				ldImage.destroy();
			}
			catch (SlickException e)
			{
				e.printStackTrace();
			}
		}
	}

	public static int getStringWidth(String text)
	{
		return GLComplex.gc.getDefaultFont().getWidth(text);
	}
	
	/**
	 * Uses the monitor's current display mode rather than the size of the LWJGL window.
	 */
	public static int getScreenWidth()
	{
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode().getWidth();
	}
	
	public static int getScreenHeight()
	{
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode().getHeight();
	}
	
	public static void takeScreenShot(int xParam, int yParam, int width, int height, String file)
	{
		// The back buffer keeps the last frame, as frames are not cleared; the front one may read back
		// as black
		GL11.glReadBuffer(GL11.GL_BACK);
		
		// Four bytes per pixel in RGBA, e.g. 800 by 600 needs 1,920,000 bytes; the read happens on
		// the calling thread, which holds the GL context, and only the conversion and the PNG
		// write move to the new thread.
		final ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * 4);
		GL11.glReadPixels(xParam, yParam, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
		
		Thread screenshot = new Thread()
		{
			public void run()
			{		
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
				
				for (int x = 0; x < width; x++)
				{
					for (int y = 0; y < height; y++)
					{
						// Pixel (x, y) starts at byte (x + width * y) * 4, e.g. width 800, x 3, y
						// 2 gives 6412; the alpha byte at i + 3 is ignored and every pixel is
						// written opaque.
						int i = (x + (width * y)) * 4;
						int r = buffer.get(i) & 0xFF;
						int g = buffer.get(i + 1) & 0xFF;
						int b = buffer.get(i + 2) & 0xFF;
						// GL rows start at the bottom, so flip vertically
						image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b);
					}
				}
				
				try
				{
					ImageIO.write(image, "PNG", new File(file));
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		};
		
		screenshot.start();
	}
	
	/**
	 * Count of list lines scrolled past, kept between frames and clamped each call to the range 0
	 * to lines - 1.
	 */
	private static int skipLines = 0;
	
	public static void renderFiles(int x, int y, int width, int height, Graphics g)
	{
		if(MouseUtil.withinBounds(x, x + width, y, y + height))
		{
			// Integer division by 60: a wheel delta of -120 scrolls forward 2 lines, and any delta
			// smaller than 60 in size is dropped.
			skipLines -= GameUtil.DWheel / 60;
		}
		skipLines = skipLines < 0 ? 0 : skipLines;
		
		int origY = y;
		x += 5;
		y += 5;
		String[] tmpLines = GameUtil.fileList.split("\n");
		// An empty list still splits into one blank entry, so the upper clamp is 0 and never
		// negative.
		skipLines = skipLines > tmpLines.length - 1 ? tmpLines.length - 1 : skipLines;
		int tmpSkip = 0;
		for(String line : tmpLines)
		{
			// The blank check comes before the skip check, so a blank entry stops the list even
			// while earlier lines are being skipped.
			if(line.trim().isEmpty())
			{
				line = "No Files Found";
				g.drawString(line.length() > 21 ? line.substring(0, 21) : line, x, y + 20);
				break;
			}
			
			if(tmpSkip++ >= skipLines)
			{
			
				// The " <-" marker is added only to the entry equal to the FILENAME text, and only
				// when that row still fits.
				if(((TextField)GameUtil.saveSelect.getComponent("FILENAME")).getText().equals(line) && y - origY + GLComplex.gc.getDefaultFont().getHeight(line) + 20 < height - 20)
				{
					line += " <-";
				}
				
				// Stops once a row would come within 20 pixels of the box bottom, e.g. height 200
				// with a 15-pixel font draws 7 rows, then "...".
				if(y - origY + GLComplex.gc.getDefaultFont().getHeight(line) + 20 >= height - 20)
				{
					g.drawString("...", x, y + 20);
					break;
				}
				else
				{
					// Names are cut to 21 characters so they fit the box width.
					String s = line.length() > 21 ? line.substring(0, 21) : line;
					y += 20;
					g.drawString(s, x, y);
				}
			}
		}
	}
	
	/**
	 * Takes focus off the FILENAME field each time it is drawn, then shows whether that name is
	 * already in the list, the name itself, and two buttons that act on a left click.
	 */
	public static void renderMessage(int x, int y, int width, int height, Graphics g)
	{
		ZeroDayExploit.castTo(GameUtil.saveSelect.getComponent("FILENAME"), TextField.class).deactivate();
		
		// The name counts as present when it is a whole line of the list.
		boolean exists = ("\n" + GameUtil.fileList).contains("\n" + ZeroDayExploit.castTo(GameUtil.saveSelect.getComponent("FILENAME"), TextField.class).getText() + "\n");
				
		String message = exists ? "Ready to resume" : "Ready to create";
		g.drawString(message.length() > 21 ? message.substring(0, 21) : message, x + width / 2 - GLComplex.gc.getDefaultFont().getWidth(message.length() > 21 ? message.substring(0, 21) : message) / 2, y + 25);
		
		message = ZeroDayExploit.castTo(GameUtil.saveSelect.getComponent("FILENAME"), TextField.class).getText();
		g.drawString(message.length() > 21 ? message.substring(0, 21) : message, x + width / 2 - GLComplex.gc.getDefaultFont().getWidth(message.length() > 21 ? message.substring(0, 21) : message) / 2, y + 40);
		
		// Two buttons of width / 2 - 10 by 30 pixels, 5 pixels in from the sides and bottom, e.g.
		// width 300 gives 140-pixel buttons at x + 5 and x + 155.
		g.fillRect(x + 5, y + height - 35, width / 2 - 10, 30);
		g.fillRect(x + width - (width / 2 - 10) - 5, y + height - 35, width / 2 - 10, 30);
		
		g.setColor(Color.black);
		message = exists ? "RESUME" : "CREATE";
		g.drawString(message.length() > 21 ? message.substring(0, 21) : message, x + 5 + (width / 2 - 10) / 2 - GLComplex.gc.getDefaultFont().getWidth(message.length() > 21 ? message.substring(0, 21) : message) / 2, y + height - 35 + 5);

		message = "CANCEL";
		g.drawString(message.length() > 21 ? message.substring(0, 21) : message, x + width - (width / 2 - 10) - 5 + (width / 2 - 10) / 2 - GLComplex.gc.getDefaultFont().getWidth(message.length() > 21 ? message.substring(0, 21) : message) / 2, y + height - 35 + 5);
		
		// Fires only while no window is being dragged; the FILENAME text plus ".sav" names the
		// file given to the runtime.
		if(MouseUtil.withinBounds(x + 5, width / 2 - 5 + x, y + height - 35, y + height - 5) && Mouse.isButtonDown(0) && !GameUtil.confirmBox.startDrag && !GameUtil.newsWindow.startDrag && !GameUtil.saveFiles.startDrag && !GameUtil.saveSelect.startDrag)
		{
			GameUtil.confirmBox.visible = false;
			
			GameUtil.initRuntime(ZeroDayExploit.castTo(GameUtil.saveSelect.getComponent("FILENAME"), TextField.class).getText() + ".sav");
			// A non-fatal processor error has already ended the runtime
			if (Processor.instance != null)
				GameUtil.exitRuntime();
		}
		// The right button only hides the box, leaving the runtime untouched.
		if(MouseUtil.withinBounds(x + width - (width / 2 - 10) - 5, x + width - (width / 2 - 10) - 5 + width / 2 - 10, y + height - 35, y + height - 5) && Mouse.isButtonDown(0) && !GameUtil.confirmBox.startDrag && !GameUtil.newsWindow.startDrag && !GameUtil.saveFiles.startDrag && !GameUtil.saveSelect.startDrag)
		{
			GameUtil.confirmBox.visible = false;
		}
	}
}
