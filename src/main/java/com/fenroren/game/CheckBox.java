/*
 * Holds an on/off state and draws it as a 16-pixel square with a text label, through AWT in
 * paintLegacy or Slick in paint, each with its own set of three colors. paint adds a container
 * offset to its coordinates, while paintLegacy draws at x and y as given. Both draw the box, its
 * border, a filled inner square only when checked, then the label, and put the caller's color back
 * at the end.
 */
package com.fenroren.game;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

import org.newdawn.slick.Graphics;

public class CheckBox {
 
	public boolean state = false;
	public boolean showLabel = true;
	public Color backColorLegacy = Color.white;
	public Color borderColorLegacy = Color.black;
	public Color boxColorLegacy = Color.black;
	public org.newdawn.slick.Color backColor = org.newdawn.slick.Color.white;
	public org.newdawn.slick.Color borderColor = org.newdawn.slick.Color.black;
	public org.newdawn.slick.Color boxColor = org.newdawn.slick.Color.black;
	int x, y;
	String text = "";
 
	public boolean getState(){
	  return state;
	}
	
	public void setState(boolean newState)
	{
		this.state = newState;
	}
	
	public void toggle()
	{
		this.state = !this.state;
	}
	
 
	/**
	 * Sets the legacy (AWT) colors for this checkbox.
	 * @param back
	 * @param border
	 * @param box
	 */
	public void setColorsLegacy(Color back, Color border, Color box)
	{
		this.backColorLegacy = back;
		this.borderColorLegacy = border;
		this.boxColorLegacy = box;
	}
	
	public void setColors(org.newdawn.slick.Color back, org.newdawn.slick.Color border, org.newdawn.slick.Color box)
	{
		this.backColor = back;
		this.borderColor = border;
		this.boxColor = box;
	}
	
	public CheckBox(int x, int y, String label, boolean showLabel){
 
	  this.x = x;
	  this.y = y;
	  this.text = label;
	  this.showLabel = showLabel;
	}
	
	public void paintLegacy(final Graphics2D g)
	{
		final Color tmpColor = g.getColor();
		g.setColor(backColorLegacy);
		// The background is filled first and the border drawn over it, so the outline stays
		// visible on top of the fill.
		g.fillRect(this.x, this.y, 16, 16);
		g.setColor(borderColorLegacy);
		g.drawRect(this.x, this.y, 16, 16);
		g.setColor(boxColorLegacy);
		
		if (this.state)
		{
			// The inner square is inset 2 pixels and is 13 wide, so it sits inside the border:
			// with x = 10 it covers 12 to 24 and the border lies at 10 and 26.
			g.fillRect(this.x + 2, this.y + 2, 13, 13);
		}
		
		g.setColor(backColorLegacy);
		// The label starts 2 pixels right of the 16-pixel box, and y + 14 puts its baseline near
		// the box's bottom edge.
		g.drawString(text, this.x + 18, this.y + 14);
		// Restoring the color keeps later drawing by the caller unaffected.
		g.setColor(tmpColor);
	}

	public void paint(Graphics g, Point modPoint) {
		final org.newdawn.slick.Color tmpColor = g.getColor();
		g.setColor(backColor);
		// modPoint is added to every coordinate, so x and y are relative to it: modPoint (100, 50)
		// with x = 10, y = 10 draws the box at (110, 60).
		g.fillRect(modPoint.x + this.x, modPoint.y +this.y, 16, 16);
		g.setColor(borderColor);
		g.drawRect(modPoint.x + this.x, modPoint.y +this.y, 16, 16);
		g.setColor(boxColor);
		
		if (this.state)
		{
			g.fillRect(modPoint.x +this.x + 2, modPoint.y +this.y + 2, 13, 13);
		}
		
		g.setColor(backColor);
		g.drawString(text, modPoint.x + this.x + 18, modPoint.y +this.y + 14);
		g.setColor(tmpColor);		
	}
}
