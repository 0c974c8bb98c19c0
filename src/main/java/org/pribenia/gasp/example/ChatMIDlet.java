/*
 * Runs a chat between phones on the GASP mini platform through MIDP screens: a role list, a list
 * of hosts found, a list of connected devices, and a game form with a message field. commandAction
 * moves the user from one screen to the next and hands each choice to the platform. The inner
 * Player turns the form's commands into GASPClient calls and appends each event it receives to the
 * form. On the host, the SubApplicationInstance is built with the Relay logic, which sends every
 * data event on to each actor session. Messages travel as string-to-string hashtables, written by
 * encodeData and read back by decodeData.
 */
package org.pribenia.gasp.example;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.pribenia.gasp.bluetooth.miniplatform.ActorSession;
import org.pribenia.gasp.bluetooth.miniplatform.App;
import org.pribenia.gasp.bluetooth.miniplatform.CustomTypes;
import org.pribenia.gasp.bluetooth.miniplatform.Event;
import org.pribenia.gasp.bluetooth.miniplatform.GASPClient;
import org.pribenia.gasp.bluetooth.miniplatform.GASPServer;
import org.pribenia.gasp.bluetooth.miniplatform.SubApplicationInstance;

/**
 * Example game on the mini platform: one phone hosts, the others join, and every message sent is
 * shown on all of them.
 */
public class ChatMIDlet extends MIDlet implements App, CustomTypes, CommandListener {

	private Display display;
	/**
	 * Index 0 is the host choice, which commandAction reads to set the role.
	 */
	private List roles = new List("GASP chat", List.IMPLICIT, new String[] { "Host", "Join" }, null);
	private List servers = new List("Hosts found", List.IMPLICIT);
	private List clients = new List("Devices connected", List.IMPLICIT);
	private Form game = new Form("Game");
	private TextField message = new TextField("Message", "", 64, TextField.ANY);
	private Command start = new Command("Start", Command.SCREEN, 1);
	private Command send = new Command("Send", Command.SCREEN, 2);
	private Command end = new Command("End", Command.SCREEN, 3);
	private Command quit = new Command("Quit", Command.SCREEN, 4);

	/**
	 * Set by the role choice and false until one is picked; the platform reads it through
	 * isServer.
	 */
	private boolean server;
	private Player player;
	private SubApplicationInstance sai;

	protected void startApp() {
		// startApp runs again after a pause, and without this guard the field and commands would
		// be added to the form a second time.
		if (display != null)
			return;
		display = Display.getDisplay(this);
		roles.setCommandListener(this);
		servers.setCommandListener(this);
		clients.setCommandListener(this);
		game.append(message);
		game.addCommand(start);
		game.addCommand(send);
		game.addCommand(end);
		game.addCommand(quit);
		display.setCurrent(roles);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void commandAction(Command c, Displayable d) {
		if (d == roles) {
			// Any choice other than index 0 makes this phone a client.
			server = roles.getSelectedIndex() == 0;
			player = new Player();
			// The game form's commands go to the player, not to this listener.
			game.setCommandListener(player);
			if (server) {
				// The bounds 2 and 4 given here match getMinA and getMaxA.
				sai = new SubApplicationInstance(this, player, new Relay(), 2, 4, this);
				// The host's own player joins at once through joinAI(0, 0).
				player.startApp();
				display.setCurrent(game);
			} else {
				display.setCurrent(servers);
			}
		} else if (d == servers) {
			display.setCurrent(game);
			// The form is shown first, then the index of the chosen host is passed to the player.
			player.deviceSelected(servers.getSelectedIndex());
		} else if (d == clients) {
			// Admits the device chosen in the connected list as a new actor session.
			sai.createNewActorSession(clients.getSelectedIndex());
			display.setCurrent(game);
		}
	}

	/**
	 * Shows the list of connected devices, from which commandAction admits the chosen one.
	 */
	public void show() {
		display.setCurrent(clients);
	}

	public List getServerList() {
		return servers;
	}

	public List getClientDevicesList() {
		return clients;
	}

	public GASPClient getClient() {
		return player;
	}

	public SubApplicationInstance getSAI() {
		return sai;
	}

	public boolean isServer() {
		return server;
	}

	public int getMinA() {
		return 2;
	}

	public int getMaxA() {
		return 4;
	}

	/**
	 * Writes the entry count, then each key and value as UTF strings, so {text=hi} becomes the int
	 * 1, "text", "hi"; a value that is not a String fails the cast.
	 */
	public void encodeData(Hashtable hashtable, DataOutputStream dos) throws Exception {
		dos.writeInt(hashtable.size());
		for (Enumeration e = hashtable.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			dos.writeUTF(key);
			dos.writeUTF((String) hashtable.get(key));
		}
	}

	public Hashtable decodeData(DataInputStream dis) throws Exception {
		Hashtable hashtable = new Hashtable();
		// Reads the count that encodeData wrote first; a count of zero or less gives an empty
		// table.
		for (int i = dis.readInt(); i > 0; i--) {
			hashtable.put(dis.readUTF(), dis.readUTF());
		}
		return hashtable;
	}

	/** This phone's player: the game screen's commands, and one line on it for each event. */
	private class Player extends GASPClient implements CommandListener {

		/**
		 * ASID of this player, 0 until onMyJoinEvent stores the one it is given; every command
		 * below sends it.
		 */
		private int id;

		Player() {
			super(ChatMIDlet.this, ChatMIDlet.this);
		}

		public void initCustomTypes() {
		}

		public void startApp() {
			joinAI(0, 0);
		}

		public void commandAction(Command c, Displayable d) {
			if (c == start) {
				startAI(id);
			} else if (c == send) {
				Hashtable h = new Hashtable();
				// The text goes under the key "text", which onDataEvent reads back.
				h.put("text", message.getString());
				sendData(id, h);
			} else if (c == end) {
				endAI(id);
			} else if (c == quit) {
				quit(id);
			}
		}

		public void onDataEvent(int aid, Hashtable h) {
			game.append("DATA from " + aid + ": " + h.get("text") + "\n");
		}

		public void onEndEvent(int aid) {
			game.append("END " + aid + "\n");
		}

		public void onJoinEvent(int aid) {
			game.append("JOIN " + aid + "\n");
		}

		public void onMyJoinEvent(int aid) {
			id = aid;
			game.append("MYJOIN " + aid + "\n");
		}

		public void onQuitEvent(int aid) {
			game.append("QUIT " + aid + "\n");
		}

		public void onStartEvent(int aid) {
			game.append("START " + aid + "\n");
		}
	}

	/** The host's logic: each message goes to every session. */
	private class Relay extends GASPServer {

		public void onDataEvent(Event e) {
			// The loop does not skip the sender, so the message returns to its own session as well
			// as to all the others.
			for (int i = 0; i < appIns.actorSessionSize(); i++) {
				sendDataTo(((ActorSession) appIns.getActorSessions().elementAt(i)).getASID(), e);
			}
		}

		public void onEndEvent(Event e) {
		}

		public void onJoinEvent(Event e) {
		}

		public void onMyJoinEvent(Event e) {
		}

		public void onQuitEvent(Event e) {
		}

		public void onStartEvent(Event e) {
		}
	}
}
