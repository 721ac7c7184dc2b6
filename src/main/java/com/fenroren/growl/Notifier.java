/*
 * Sends desktop notifications through libgrowl, and only while ZeroDayExploit.isGrowlAllowed is
 * set. System messages go out under the shared ZeroDayExploit.globalApp. Code messages go under an
 * application named by the caller, which is registered with globalGrowl the first time that name
 * is seen and reused after that. Both kinds use the first entry of
 * ZeroDayExploit.notificationTypes.
 */
package com.fenroren.growl;

import com.fenroren.game.ZeroDayExploit;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import net.sf.libgrowl.Application;
import net.sf.libgrowl.Notification;

public class Notifier {
	/**
	 * Static, so registrations are shared by every Notifier. It is keyed by application name, so
	 * each name registers once and any later icon path given for it is ignored.
	 */
	private static HashMap<String,Application> customApps = new HashMap<String, Application>();
	
	@SuppressWarnings("static-access")
	public void pushSystemMessage(String subject, String message)
	{
		if(ZeroDayExploit.isGrowlAllowed)
		{
			ZeroDayExploit.globalGrowl.notify(new Notification(ZeroDayExploit.globalApp, ZeroDayExploit.notificationTypes[0], subject, message));
		}
	}
	
	@SuppressWarnings("static-access")
	public void pushCodeMessage(String application, String iconPath, String subject, String message)
	{
		if(ZeroDayExploit.isGrowlAllowed)
		{
			PrintStream tmpOut = System.out;
			// Silence stdout while the growl library registers and notifies
			System.setOut(new PrintStream(new OutputStream() {
	            @Override
	            public void write(int arg0) throws IOException {
	            }
	        }));
			Application actionApp = null;
			if(this.customApps.containsKey(application))
			{
				actionApp = this.customApps.get(application);
			}
			else
			{
				Application newApp = new Application(application, ZeroDayExploit.filterPath("disk", iconPath, "png"));
				ZeroDayExploit.globalGrowl.register(newApp, ZeroDayExploit.notificationTypes);
				actionApp = newApp;
				this.customApps.put(application, newApp);
			}
			ZeroDayExploit.globalGrowl.notify(new Notification(actionApp, ZeroDayExploit.notificationTypes[0], subject, message));
			System.setOut(tmpOut);
		}
	}
}
