/*
 * Stand-in for libgrowl's Notification, which no package registry serves: one message of a
 * registered type, with its title and text.
 */
package net.sf.libgrowl;

public class Notification {

	Application application;
	NotificationType type;
	String title;
	String text;

	public Notification(Application application, NotificationType type, String title, String text) {
		this.application = application;
		this.type = type;
		this.title = title;
		this.text = text;
	}
}
