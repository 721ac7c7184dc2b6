/*
 * An editable single-line text box drawn through AWT in paintLegacy or Slick in paint, each with
 * its own background, border and text colors. GameWindow forwards typed characters to write and
 * Backspace to backspace, and it uses width to stop text that would not fit. A Return typed into a
 * box with a function set runs that function instead of adding the character. While isActive is
 * set, an underscore after the text serves as the cursor.
 */
package com.fenroren.game;

import com.fenroren.lua.ExecutionCore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

import org.newdawn.slick.Graphics;

public class TextField {

	private Color primaryColorLegacy = Color.white;
	private Color borderColorLegacy = Color.black;
	private Color textColorLegacy = Color.black;
	private org.newdawn.slick.Color primaryColor = org.newdawn.slick.Color.white;
	private org.newdawn.slick.Color borderColor = org.newdawn.slick.Color.black;
	private org.newdawn.slick.Color textColor = org.newdawn.slick.Color.black;
	/**
	 * Pixel position and size; paint offsets the position by its modPoint argument.
	 */
	public int x, y, width, height;
	String text = "";
	String func = "";
	/**
	 * The constructor, the only one, always replaces this default.
	 */
	String script = "boot";
	public boolean isActive = false;

	public TextField(int x, int y, int width, int height, String func,
			String script) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.func = func;
		this.script = script;
	}

	public void paintLegacy(Graphics2D g) {
		final Color tmpColor = g.getColor();
		g.setColor(this.primaryColorLegacy);
		g.fillRect(this.x, this.y, this.width, this.height);
		g.setColor(this.borderColorLegacy);
		g.drawRect(this.x, this.y, this.width, this.height);
		g.setColor(this.textColorLegacy);
		if (isActive) {
			// The text is inset 10 pixels, with its baseline 11 pixels below the top; an active
			// box appends "_" as its cursor.
			g.drawString(this.text + "_", this.x + 10, this.y + 11);
		} else
			g.drawString(this.text, this.x + 10, this.y + 11);
		// Restoring the color keeps later drawing by the caller unaffected.
		g.setColor(tmpColor);
	}

	public String getText() {
		return text;
	}

	/**
	 * Sets the colours of the legacy awt rendering mode
	 * 
	 * @param background
	 * @param border
	 * @param text
	 */
	public void setColorsLegacy(Color background, Color border, Color text) {
		this.primaryColorLegacy = background;
		this.borderColorLegacy = border;
		this.textColorLegacy = text;
	}

	/**
	 * Sets the colours of the slick rendering mode
	 */
	public void setColors(org.newdawn.slick.Color background,
			org.newdawn.slick.Color border, org.newdawn.slick.Color text) {
		this.primaryColor = background;
		this.borderColor = border;
		this.textColor = text;
	}

	public void write(char charAt) {
		// The char becomes a one-character string, so both overloads share the Return handling.
		write("" + charAt);
	}

	/**
	 * A newline or carriage return (LWJGL's Return) with a function set runs that function and is
	 * not added to the text. With an empty func it is appended.
	 */
	public void write(String character) {
		// Check for return typed
		if ((character.equals("\n") || character.equals("\r")) && !func.isEmpty()) {
			// The text is left unchanged, because nothing is appended on this branch.
			ExecutionCore.executeFunction(script, func);
		} else {
			text += character;
		}
	}

	public void backspace() {
		if (!text.isEmpty()) {
			// Drops the last character: "abc" becomes "ab".
			text = text.substring(0, text.length() - 1);
		} else {
			// An empty text stays empty, which avoids calling substring(0, -1).
			text = "";
		}
	}

	public void paint(Graphics g, Point modPoint) {
		final org.newdawn.slick.Color tmpColor = g.getColor();
		g.setColor(this.primaryColor);
		// Every coordinate is shifted by modPoint, so x and y are relative to it.
		g.fillRect(modPoint.x + this.x, modPoint.y + this.y, this.width,
				this.height);
		g.setColor(this.borderColor);
		g.drawRect(modPoint.x + this.x, modPoint.y + this.y, this.width,
				this.height);
		g.setColor(this.textColor);
		if (isActive) {
			g.drawString(this.text + "_", modPoint.x + this.x + 10, modPoint.y + this.y + 11);
		} else
			g.drawString(this.text, modPoint.x + this.x + 10, modPoint.y + this.y + 11);
		g.setColor(tmpColor);
	}
}
