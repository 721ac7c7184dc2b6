/*
 * Runs the whole desktop end to end on the test X display, starting its main once in this JVM
 * after seeding a saved mail file, a saved target server and disk files, and after opening a
 * loopback GNTP listener. The tests run in @Order and share that one running desktop, so each
 * starts from what the previous one left: the Other window removed in test 2 is expected back
 * after the reboots of test 5. Results are read from files the test boot.lua writes under disk/,
 * from screen pixels, from the desktop's static fields and from the growl list the listener thread
 * fills.
 */
package com.fenroren.game;

import static com.fenroren.XTest.await;
import static com.fenroren.XTest.focusSlick;
import static com.fenroren.XTest.pause;
import static com.fenroren.XTest.pixel;
import static com.fenroren.XTest.read;
import static com.fenroren.XTest.xdotool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenroren.lua.LuaJava;
import com.fenroren.network.TargetServer;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The desktop started by its main in this JVM, with the test boot.lua (src/test/run/disk), acted on
 * through the X display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopTest {

	/**
	 * One entry per whole GNTP request received; a CopyOnWriteArrayList because the listener
	 * thread appends while test threads read its size and entries.
	 */
	static final List<String> growl = new CopyOnWriteArrayList<>();
	/**
	 * The ip of the server saved before start, looked up in test 1 to show the desktop loaded it
	 * again.
	 */
	static String savedServer;

	@BeforeAll
	static void start() throws Exception {
		// Opened before main, so the registration the desktop sends is captured as growl's first
		// entry, which test 6 checks.
		listenForGrowl();
		// Written to the temporary folder's mail.bin before start; test 1 finds the message in
		// ZeroDayExploit.globalMail, so it can only come from the desktop loading this file.
		MailSystem earlier = new MailSystem();
		earlier.registerRecipient("alice", "pw");
		earlier.sendMessage("alice", "pw", earlier.createMessage("from the last run", "note", 7));
		earlier.saveMail(new File(System.getProperty("java.io.tmpdir") + "/mail.bin"));
		TargetServer.populateServers();
		TargetServer server = new TargetServer("saved", new Point(1, 1));
		TargetServer.save(server, TargetServer.shouldSave(server));
		// Cleared after saving, so the server is in serverList in test 1 only if the desktop's
		// start reads it back from disk.
		TargetServer.serverList.clear();
		savedServer = server.ip;
		// An 8 by 8 image; test 7 expects the resource "pic" to be 8 wide.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File("disk/pic.png"));
		// Old marker files are removed so that boot.txt holds exactly one "boot" line after start,
		// and later reboots add one line each.
		for (String file : new String[] { "boot.txt", "clicked.txt", "entered.txt" })
			Files.deleteIfExists(Path.of("disk", file));

		// Called directly; the await that follows is what waits for the window.
		ZeroDayExploit.main(new String[0]);
		// Focused as soon as it shows, as a window manager does: the first frames then draw
		await("the desktop's window", () -> focusSlick() == 0);
		// windowMan stays null until the root window has one, so both parts are checked in that
		// order.
		await("boot's windows", () -> ZeroDayExploit.lwjglCore.rootWindow.windowMan != null
				&& ZeroDayExploit.lwjglCore.rootWindow.windowMan.getWindow("Other") != null);
		// Gives the first frames time to draw before test 2 reads pixels.
		pause(1000);
	}

	/**
	 * A GNTP host on loopback that takes each request whole and answers -OK.
	 */
	static void listenForGrowl() throws IOException {
		// Backlog of 10, bound to loopback only.
		ServerSocket server = new ServerSocket(23053, 10, InetAddress.getLoopbackAddress());
		Thread listener = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					// The client keeps the connection open waiting for the answer, so read never
					// returns -1; 300 ms of silence is taken as the end of the request, after
					// which -OK is written back.
					socket.setSoTimeout(300);
					ByteArrayOutputStream request = new ByteArrayOutputStream();
					InputStream in = socket.getInputStream();
					try {
						for (int b; (b = in.read()) != -1;)
							request.write(b);
					} catch (SocketTimeoutException endOfRequest) {
					}
					growl.add(request.toString(StandardCharsets.UTF_8));
					socket.getOutputStream().write("GNTP/1.0 -OK NONE\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					// Any IOException, including a failed accept, ends the listener; it is a
					// daemon so it never keeps the JVM alive.
					return;
				}
			}
		});
		listener.setDaemon(true);
		listener.start();
	}

	static WindowManager manager() {
		return ZeroDayExploit.lwjglCore.rootWindow.windowMan;
	}

	/**
	 * Each channel may be off by at most 3: (115,38,38) passes as (117,36,38) but fails as
	 * (119,38,38).
	 */
	static void assertColour(Color expected, int x, int y) {
		Color actual = pixel(x, y);
		assertTrue(Math.abs(expected.getRed() - actual.getRed()) < 4 && Math.abs(expected.getGreen() - actual.getGreen()) < 4
				&& Math.abs(expected.getBlue() - actual.getBlue()) < 4, "at " + x + "," + y + ": " + actual);
	}

	/**
	 * Clicks the box, then 65 BackSpaces 15 ms apart clear up to 65 characters, which covers the
	 * 60 typed in test 4.
	 */
	static void typeInBox(String text, String... keys) {
		xdotool("mousemove", "--sync", "1100", "230", "click", "1");
		xdotool("key", "--repeat", "65", "--repeat-delay", "15", "BackSpace");
		xdotool("type", text);
		if (keys.length > 0)
			xdotool(("key " + String.join(" ", keys)).split(" "));
		pause(500);
	}

	@Test
	@Order(1)
	void startRunsBootAndLoadsMailAndServers() {
		assertEquals("boot\n", read("disk/boot.txt"));
		assertTrue(ZeroDayExploit.isGrowlAllowed);
		MailMessage mail = ZeroDayExploit.globalMail.getMessages("alice", "pw").get(0);
		assertEquals("from the last run", mail.message);
		assertEquals(7, mail.getAttatchment(1));
		assertEquals("saved", TargetServer.serverList.get(savedServer).desc);
	}

	@Test
	@Order(2)
	void windowsShowDecorationsSurfaceAndPostRender() {
		assertColour(new Color(115, 38, 38), 1100, 105);
		assertColour(new Color(93, 6, 6), 900, 200);
		assertColour(new Color(149, 92, 92), 901, 200);
		assertColour(new Color(0, 200, 0), 950, 170);
		assertTrue(pixel(1020, 141).getRed() > 200 && pixel(1020, 198).getBlue() > 200);
		assertColour(Color.blue, 1185, 285);
		assertColour(Color.white, 1100, 225);

		// Recolouring only the Other window; the pixel checked lies inside it.
		manager().getWindow("Other").updateColors(Color.green, Color.green, Color.green);
		pause(300);
		assertColour(Color.green, 1050, 405);

		// Typing rm with Return removes the Other window, and its area goes back to black.
		typeInBox("rm", "Return");
		assertNull(manager().getWindow("Other"));
		pause(300);
		assertColour(Color.black, 1050, 405);
	}

	@Test
	@Order(3)
	void clicksRunRegionsFocusBoxesToggleChecksAndDrag() {
		// The clicked region's function writes clicked.txt, awaited because it runs after the
		// click returns.
		xdotool("mousemove", "--sync", "1120", "150", "click", "1");
		await("the clicked region's function", () -> read("disk/clicked.txt").equals("clicked\n"));

		Window main = manager().getWindow("Main");
		xdotool("mousemove", "--sync", "925", "265", "click", "1");
		pause(300);
		assertTrue(main.checkBox("check").getState());
		xdotool("mousemove", "--sync", "1000", "230", "click", "1");
		pause(300);
		assertTrue(main.textbox("box").isActive);

		// A click picks the window up by its title and a second click drops it: moved by (40,30)
		// from (900,100) it lands at (940,130).
		xdotool("mousemove", "--sync", "1000", "105", "click", "1");
		xdotool("mousemove", "--sync", "1040", "135");
		pause(300);
		xdotool("click", "1");
		pause(300);
		assertEquals(new Point(940, 130), new Point(main.x, main.y));
		// Moving without clicking leaves it at (940,130), so the window no longer follows the
		// mouse.
		xdotool("mousemove", "--sync", "1000", "300");
		pause(300);
		assertEquals(new Point(940, 130), new Point(main.x, main.y));
		// Picked up again and moved by (-40,-30), it returns to (900,100).
		xdotool("mousemove", "--sync", "1000", "140", "click", "1");
		xdotool("mousemove", "--sync", "960", "110");
		pause(300);
		xdotool("click", "1");
		assertEquals(new Point(900, 100), new Point(main.x, main.y));
	}

	@Test
	@Order(4)
	void keysTypeIntoTheFocusedBoxAndEnterRunsItsFunction() {
		// "ab", then C (shifted) erased by BackSpace, then "d", then Caps Lock around "e" gives E:
		// "abdE"; Return runs the box's function, which writes entered.txt.
		typeInBox("ab", "shift+c", "BackSpace", "d", "Caps_Lock", "e", "Caps_Lock", "Return");
		assertEquals("abdE", read("disk/entered.txt"));

		// 60 characters typed; the box must keep more than 10 and fewer than 60, all of them w.
		typeInBox("w".repeat(60));
		String text = manager().getWindow("Main").textbox("box").getText();
		assertTrue(text.length() > 10 && text.length() < 60 && text.matches("w+"), text);
	}

	@Test
	@Order(5)
	void rebootRemovesTheWindowsAndRunsBootAgain() {
		Window before = manager().getWindow("Main");
		// The theme set before the reboot shows yellow on the rebuilt windows.
		manager().setTheme(Color.yellow, Color.yellow, Color.yellow);
		xdotool("mousemove", "--sync", "1120", "190", "click", "1");
		await("a reboot from a clicked region", () -> read("disk/boot.txt").equals("boot\nboot\n"));
		pause(500);
		// A different Main window object shows boot rebuilt the windows rather than keeping them.
		assertNotSame(before, manager().getWindow("Main"));
		assertNotNull(manager().getWindow("Other"));
		assertColour(Color.yellow, 1100, 105);

		// Reboot from the typed command; the rebuilt box starts empty.
		typeInBox("reboot", "Return");
		await("a reboot from Enter", () -> read("disk/boot.txt").equals("boot\nboot\nboot\n"));
		pause(500);
		assertEquals("", manager().getWindow("Main").textbox("box").getText());
	}

	@Test
	@Order(6)
	void notificationsReachTheGrowlHost() {
		assertTrue(growl.get(0).startsWith("GNTP/1.0 REGISTER NONE\r\nApplication-Name: Zero Day Exploit\r\n"));
		new LuaJava().getNotifier().pushSystemMessage("Subject", "Body");
		await("the system message", () -> growl.size() == 2);
		assertTrue(growl.get(1).contains("Notification-Title: Subject\r\nNotification-Text: Body\r\n"));

		// A code message yields two requests, one naming the application Mailer and carrying the
		// icon path, one with the title, so growl grows from 2 to 4.
		new LuaJava().getNotifier().pushCodeMessage("Mailer", "icon", "New mail", "From alice");
		await("the code message", () -> growl.size() == 4);
		assertTrue(growl.get(2).contains("Application-Name: Mailer\r\n") && growl.get(2).contains("/disk/icon.png"));
		assertTrue(growl.get(3).contains("Application-Name: Mailer\r\n") && growl.get(3).contains("Notification-Title: New mail"));
	}

	@Test
	@Order(7)
	void screensResourcesAndTheFrameRate() {
		// The test display's size, seen both as the root and as screen 0.
		LuaJava lua = new LuaJava();
		assertEquals(List.of(1280, 1024, 1280, 1024),
				List.of(lua.rootWidth(), lua.rootHeight(), lua.screenWidth(0), lua.screenHeight(0)));
		assertTrue(lua.getFPS() > 0);
		assertColour(Color.magenta, 1260, 1010);
		assertEquals(32, lua.getResource("Pattern_Cube").getWidth());
		assertEquals(8, lua.getResource("pic").getWidth());
		assertFalse(ZeroDayExploit.getInstance().getKey("legacyDisplay"));
	}
}
