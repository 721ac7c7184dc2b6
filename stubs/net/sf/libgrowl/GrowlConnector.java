/*
 * Stand-in for libgrowl's GrowlConnector, which no package registry serves. It speaks GNTP 1.0,
 * Growl's network protocol, to the Growl host on port 23053: one connection a request, unencrypted,
 * and the host's answer read back. The Growl host itself is not part of this project.
 */
package net.sf.libgrowl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GrowlConnector {

	private static final int PORT = 23053;
	private static final int TIMEOUT_MS = 2000;

	private final String host;

	public GrowlConnector(String host) {
		this.host = host;
	}

	/**
	 * Registers the application with all its notification types, each enabled. Returns whether the
	 * host answered -OK.
	 */
	public boolean register(Application application, NotificationType[] types) {
		StringBuilder request = new StringBuilder("GNTP/1.0 REGISTER NONE\r\n");
		header(request, "Application-Name", application.name);
		if (application.icon != null)
			header(request, "Application-Icon", new File(application.icon).toURI().toString());
		header(request, "Notifications-Count", String.valueOf(types.length));
		for (NotificationType type : types) {
			request.append("\r\n");
			header(request, "Notification-Name", type.name);
			header(request, "Notification-Enabled", "True");
		}
		return send(request);
	}

	/**
	 * Sends one notification of an application registered before. Returns whether the host answered
	 * -OK.
	 */
	public boolean notify(Notification notification) {
		StringBuilder request = new StringBuilder("GNTP/1.0 NOTIFY NONE\r\n");
		header(request, "Application-Name", notification.application.name);
		header(request, "Notification-Name", notification.type.name);
		header(request, "Notification-Title", notification.title);
		header(request, "Notification-Text", notification.text);
		return send(request);
	}

	/**
	 * GNTP ends a header with CRLF, so a CRLF inside a value is sent as a lone LF.
	 */
	private static void header(StringBuilder request, String name, String value) {
		request.append(name).append(": ").append(value.replace("\r\n", "\n")).append("\r\n");
	}

	private boolean send(StringBuilder request) {
		request.append("\r\n");
		try (Socket socket = new Socket(host, PORT)) {
			socket.setSoTimeout(TIMEOUT_MS);
			OutputStream out = socket.getOutputStream();
			out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
			String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			return answer != null && answer.startsWith("GNTP/1.0 -OK");
		} catch (IOException e) {
			System.err.println("Growl at " + host + ":" + PORT + " not reached: " + e.getMessage());
			return false;
		}
	}
}
