/*
 * Opens resources either from loose files on disk or from zip archives cached by name. The cache
 * is filled with res.dat when the class loads, and other archives are added on first use. A loose
 * file takes priority over the archive entry at the same path.
 */
package com.fenroren.game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ZipHandler {
	
	private static HashMap<String,ZipFile> zipFiles;
	
	static {
		zipFiles = new HashMap<String,ZipFile>();
		try {
			zipFiles.put("res.dat", new ZipFile("res.dat"));
		} catch (IOException e) {
			ZeroDayExploit.throwFatal("An error occured loading res.dat!");
		}
	}
	
	public static InputStream getStreamForFile(String zipFile,String file) {
		InputStream toReturn = null;
		// The directory name is the archive name up to its first dot. For example, "res.dat" with
		// "img/a.png" is looked up at "res/img/a.png".
		if(!new File(zipFile.split("\\.")[0] + "/" + file).exists()) {
			if(!zipFiles.containsKey(zipFile))
				prepareZip(zipFile);

			ZipFile zipObj = zipFiles.get(zipFile);
			try {
				ZipEntry entry = zipObj.getEntry(file);
				if(entry == null)
					throw new FileNotFoundException(file + " is not in " + zipFile);
				toReturn = zipObj.getInputStream(entry);
			} catch (IOException e) {
				// On an IOException, or an entry the archive lacks, the method returns null.
				e.printStackTrace();
			}
		} else {
			try {
				System.err.println("Local version of " + file + " used");
				toReturn = new FileInputStream(new File(zipFile.split("\\.")[0] + "/" + file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return toReturn;
	}
	
	public static ImageIcon getIconForFile(String zipFile, String file) {
		// try-with-resources closes the stream once the image has been read.
		try (InputStream stream = getStreamForFile(zipFile, file)) {
			return new ImageIcon(ImageIO.read(stream));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static void prepareZip(String archive) {
		// Each archive is opened at most once. A failure to open it is reported through throwFatal
		// instead of being thrown.
		if(!zipFiles.containsKey(archive)) {
			try {
				zipFiles.put(archive, new ZipFile(archive));
			} catch (IOException e) {
				ZeroDayExploit.throwFatal("An error occured loading " + archive + "!");
			}
		}
	}
}
