/*
 * Checks MailSystem's delivery and password rules, its save at exit through ExitThread and its
 * loading of the temporary folder's mail.bin. The last two tests write and read that same file.
 */
package com.fenroren.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class MailSystemTest {

	File mailBin = new File(System.getProperty("java.io.tmpdir") + "/mail.bin");

	@Test
	void mailIsDeliveredOnlyWithTheRightPasswordAndReadsBack() {
		MailSystem mail = new MailSystem();
		mail.registerRecipient("alice", "pw");
		// Registering an existing name again does not change its password: "other" gets null
		// below.
		mail.registerRecipient("alice", "other");
		mail.sendMessage("alice", "pw", mail.createMessage("first", "note", 7));
		// A wrong password or an unknown recipient drops the message without error, so only first
		// and second arrive, in send order.
		mail.sendMessage("alice", "wrong", mail.createMessage("dropped"));
		mail.sendMessage("bob", "pw", mail.createMessage("nobody"));
		mail.sendMessage("alice", "pw", mail.createMessage("second"));

		assertNull(mail.getMessages("alice", "other"));
		ArrayList<MailMessage> messages = mail.getMessages("alice", "pw");
		assertEquals(List.of("first", "second"), List.of(messages.get(0).message, messages.get(1).message));
		// A message created with "note" and 7 has two attachments, 7 at index 1.
		assertEquals(2, messages.get(0).attatchmentCount());
		assertEquals(7, messages.get(0).getAttatchment(1));
		messages.get(0).setRead(true);
		assertEquals(1, mail.getUnreadMessages("alice", "pw").size());
	}

	@Test
	void mailSavedAtExitIsLoadedAgain() {
		ZeroDayExploit.globalMail.registerRecipient("carol", "pw");
		ZeroDayExploit.globalMail.sendMessage("carol", "pw", ZeroDayExploit.globalMail.createMessage("kept", "file.txt"));
		// run is called in this thread, so mail.bin is written before loadMail reads it.
		new ExitThread().run();

		MailSystem loaded = new MailSystem();
		loaded.loadMail(mailBin);
		assertEquals("file.txt", loaded.getMessages("carol", "pw").get(0).getAttatchment(0));
	}

	@Test
	void aFileWithForeignClassesIsRefused() throws IOException {
		HashMap<String, Object> foreign = new HashMap<>();
		foreign.put("mallory", new Point(1, 2));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mailBin))) {
			out.writeObject(foreign);
			out.writeObject(new HashMap<String, String>());
		}
		MailSystem mail = new MailSystem();
		mail.registerRecipient("dave", "pw");
		mail.loadMail(mailBin);
		assertEquals(0, mail.getMessages("dave", "pw").size());
	}
}
