package com.fenroren.lua;

import com.fenroren.game.ZipHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * Holds a Language Obj, basically it's a map of String->Strings for the language system.
 * @note Also provides a bit of a behavior modifier by giving this act like a properties map.
 *
 */
public class LangObj extends Properties {
	private static final long serialVersionUID = -7964400424135612975L;

	public LangObj(String locale) throws IOException
	{
		// Calls super.load because this class's own load overrides do nothing.
		try (InputStream in = ZipHandler.getStreamForFile("lang.dat", locale+".lang")) {
			super.load(in);
		}
	}

	
	@Override
    public void load(InputStream inStream) {
		//Dummy block
    }
	
	@Override
    public void load(Reader reader) {
		//Dummy block
    }
	
	@Override
    public String getProperty(String key) {
		return null;
		//Dummy block
    }
	
	public void store(OutputStream out) {
		//Dummy block
	}
	
	@Override
    public void store(OutputStream out, String comments) {
		//Dummy block
	}
	
	@Override
    public void store(Writer writer, String comments) {
		//Dummy block
	}
	
	@Override
    public void loadFromXML(InputStream in) {
		//Dummy block
	}
	
	@Override
    public void storeToXML(OutputStream os, String comment) {
		//Dummy block
	}
	
	@Override
    public void storeToXML(OutputStream os, String comment, String encoding){
		//Dummy block
	}
	
	@Override
    public Object setProperty(String key, String value) {
		return null;
		//Dummy block
	}
	
	@Override
    public void clear() {
		//Dummy block
	}
	
	/**
	 * The only working lookup. Returns null for a missing key.
	 */
	public String getKey(String key)
	{
		return super.getProperty(key);
	}
	

}
