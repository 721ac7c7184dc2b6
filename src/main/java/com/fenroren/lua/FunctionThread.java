/*
 * Runs one named Lua function on its own thread via ExecutionCore.executeFunction; interrupt only
 * sets a volatile flag that isInterrupted reads back, leaving the thread's real interrupt status
 * untouched.
 */
package com.fenroren.lua;

public class FunctionThread extends Thread {

	public String scriptName;
	public String function;
	public volatile boolean interrupt;
	
	public FunctionThread(String nameParam, String function)
	{
        super("FunctionThread: "+ nameParam + " : " + function);
        this.scriptName = nameParam;
        this.function = function;
	}
	
	@Override
	public void run()
	{
		ExecutionCore.executeFunction(scriptName, function);
	}
	
	@Override
	public void interrupt()
	{
		this.interrupt = true;
	}
	
	@Override
	public boolean isInterrupted()
	{
		return this.interrupt;
	}
}
