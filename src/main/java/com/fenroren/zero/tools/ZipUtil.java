/*
 * Opens resource paths such as "res.bin/default.bios", where the first segment names a zip archive
 * and the rest names an entry. A loose file in a folder named after the archive's base name takes
 * precedence and is recorded in alternateFiles. Opened archives are cached in zipFiles; res.bin is
 * opened when the class loads, and failing to open any archive ends the program with status 1.
 */
package com.fenroren.zero.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class ZipUtil 
{
	private static HashMap<String, ZipFile> zipFiles = new HashMap<String, ZipFile>();
	public static LinkedList<String> alternateFiles = new LinkedList<String>();
	
	static
	{
		prepareZip("res.bin");
	}
	
	private static InputStream getStreamForFile(String zipFile, String file)
	{
		InputStream toReturn = null;
		
		// The override folder for "res.bin" is "res", so "default.bios" is looked for first at
		// "res/default.bios".
		if (!new File((zipFile.split("\\.")[0]) + "/" + file).exists())
		{	
			if (!zipFiles.containsKey(zipFile))
				prepareZip(zipFile);
		
			ZipFile zipObj = zipFiles.get(zipFile);
			
			try
			{
				// An entry the archive lacks gives null, as an IOException does
				ZipEntry entry = zipObj.getEntry(file);
				if (entry == null)
					throw new FileNotFoundException(file + " is not in " + zipFile);
				toReturn = zipObj.getInputStream(entry);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
		}
		else
		{
			try
			{
				System.err.println("Local version of " + file + " used");
				toReturn = new FileInputStream(new File((zipFile.split("\\.")[0]) + "/" + file));
				
				if (!alternateFiles.contains(file))
					alternateFiles.add(file);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		
		
		return toReturn;
	}
	
	public static InputStream getStreamForFile(String path)
	{
		// "res.bin\default.bios" becomes "res.bin/default.bios", which gives the archive "res.bin"
		// and the entry "default.bios". A path with no slash makes the substring call throw.
		path = path.replace("\\", "/");
		String zipFile = path.split("/")[0];
		String file = path.substring(zipFile.length() + 1);
		
		return getStreamForFile(zipFile, file);
	}
	
	private static void prepareZip(String archive)
	{
		if (!zipFiles.containsKey(archive))
			try
			{
				zipFiles.put(archive, new ZipFile(archive));
			} catch (IOException e)
			{
				System.err.println("An error occured loading " + archive + "!");
				e.printStackTrace();
				System.exit(1);
			}
	}
	
	public static String[] getFiles()
	{
		// Returns the names of the archives opened so far.
		return zipFiles.keySet().toArray(new String[0]);
	}
}
