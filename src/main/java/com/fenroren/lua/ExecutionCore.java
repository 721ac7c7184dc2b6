/*
 * Runs Lua scripts with LuaJ, giving each run a fresh set of standard globals so scripts share no
 * Lua state. Scripts and single functions run either on the caller's thread or on ScriptThread and
 * FunctionThread instances, which are kept by name in two static maps where the stop methods look
 * them up. Stopping only sets the thread's flag and then waits for it to finish, so a script ends
 * early only if it checks LuaJava.isInterrupted itself.
 */
package com.fenroren.lua;

import com.fenroren.game.ZeroDayExploit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.JsePlatform;

public class ExecutionCore {
	
	private static HashMap<String,ScriptThread> threads = new HashMap<String,ScriptThread>();
	private static HashMap<String,FunctionThread> functions = new HashMap<String,FunctionThread>();
	
	public static void executeScript(String script, String context)
	{
		try (FileInputStream stream = new FileInputStream(new File(script))) {
			executeStream(stream, script, context);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the calling thread and returns once the chunk's top level has run; mode "bt" accepts
	 * both text and precompiled chunks.
	 */
	public static void executeStream(InputStream stream, String script, String context)
	{
		// The next LuaJava the script makes takes up this context
		LuaJava.nextContext = context;
		Globals _G = JsePlatform.standardGlobals();
		_G.load(stream, script, "bt", _G).call();
	}
	
	public static void executeStreamAsync(InputStream stream, String script, String name, String context)
	{
		ScriptThread thread = new ScriptThread(stream, script, context);
		threads.put(name, thread);
		thread.start();
	}
	
	public static void executeScriptAsync(String script, String name, String context)
	{
		ScriptThread thread = new ScriptThread(script, context);
		threads.put(name, thread);
		thread.start();
	}
	
	public static void executeFunctionAsync(String script, String function)
	{
		FunctionThread thread = new FunctionThread(script, function);
		thread.start();
		// Keyed by function name, so a second async run of the same function replaces the first in
		// the map, and only the newer one can then be stopped.
		functions.put(function, thread);
	}

	public static void stopAsyncScript(String script)
	{
		ScriptThread thread = threads.get(script);
		// This is the overridden interrupt that only sets the thread's flag; join then waits for
		// the script to return.
		thread.interrupt();
		try {
			// A script that stops itself goes on to its end
			if (thread != Thread.currentThread())
				thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		threads.remove(script);
	}
	
	public static void stopAsyncFunction(String function)
	{
		FunctionThread thread = functions.get(function);
		thread.interrupt();
		try {
			// A script that stops itself goes on to its end
			if (thread != Thread.currentThread())
				thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		functions.remove(function);
	}
	

	public static void stopAllScripts()
	{
		for(String script : new ArrayList<String>(threads.keySet()))
		{
			// A script registered as "Music" is left running here, and so it keeps running across
			// a reboot.
			if(!script.equals("Music"))
			{
				stopAsyncScript(script);
			}
		}
		for(String script : new ArrayList<String>(functions.keySet()))
		{
			stopAsyncFunction(script);
		}
		System.gc();
	}
	
	public static void executeFunction(String script, String function)
	{
		LuaValue _G = JsePlatform.standardGlobals();
        _G.get("dofile").call(LuaValue.valueOf(ZeroDayExploit.filterPath("disk", script, "lua")));
        LuaValue func = _G.get(function);
        func.call();
	}
	
	public static void executeFunctionNoFilter(String script, String function) //Load dynamic lua
	{
		LuaValue _G = JsePlatform.standardGlobals();
        _G.get("dofile").call(LuaValue.valueOf(script));
        LuaValue func = _G.get(function);
        func.call();
	}
	
	public static void executePostrender(String window)
	{
		LuaValue G = JsePlatform.standardGlobals();
		G.get("dofile").call(LuaValue.valueOf(ZeroDayExploit.lwjglCore.rootWindow.baseLua.filterPath("disk", "boot", "lua")));
        G.get("postRender").call(LuaValue.valueOf(window));
	}
}
