package com.fenroren.zero.tools;

import com.fenroren.zero.graphics.GraphicsUtil;

import org.lwjgl.input.Mouse;

public class MouseUtil 
{
	/**
	 * Both bounds are inclusive, in top-left-origin screen coordinates.
	 */
	public static boolean withinBounds(int xMin, int xMax, int yMin, int yMax)
	{
		if (Mouse.getX() >= xMin && Mouse.getX() <= xMax)
			if (getY() >= yMin && getY() <= yMax)
				return true;
		
		return false;
	}
	
	public static int getY()
	{
		// LWJGL measures mouse y from the bottom row, 0, to the top, height - 1; this flips it to
		// match drawing coordinates.
		return GraphicsUtil.getScreenHeight() - 1 - Mouse.getY();
	}
}
