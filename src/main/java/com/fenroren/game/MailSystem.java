package com.fenroren.game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Accounts live in two maps keyed by account name. registerRecipient adds to both, so an account
 * is in both or neither.
 */
public class MailSystem implements Serializable {
	private static final long serialVersionUID = 1L;
	private HashMap<String, ArrayList<MailMessage>> mailMap = new HashMap<String, ArrayList<MailMessage>>();
	private HashMap<String, String> passMap = new HashMap<String, String>();

	/**
	 * Sends a message to the specified recipient
	 * 
	 * @param recipient
	 * @param message
	 */
	public void sendMessage(String recipient, String password,
			MailMessage message) {
		// An unknown recipient or a wrong password drops the message silently.
		if (mailMap.containsKey(recipient)
				&& passMap.get(recipient).equals(password)) {
			mailMap.get(recipient).add(message);
		}
	}

	/**
	 * 
	 * @param account
	 *            The account to get the messages for
	 * @param password
	 *            The password to query with
	 * @return A list of messages or null if the password is invalid
	 */
	public ArrayList<MailMessage> getMessages(String account, String password) {
		if (mailMap.containsKey(account)
				&& passMap.get(account).equals(password)) {
			// Returns the stored list itself, so changes to it change the saved mail.
			return mailMap.get(account);
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @param account
	 *            The account to get the messages for
	 * @param password
	 *            The password to query with
	 * @return A list of messages where all messages are unread, OR null if the
	 *         password is invalid
	 */
	public ArrayList<MailMessage> getUnreadMessages(String account,
			String password) {
		if (mailMap.containsKey(account)
				&& passMap.get(account).equals(password)) {
			// Create a shell result set
			ArrayList<MailMessage> oldList = mailMap.get(account);
			// A new list holding the same message objects, so setRead on one updates the stored
			// message.
			ArrayList<MailMessage> newList = new ArrayList<MailMessage>();

			// Trim all of the read messages from the list
			for (MailMessage item : oldList) {
				if (!item.isRead()) {
					newList.add(item);
				}
			}

			return newList;
		} else {
			return null;
		}
	}

	/**
	 * Registers an email recipient in the mail system
	 * 
	 * @param newRecipient
	 */
	public void registerRecipient(String newRecipient, String password) {
		// Registering an existing name does nothing and keeps the old password.
		if (!mailMap.containsKey(newRecipient)) {
			mailMap.put(newRecipient, new ArrayList<MailMessage>());
            passMap.put(newRecipient, password);

		}
	}

	public void loadMail(File path) {
		try (FileInputStream fis = new FileInputStream(path)) {

			// Only classes accepted by isMailClass are resolved. Anything else aborts the load
			// with InvalidClassException.
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isMailClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in mail data");
					}
					return super.resolveClass(desc);
				}
			};
			Object loadMap = ois.readObject();
			// The password map is written after the mail map
			Object loadPass = ois.readObject();
			// Reads in the order saveMail writes, both before either map is replaced, so a failed
			// read keeps both. A non-HashMap object keeps the current map.
			mailMap = loadMap instanceof HashMap ? (HashMap<String, ArrayList<MailMessage>>) loadMap
					: this.mailMap;
			passMap = loadPass instanceof HashMap ? (HashMap<String, String>) loadPass
					: this.passMap;

			fis.close();
			ois.close();
		} catch (ClassNotFoundException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Strips array brackets first. "[I" leaves one character, a primitive array, and is accepted.
	 * "[Ljava.lang.String;" becomes "java.lang.String" and is checked by package prefix. The
	 * Serializable[] that holds a message's attachments is accepted too.
	 */
	private static boolean isMailClass(String name) {
		if (name.equals("[Ljava.io.Serializable;")) {
			return true;
		}
		String element = name;
		while (element.startsWith("[")) {
			element = element.substring(1);
		}
		if (element.length() != name.length()) {
			if (element.length() == 1) {
				return true;
			}
			if (element.startsWith("L") && element.endsWith(";")) {
				element = element.substring(1, element.length() - 1);
			}
		}
		return element.startsWith("java.lang.")
				|| element.startsWith("java.util.")
				|| element.startsWith("com.fenroren.");
	}

	public void saveMail(File path) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(path);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// Must stay in this order, mail map then password map, to match loadMail.
			oos.writeObject(mailMap);
			oos.writeObject(passMap);
			fos.close();
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public MailMessage createMessage(String message, Serializable... data) {
		return new MailMessage(message, data);
	}
}
