/*
 * Stand-in for libgrowl's NotificationType, which no package registry serves: one kind of
 * notification an application registers with Growl.
 */
package net.sf.libgrowl;

public class NotificationType {

	String name;

	public NotificationType(String name) {
		this.name = name;
	}
}
