/*
 * Stand-in for libgrowl's Application, which no package registry serves: the name an application
 * registers with Growl under, and the path of its icon (null for none).
 */
package net.sf.libgrowl;

public class Application {

	String name;
	String icon;

	public Application(String name, String icon) {
		this.name = name;
		this.icon = icon;
	}
}
