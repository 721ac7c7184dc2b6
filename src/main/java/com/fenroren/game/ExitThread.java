/*
 * Thread body that saves the global mail to mail.bin in the temp directory.
 */
package com.fenroren.game;

import java.io.File;

public class ExitThread extends Thread {

	@Override
	public void run() {
		ZeroDayExploit.globalMail.saveMail(new File(System.getProperty("java.io.tmpdir") + "/mail.bin"));
		System.err.println("I must go. My planet needs me.");
	}

}
