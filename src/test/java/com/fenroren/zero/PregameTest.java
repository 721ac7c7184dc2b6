/*
 * Prepares saves/ with two save files and one non-save, starts the pregame with --debug --life on
 * a thread of its own, and waits until GameUtil reports "pregame - 1" with GLComplex.gc set. The
 * tests run in @Order on that one pregame, acting through the X display: listing saves, creating
 * and running a save, halting in user mode, cancelling, assembling, dragging a window and taking a
 * screenshot. Keys and buttons are polled each frame, so presses are held and followed by pauses.
 */
package com.fenroren.zero;

import static com.fenroren.XTest.await;
import static com.fenroren.XTest.focusSlick;
import static com.fenroren.XTest.pause;
import static com.fenroren.XTest.pixel;
import static com.fenroren.XTest.press;
import static com.fenroren.XTest.xdotool;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenroren.zero.asm.Assembler;
import com.fenroren.zero.graphics.GLComplex;
import com.fenroren.zero.tools.GameUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The pregame started by its main with --debug --life in this JVM, acted on through the X display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PregameTest {

	static final Path SAVES = Path.of("saves");

	@BeforeAll
	static void start() throws IOException {
		// Emptied first so the listing in test 1 shows only the saves written here.
		if (Files.exists(SAVES))
			try (Stream<Path> old = Files.list(SAVES)) {
				for (Path file : old.toList())
					Files.delete(file);
			}
		Files.createDirectories(SAVES);
		Files.writeString(SAVES.resolve("alpha.sav"), "bios=saves/alpha.bios\ndisks=saves/alpha.disk\n");
		// Not a .sav file, so it is absent from the listing.
		Files.writeString(SAVES.resolve("beta.txt"), "");
		// A save whose bios enters user mode and halts there
		Files.writeString(SAVES.resolve("user.sav"), "bios=saves/user.bios\ndisks=saves/user.disk\n");
		Files.writeString(SAVES.resolve("user.asm"), "CPM #8\nHLT\n");
		// The bios is assembled from the source just written, before the pregame starts.
		Assembler.assemble(SAVES.resolve("user.asm").toFile(), SAVES.resolve("user.bios").toFile());
		Files.writeString(SAVES.resolve("user.disk"), "");

		new Thread(() -> ZeroDayExploit.main(new String[] { "--debug", "--life" })).start();
		await("the pregame", () -> GameUtil.getState().equals("pregame - 1") && GLComplex.gc != null);
		focusSlick();
		pause(1000);
	}

	/**
	 * Throws ClassCastException if the named component is not a Slick TextField.
	 */
	static String field(GameUtil.Window window, String name) {
		return ((org.newdawn.slick.gui.TextField) window.getComponent(name)).getText();
	}

	static void enterSaveName(String name) {
		// Clicks the name field; 12 BackSpaces clear any of the names typed in these tests before
		// the new one.
		xdotool("mousemove", "--sync", "640", "522", "click", "1");
		xdotool("key", "--repeat", "12", "BackSpace");
		xdotool("type", name);
		holdReturn();
	}

	/**
	 * Enter is polled each frame, so it is held for a while.
	 */
	static void holdReturn() {
		xdotool("keydown", "Return");
		pause(200);
		xdotool("keyup", "Return");
		pause(300);
	}

	/**
	 * Counts live threads with any stack frame in a LifeUtil nested class, matched by the "$" in
	 * LIFE.
	 */
	static long lifeThreads() {
		return Thread.getAllStackTraces().values().stream()
				.filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(LIFE))).count();
	}

	static final String LIFE = "com.fenroren.zero.graphics.LifeUtil$";

	@Test
	@Order(1)
	void thePregameShowsItsWindowsAndListsTheSaves() {
		// Amber near the top edge: red above 200, green above 150, blue below 50.
		Color amber = pixel(600, 5);
		assertTrue(amber.getRed() > 200 && amber.getGreen() > 150 && amber.getBlue() < 50, amber.toString());
		assertTrue(GameUtil.newsWindow.visible && GameUtil.saveSelect.visible && GameUtil.saveFiles.visible
				&& GameUtil.asmWindow.visible && !GameUtil.confirmBox.visible);
		// Sorted, so the listing's order does not matter; beta is missing because only .sav files
		// are listed.
		assertEquals("alpha\nuser\n", Arrays.stream(GameUtil.fileList.split("\n")).sorted().reduce("", (a, b) -> a + b + "\n"));
	}

	@Test
	@Order(2)
	void aNewSaveIsCreatedFromTheDefaultsAndRunThenThePregameReturns() throws IOException {
		enterSaveName("game1");
		assertTrue(GameUtil.confirmBox.visible);
		// The confirmation's first button creates the save and runs it; the await covers the
		// runtime ending and the pregame listing game1.
		press(590, 358);
		await("the runtime's end", () -> GameUtil.getState().equals("pregame - 1") && GameUtil.fileList.contains("game1"));
		assertFalse(GameUtil.confirmBox.visible);
		// The new bios is a byte-for-byte copy of res.bin/default.bios.
		assertArrayEquals(Files.readAllBytes(Path.of("res.bin", "default.bios")), Files.readAllBytes(SAVES.resolve("game1.bios")));
		assertTrue(Files.exists(SAVES.resolve("game1.disk")));
		assertTrue(Files.readString(SAVES.resolve("game1.sav")).contains("bios=saves/game1.bios"));
	}

	@Test
	@Order(3)
	void aHaltInUserModeEndsOnlyTheRuntime() {
		enterSaveName("user");
		press(590, 358);
		pause(1000);
		// A second later the pregame is back, and at most one life thread is left.
		assertEquals("pregame - 1", GameUtil.getState());
		assertTrue(lifeThreads() <= 1, "life threads: " + lifeThreads());
	}

	@Test
	@Order(4)
	void cancelClosesTheConfirmation() {
		enterSaveName("nothing");
		assertTrue(GameUtil.confirmBox.visible);
		// The confirmation's second button closes it without writing a .sav.
		press(690, 358);
		assertFalse(GameUtil.confirmBox.visible);
		assertFalse(Files.exists(SAVES.resolve("nothing.sav")));
	}

	@Test
	@Order(5)
	void theAssemblerWindowAssemblesOnEnterInTheOutputField() throws IOException {
		Files.writeString(Path.of("prog.asm"), "MOV R1, #5\n");
		Files.deleteIfExists(Path.of("prog.bin"));
		// The input and output fields are clicked and typed in turn; Return is held in the output
		// field, which triggers assembly, and the input field is emptied after.
		xdotool("mousemove", "--sync", "600", "888", "click", "1");
		xdotool("type", "prog.asm");
		xdotool("mousemove", "--sync", "600", "918", "click", "1");
		xdotool("type", "prog.bin");
		holdReturn();
		assertArrayEquals(new byte[] { (byte) 0xE3, (byte) 0xA0, 0x10, 0x05 }, Files.readAllBytes(Path.of("prog.bin")));
		assertEquals("", field(GameUtil.asmWindow, "inFile"));
	}

	@Test
	@Order(6)
	void windowsDragWithTheirFieldsAndKeyZeroTakesAScreenshot() throws IOException {
		// Pressed, held while moving by (50,50), then released; the window ends at (370,537) and
		// its FILENAME field at (380,562), still 10 right and 25 below the window.
		xdotool("mousemove", "--sync", "500", "495");
		pause(200);
		xdotool("mousedown", "1");
		pause(500);
		xdotool("mousemove", "--sync", "550", "545");
		pause(200);
		xdotool("mouseup", "1");
		pause(200);
		assertEquals(370, GameUtil.saveSelect.x);
		assertEquals(537, GameUtil.saveSelect.y);
		assertEquals(380, GameUtil.saveSelect.getComponent("FILENAME").getX());
		assertEquals(562, GameUtil.saveSelect.getComponent("FILENAME").getY());

		// Old screenshots are deleted so the one found afterwards is new.
		File[] before = new File(".").listFiles((dir, name) -> name.startsWith("Screenshot-"));
		for (File old : before)
			old.delete();
		xdotool("keydown", "0");
		pause(300);
		xdotool("keyup", "0");
		await("a screenshot", () -> new File(".").listFiles((dir, name) -> name.startsWith("Screenshot-")).length > 0);
		// The file may appear before it is fully written, so reading waits a second more.
		pause(1000);
		BufferedImage shot = ImageIO.read(new File(".").listFiles((dir, name) -> name.startsWith("Screenshot-"))[0]);
		assertEquals(1280, shot.getWidth());
		// The screenshot is 1280 wide and shows the same amber top seen in test 1.
		assertTrue(new Color(shot.getRGB(600, 5)).getRed() > 200);
	}
}
