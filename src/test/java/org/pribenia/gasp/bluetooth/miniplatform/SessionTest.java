/*
 * Drives one GASP session through its life on emulated Bluetooth devices, checking the platform
 * only through what TestGame records and what the host's lists, SubApplicationInstance and
 * BTServer expose. hostAndTwoClients builds the host and connects two clients before any test
 * runs. Each test builds on the state the earlier ones leave, so ASIDs 1, 2 and 3 end up with the
 * host's player, the first client and the second. Waits go through until and TestGame.waitFor,
 * which poll with a limit of about 30 s.
 */
package org.pribenia.gasp.bluetooth.miniplatform;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * One session on BlueCove's emulated stack: a host (min 2, max 3 actors) and two clients that
 * join it, each on a device of its own. The tests run in name order, as a game goes on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

	static Object hostStack;
	static String hostName;
	static TestGame host, one, two;

	@BeforeClass
	public static void hostAndTwoClients() throws Exception {
		// Starts MicroEmulator without a window, so lcdui classes such as List work in this JVM.
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[0]);
		// Every emulated device made below is served by this in-process emulator.
		EmulatorTestsHelper.startInProcessServer();
		hostStack = newDevice();
		// LocalDevice answers for the current thread's stack, so this thread switches to the
		// host's to read the name that clients look for.
		BlueCoveImpl.setThreadBluetoothStackID(hostStack);
		hostName = LocalDevice.getLocalDevice().getFriendlyName();
		// Threads started from here on, such as those the platform starts for the host, default to
		// the host stack.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(hostStack);
		host = new TestGame(true);
		host.sai = new SubApplicationInstance(host, host.player, host.new Host(), 2, 3, host);
		Thread.sleep(2000); // BTServer registers its service
		one = join();
		two = join();
	}

	/** A new emulated device; its stack id. */
	static Object newDevice() throws Exception {
		// A one-element array lets the inner thread hand back the id.
		final Object[] id = new Object[1];
		Thread t = new Thread() {
			public void run() {
				try {
					// Runs on a fresh thread so that thread gets a new device of its own; if this
					// throws, the trace is printed and null is returned.
					EmulatorTestsHelper.useThreadLocalEmulator();
					id[0] = BlueCoveImpl.getThreadBluetoothStackID();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		t.join();
		return id[0];
	}

	static void until(String what, BooleanSupplier check) throws InterruptedException {
		// 300 tries at 100 ms give a limit of about 30 s; the check runs once more so that a
		// failure reports the given text.
		for (int i = 0; i < 300 && !check.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(what, check.getAsBoolean());
	}

	static int indexOf(javax.microedition.lcdui.List list, String name) {
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(name))
				return i;
		// -1 when absent, which callers test with >= 0.
		return -1;
	}

	/** A client on a device of its own, built as a game does, that picks the host. */
	static TestGame join() throws Exception {
		// The client's threads start after this line and so run on the new device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(newDevice());
		// Taken before the client exists, so the last wait looks for exactly one new entry in the
		// host's list.
		final int connected = host.clientList.size();
		final TestGame game = new TestGame(false);
		until("host listed", () -> indexOf(game.serverList, hostName) >= 0);
		game.player.deviceSelected(indexOf(game.serverList, hostName));
		// Waits until the platform calls the player's startApp after the selection.
		assertTrue(game.waitFor("startApp"));
		until("name read by the host", () -> host.clientList.size() == connected + 1);
		return game;
	}

	@Test
	public void test01HostAcceptsClientsByName() throws Exception {
		assertEquals(2, host.clientList.size());
		// show() is called at least once for each connected client.
		assertTrue(host.shows >= 2);
		// Switches this thread to the host stack before checking that the host is no longer
		// discoverable.
		BlueCoveImpl.setThreadBluetoothStackID(hostStack);
		assertEquals(DiscoveryAgent.NOT_DISCOVERABLE, LocalDevice.getLocalDevice().getDiscoverable());
		// The host's player already holds ASID 1 before it joins in test05.
		assertEquals(1, host.player.aSID);
	}

	@Test
	public void test02ClientFindsAndJoins() throws Exception {
		assertTrue(indexOf(one.serverList, hostName) >= 0);
		assertTrue(two.waitFor("startApp"));
	}

	@Test
	public void test03SearchAgainOrGiveUp() throws Exception {
		final Vector uncaught = new Vector();
		// Collects exceptions thrown on any thread, the platform's included; the handler stays set
		// for the later tests.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.addElement(e));
		BlueCoveImpl.setDefaultThreadBluetoothStackID(newDevice());
		final TestGame game = new TestGame(false);
		Thread.sleep(1000); // the inquiry is under way
		// Cancels the inquiry while it runs; no host may be listed afterwards.
		game.player.bc.cancelSearch();
		Thread.sleep(1000); // the client waits for a new request
		assertEquals(0, game.serverList.size());
		game.player.bc.requestSearch();
		until("devices listed", () -> game.serverList.size() > 0);
		// A negative index, followed by destroy(), must end the client without calling startApp
		// and without an exception on any thread.
		game.player.deviceSelected(-1);
		game.player.destroy();
		assertFalse(game.log.contains("startApp"));
		assertEquals(new Vector(), uncaught);
	}

	@Test
	public void test04AdmitConnectedDevices() throws Exception {
		// Indexes 0 and 1 of the host's device list are the two clients joined before the tests,
		// and they get ASIDs 2 and 3 in that order.
		host.getSAI().createNewActorSession(0);
		host.getSAI().createNewActorSession(1);
		assertTrue(host.waitFor("gs MYJOIN 2"));
		assertTrue(host.waitFor("gs MYJOIN 3"));
		assertTrue(one.waitFor("MYJOIN 2"));
		assertTrue(two.waitFor("MYJOIN 3"));
	}

	@Test
	public void test05HostPlayerJoins() throws Exception {
		// The host's player joins last; its JOIN must reach the host logic, itself and both
		// clients.
		host.player.joinAI(0, 0);
		assertTrue(host.waitFor("gs MYJOIN 1"));
		assertTrue(host.waitFor("gs JOIN 1"));
		assertTrue(host.waitFor("MYJOIN 1"));
		assertTrue(one.waitFor("JOIN 1"));
		assertTrue(two.waitFor("JOIN 1"));
	}

	@Test
	public void test06StartWithinBoundsOnly() throws Exception {
		// With the lower bound above the three actors in the session, a START request must not
		// reach the host logic.
		host.minA = 4;
		one.player.startAI(2);
		one.player.endAI(2); // read after START on the same link: START was dropped once it is seen
		assertTrue(host.waitFor("gs END 2"));
		host.minA = 2;
		assertFalse(host.log.contains("gs START 2"));
		two.player.startAI(3);
		assertTrue(host.waitFor("gs START 3"));
		assertTrue(host.waitFor("START 3"));
		assertTrue(one.waitFor("START 3"));
		assertTrue(two.waitFor("START 3"));
	}

	@Test
	public void test07DataReachesHostAndIsRelayed() throws Exception {
		Hashtable h = new Hashtable();
		h.put("move", "d5");
		// ASID 2 is the first client; the Host logic records the data and relays it to each
		// session, the host player included.
		one.player.sendData(2, h);
		assertTrue(host.waitFor("gs DATA 2 {move=d5}"));
		assertTrue(host.waitFor("DATA 2 {move=d5}"));
		assertTrue(two.waitFor("DATA 2 {move=d5}"));
		h.put("move", "e4");
		host.player.sendData(1, h);
		assertTrue(host.waitFor("gs DATA 1 {move=e4}"));
		assertTrue(one.waitFor("DATA 1 {move=e4}"));
		// An empty table goes ahead of a filled one on the same link, so once e4 has arrived the
		// empty one has been read and must have left no event.
		one.player.sendData(2, new Hashtable());
		one.player.sendData(2, h);
		assertTrue(host.waitFor("gs DATA 2 {move=e4}"));
		assertFalse(host.log.contains("gs DATA 2 {}"));
	}

	@Test
	public void test08EndReachesActiveSessions() throws Exception {
		// END from the second client, ASID 3, must reach every participant.
		two.player.endAI(3);
		assertTrue(host.waitFor("gs END 3"));
		assertTrue(host.waitFor("END 3"));
		assertTrue(one.waitFor("END 3"));
		assertTrue(two.waitFor("END 3"));
	}

	@Test
	public void test09Quit() throws Exception {
		one.player.quit(2);
		assertTrue(host.waitFor("gs QUIT 2"));
		assertTrue(host.waitFor("QUIT 2"));
		assertTrue(two.waitFor("QUIT 2"));
	}

	@Test
	public void test10RemovePlayer() throws Exception {
		// Cleared so the check after it sees only what removeActorSession records; that check does
		// not wait, so QUIT must be recorded before the call returns.
		host.log.removeAllElements();
		assertTrue(host.getSAI().removeActorSession(2));
		assertTrue(host.log.contains("gs QUIT 2"));
		// An ASID with no session gives false.
		assertFalse(host.getSAI().removeActorSession(9));
		Hashtable h = new Hashtable();
		h.put("move", "g7");
		// Data from the host's player still reaches ASID 3 after the removal.
		host.player.sendData(1, h);
		assertTrue(two.waitFor("DATA 1 {move=g7}"));
	}

	@Test
	public void test11Close() throws Exception {
		// destroy() runs on its own thread with a 10 s limit, so a hang fails the test instead of
		// stalling the run.
		Thread destroy = new Thread(() -> one.player.destroy());
		destroy.start();
		destroy.join(10000);
		assertFalse("destroy() returns after quitting", destroy.isAlive());
		BTServer bts = host.getSAI().getBTServer();
		Vector queue = bts.getQueue();
		// The BTServer's queue holds the two open connections; their positions are read before and
		// after the first is removed.
		StreamConnection first = (StreamConnection) queue.elementAt(0);
		StreamConnection second = (StreamConnection) queue.elementAt(1);
		assertEquals(1, bts.indexConnection(second));
		assertEquals(0, bts.indexConnection(first));
		assertEquals(2, queue.size());
		// Removing position 0 shifts the second connection to 0, and the stream there is then the
		// one held by actor session 3.
		bts.removeConnections(0);
		assertEquals(-1, bts.indexConnection(first));
		assertEquals(0, bts.indexConnection(second));
		assertSame(bts.getDataOutputStream(0), host.getSAI().getActorSession(3).getDos());
		BlueCoveImpl.setThreadBluetoothStackID(hostStack);
		// Channel 1 on the host's address; after destroy() the queue is empty and connecting to it
		// must fail.
		String service = "btspp://" + LocalDevice.getLocalDevice().getBluetoothAddress() + ":1";
		bts.destroy();
		assertEquals(0, queue.size());
		// The attempt comes from a new device, not from the host's stack.
		BlueCoveImpl.setThreadBluetoothStackID(newDevice());
		try {
			Connector.open(service).close();
			fail("a client still connects after destroy()");
		} catch (IOException expected) {
		}
	}
}
