/*
 * Plays a game's part in the tests: it answers the App calls with its own lists and bounds,
 * encodes hashtables as string pairs, and holds a Player and a Host whose callbacks each append
 * one line to log. record and waitFor use that Vector as their lock, so a test thread can block
 * until a platform thread records the line it expects. minA and maxA can change between steps, and
 * shows counts calls to show().
 */
package org.pribenia.gasp.bluetooth.miniplatform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.List;

/**
 * The caller's part, as a game does it: App and CustomTypes, a player and the host logic, each
 * recording what it gets as one line, e.g. "DATA 2 {move=d5}".
 */
public class TestGame implements App, CustomTypes {

	final boolean server;
	final Vector log = new Vector();
	final List serverList = new List("Servers", List.IMPLICIT);
	final List clientList = new List("Clients", List.IMPLICIT);
	/**
	 * The bounds are read on each getMinA and getMaxA call, so a test can change them while a
	 * session runs.
	 */
	int minA = 2, maxA = 3, shows;
	Player player;
	SubApplicationInstance sai;

	TestGame(boolean server) {
		this.server = server;
		this.player = new Player(this);
	}

	void record(String line) {
		// notifyAll wakes every thread blocked in waitFor so it rechecks the log.
		synchronized (log) {
			log.addElement(line);
			log.notifyAll();
		}
	}

	/** Waits up to 30 s for a line to be recorded. */
	boolean waitFor(String line) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		synchronized (log) {
			while (!log.contains(line) && System.currentTimeMillis() < end)
				log.wait(200);
			return log.contains(line);
		}
	}

	public void show() { shows++; }
	public List getServerList() { return serverList; }
	public List getClientDevicesList() { return clientList; }
	public GASPClient getClient() { return player; }
	public SubApplicationInstance getSAI() { return sai; }
	public boolean isServer() { return server; }
	public int getMinA() { return minA; }
	public int getMaxA() { return maxA; }

	/**
	 * Writes the count, then each key and value as UTF strings; an empty table writes only the int
	 * 0.
	 */
	public void encodeData(Hashtable h, DataOutputStream dos) throws Exception {
		dos.writeInt(h.size());
		for (Enumeration e = h.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			dos.writeUTF(key);
			dos.writeUTF((String) h.get(key));
		}
	}

	public Hashtable decodeData(DataInputStream dis) throws Exception {
		Hashtable h = new Hashtable();
		for (int n = dis.readInt(); n > 0; n--)
			h.put(dis.readUTF(), dis.readUTF());
		return h;
	}

	class Player extends GASPClient {
		Player(App app) { super(app, TestGame.this); }
		public void initCustomTypes() {}
		/**
		 * Records before joining; SessionTest's join waits for this line.
		 */
		public void startApp() { record("startApp"); joinAI(0, 0); }
		public void onDataEvent(int aid, Hashtable h) { record("DATA " + aid + " " + h); }
		public void onEndEvent(int aid) { record("END " + aid); }
		public void onJoinEvent(int aid) { record("JOIN " + aid); }
		/**
		 * Stores the ASID through setASID before recording it.
		 */
		public void onMyJoinEvent(int aid) { setASID(aid); record("MYJOIN " + aid); }
		public void onQuitEvent(int aid) { record("QUIT " + aid); }
		public void onStartEvent(int aid) { record("START " + aid); }
	}

	/** The host logic: records each event as "gs ..." and relays DATA to every session. */
	class Host extends GASPServer {
		public void onDataEvent(Event e) {
			// Hashtable's toString gives lines such as "gs DATA 2 {move=d5}", the form the tests
			// match.
			record("gs DATA " + e.getASID() + " " + e.getHashtable());
			for (int i = 0; i < appIns.actorSessionSize(); i++)
				sendDataTo(((ActorSession) appIns.getActorSessions().elementAt(i)).getASID(), e);
		}
		public void onEndEvent(Event e) { record("gs END " + e.getASID()); }
		public void onJoinEvent(Event e) { record("gs JOIN " + e.getASID()); }
		public void onMyJoinEvent(Event e) { record("gs MYJOIN " + e.getASID()); }
		public void onQuitEvent(Event e) { record("gs QUIT " + e.getASID()); }
		public void onStartEvent(Event e) { record("gs START " + e.getASID()); }
	}
}
