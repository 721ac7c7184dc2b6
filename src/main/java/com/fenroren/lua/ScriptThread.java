/*
 * Runs a Lua script on its own thread, from a file path or from an already opened stream, and
 * hands its context on to ExecutionCore.
 */
package com.fenroren.lua;

import java.io.InputStream;

public class ScriptThread extends Thread {

	public String scriptName;
	public String context;
	public InputStream stream;
	public volatile boolean interrupt;
	
	public ScriptThread(String nameParam, String context)
	{
        super("ScriptThread: "+ nameParam);
        this.scriptName = nameParam;
        this.context = context;
	}
	
	public ScriptThread(InputStream stream, String nameParam, String context)
	{
        super("ScriptThread: "+ nameParam);
        this.scriptName = nameParam;
        this.stream = stream;
        this.context = context;
	}
	
	@Override
	public void run()
	{
		if(stream == null)
			ExecutionCore.executeScript(scriptName, context);
		else
			ExecutionCore.executeStream(stream, scriptName, context);
	}
	
	@Override
	public void interrupt()
	{
		// Only the flag is set, so a blocked Thread.sleep is not woken; scripts see the request
		// through LuaJava.isInterrupted.
		this.interrupt = true;
	}
	
	@Override
	public boolean isInterrupted()
	{
		return this.interrupt;
	}
}
