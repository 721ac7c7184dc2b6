/*
 * Calls baseLua.repaintScreen endlessly, with no pause between calls.
 */
package com.fenroren.game;

public class TickThread extends Thread {
	 
	public TickThread(){
		super("Tick Thread");
	}
	
	@Override
	public void run()
	{
		while (true)
		{
			ZeroDayExploit.baseLua.repaintScreen();
		}
	}
}
