/*
 * Checks that a saved TargetServer comes back from disk with its description and location, and
 * that a ServerThread runs the boot.lua in that server's own disk folder. Also samples generated
 * addresses for their octet rules.
 */
package com.fenroren.network;

import static com.fenroren.XTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class TargetServerTest {

	@Test
	void aSavedServerIsLoadedAgainAndRunsItsOwnBoot() throws IOException, InterruptedException {
		TargetServer.populateServers();
		TargetServer server = new TargetServer("test server", new Point(3, 4));
		TargetServer.save(server, TargetServer.shouldSave(server));
		// Cleared so the second populateServers can only find the server by reading it from disk.
		TargetServer.serverList.clear();

		TargetServer.populateServers();
		TargetServer loaded = TargetServer.serverList.get(server.ip);
		assertEquals("test server", loaded.desc);
		assertEquals(new Point(3, 4), loaded.location);

		// The server's disk lives under the temporary folder in a folder named after its ip;
		// boot.lua is written there after saving.
		Path disk = Path.of(System.getProperty("java.io.tmpdir"), "servers", server.ip, "disk");
		Files.writeString(disk.resolve("boot.lua"), "function boot()\n"
				+ "  local out = luajava.newInstance('com.fenroren.lua.LuaJava'):openPrintStream('up.txt', false)\n"
				+ "  out:print('up') out:close()\nend\n");
		// join is the only call made, and up.txt must exist after it, so the thread is expected to
		// be started by its constructor.
		new ServerThread(loaded).join();
		assertEquals("up", read(disk.resolve("up.txt").toString()));
	}

	@Test
	void generatedAddressesAvoidZeroOctetsAndMulticast() {
		// 2000 samples; the pattern makes every octet start with 1 to 9, so none is 0 or has a
		// leading zero.
		for (int i = 0; i < 2000; i++) {
			String ip = TargetServer.generateIP();
			assertTrue(ip.matches("([1-9]\\d*\\.){3}[1-9]\\d*"), ip);
			// contains("0.") also rejects any of the first three octets ending in 0, such as 10 or
			// 200.
			assertFalse(ip.startsWith("224.") || ip.contains("0."), ip);
		}
	}
}
