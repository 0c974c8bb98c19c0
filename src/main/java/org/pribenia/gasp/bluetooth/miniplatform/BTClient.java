package org.pribenia.gasp.bluetooth.miniplatform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Client side. Its thread finds devices, waits for the user's pick, searches the service,
 * connects, sends its name, then reads events until closed.
 */
public class BTClient implements Runnable, DiscoveryListener {

	private GASPClient parent;
	private Thread myThread;

	/**
	 * Must equal the UUID the server registers, or the service search finds nothing.
	 */
	private static final UUID SERVICE_UUID = new UUID("F0E0D0C0B0A000908070605040302010", false);

	private LocalDevice localDevice; // local device
	private DiscoveryAgent discoveryAgent;
	private int selectedDevice = -1;

	private UUID[] uuid;
	private Vector devices; // visible devices
	private int searchID; // bluetooth service search id
	private Vector records; // found BT service records
	/**
	 * The server sets attribute 0x1970 on its service record.
	 */
	private int[] attrSet = { 0x1970 };
	private int discType;

	// set when the client is asked to stop
	private boolean closed = false;

	// input ans output streams
	private DataOutputStream dos;
	private DataInputStream dis;

	private StreamConnection conn;

	private Vector freeEvent;
	public Vector events;

	// used to cancel inquiries/services searches
	private short stage;
	/**
	 * `stage` tells cancelSearch which search is running.
	 */
	private static final short _SERVICESEARCH = 0x01;
	private static final short _DEVICESEARCH = 0x02;

	public BTClient(GASPClient parent) {
		this.parent = parent;

		this.devices = new Vector();
		this.records = new Vector();
		this.freeEvent = new Vector();
		this.events = new Vector();

		this.uuid = new UUID[1];
		this.uuid[0] = SERVICE_UUID;
		closed = false;

		myThread = new Thread(this);
		myThread.start();
	}

	public void closeConnection() {
		try {
			this.conn.close();
			this.dis.close();
			this.dos.close();
		} catch (IOException e) {
			Utils.logGASPBT("BTCLient closeConnection : unable to close connection" + e);
			e.printStackTrace();
		}
	}

	public int getDevicesNumber() {
		return this.devices.size();
	}

	public String getDeviceName(int d) {
		if(d >=0 && d<=devices.size()-1)
			try {
				return ((RemoteDevice) devices.elementAt(d)).getFriendlyName(true);
			} catch (IOException e) {
				Utils.logGASPBT("BTCLient getDeviceName : unable to fetch remoteDevice name" + e);
				e.printStackTrace();
			}
		return null;
	}

	/**
	 * Fields are cleared before pooling, so a reused event carries no stale data.
	 */
	public void setFreeEvent(Event ev) {
		ev.setASID(0);
		ev.setCode(0);
		ev.setHashtable(null);
		synchronized (this.freeEvent) {
			this.freeEvent.addElement(ev);
		}
	}

	/**
	 * Pooled events are reused first-in first-out. An empty pool yields a new Event.
	 */
	public Event getFreeEvent() {
		if (this.freeEvent.isEmpty()) {
			return new Event();
		} else {
			synchronized (this.freeEvent) {
				Event e = (Event) this.freeEvent
				.firstElement();
				this.freeEvent.removeElementAt(0);
				return e;
			}
		}
	}

	public void run() {
		boolean gaspBTInitialized = false;

		try {
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
			gaspBTInitialized = true;
		} catch (Exception e){
			Utils.logGASPBT("BT cannot be initialized : "+e);
		}

		if (!gaspBTInitialized) {
			return;
		}
		
		// Order matters: the server reads the name right after accepting, so sendMyName must be
		// the first write, and events are read only after that.
		this.findSomeone();
		this.openConnection();
		// openConnection destroys the client when it has no streams: end here.
		if (this.closed) {
			return;
		}
		this.sendMyName();
		this.parent.startApp();
		this.wait4Events();

		Utils.logGASPBT("BTClient The thread die");
	}

	// discovery listener methods
	public void deviceDiscovered(RemoteDevice remDevice, DeviceClass cod) {
		// An inquiry may report a device twice. Each is kept once, so list indices stay stable for
		// setSelectedDevice.
		if (devices.indexOf(remDevice) < 0) {
			devices.addElement(remDevice);
		}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] serRecs) {
		for (int i = 0; i < serRecs.length; i++) {
			records.addElement(serRecs[i]);
		}

	}

	/**
	 * Wakes the thread waiting in searchDevices, which then reads discType.
	 */
	public void inquiryCompleted(int discType) {
		this.discType = discType;
		// notify
		synchronized (this) {
			this.notify();
		}
	}

	public void serviceSearchCompleted(int transactionID, int respCode) {
		int s = -1;

		// Only the tracked transaction wakes the waiter. Completions for any other id return
		// without notifying.
		if (searchID == transactionID) {
			s = _SERVICESEARCH;
		}

		if (s != -1) {
			searchID = -1;
		}

		if (searchID != -1) {
			return;
		}

		// notify to the requiring thread
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * Wire format: code, asid, and for DATA the hashtable encoded by customTypes, then one
	 * flush. A write failure destroys both this client and the parent.
	 */
	public void sendData(int code, int asid, Hashtable hashtable) {

		try {
			this.dos.writeInt(code);
			this.dos.writeInt(asid);
		} catch (IOException e) {
			Utils.logGASPBT("BTClient SendData : IO Error while sendind data");
			e.printStackTrace();
			this.destroy();
			parent.destroy();
			return;
		}

		if (code == Event._DATA) {
			try {
				this.parent.customTypes.encodeData(hashtable, dos);

			} catch (Exception e) {
				Utils.logGASPBT("BTClient SendData : error while encoding/sending hashtable to te send");
				e.printStackTrace();
			}
		}

		try {
			this.dos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			this.destroy();
			parent.destroy();
		}
	}

	/**
	 *  Asks BTClient to search the devices
	 */
	public void requestSearch() {
		// Wakes findSomeone from whichever wait it is in.
		synchronized (this){
			this.notify();
		}
	}

	/**
	 *  Main search algorithm for BT communication, it searches for devices then 
	 *  for the desired service, once found a connection is etablished
	 */
	private synchronized void findSomeone(){
		// Synchronized, so the wait calls here and in searchDevices and searchServices hold the
		// monitor. Listener callbacks and destroy notify it.
		boolean search = false;
		
		while (!closed) {
			// The first pass searches at once. Later passes wait for requestSearch.
			if(search){	// skip waiting the first time the thread is started
				try {
					this.wait(); // the thread wait here until a new search is requested
				} catch (InterruptedException e) {
					Utils.logGASPBT("BTClient: prematured wake up"+e);
					return;
				}
			}
			
			search = true;
			
			if(closed)
				return;

			if (!searchDevices()) {
				Utils.logGASPBT("GASPBT (findsomeone) : devices search error");
				break;
			}

			// No device: loop back and wait for a new request.
			if (devices.size() == 0) {
				Utils.logGASPBT("GASPBT (findsomeone) : no devices found");
				continue;
			}

			// The user's choice must be stored with setSelectedDevice before this thread is
			// notified.
			this.parent.selectDevice();
			
			try {
				this.wait(); // the thread wait here until Devices are displayed to user
			} catch (InterruptedException e) {
				Utils.logGASPBT("GASPBT (findsomeone) : prematured wake up");
				e.printStackTrace();
			}
			
			// cancel search has been called
			if(this.selectedDevice<0){
				this.destroy();
				return;
			}

			if (!searchServices()) {
				Utils.logGASPBT("GASPBT (findsomeone) : service search error");
				break;
			}

			if (records.size() == 0) {
				Utils.logGASPBT("GASPBT (findsomeone) : no service found");
				continue;
			}
			
			// Only the first matching record is used.
			ServiceRecord rec = (ServiceRecord) records.elementAt(0);

			// make a connection
			try {
				// Connects without authentication or encryption, and without requiring the master
				// role.
				this.conn = (StreamConnection) Connector.open(rec
						.getConnectionURL(
								ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));

				if (this.conn == null) {
					Utils.logGASPBT("GASPBT (findsomeone) : connection creation failure");
				}
			} catch (IOException e) {
				Utils.logGASPBT("GASPBT (findsomeone) : connection creation IO error");
				continue;
			}

			this.closed = false;
			return;
		}
	}


	/**
	 * Signal the thread to die!
	 */
	void destroy(){

		synchronized (this){
			closed = true;
			this.notify();
		}

		try {
			// the thread cannot wait for itself
			if (Thread.currentThread() != this.myThread)
				this.myThread.join();
		} catch (InterruptedException ie) {}
	}

	/**
	* Stage 1 of activation: bluetooth service devices search
	* @return true if operation was successful, otherwise false
	*/
	private boolean searchDevices() {

		// Devices are cleared before each inquiry. An error or termination leaves the list empty,
		// so the caller sees no devices.
		stage = _DEVICESEARCH;
		devices.removeAllElements();

		try {
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException e) {
			// Once destroyed, closed is set, and the caller's loop exits on its next check.
			this.destroy();
			return true;
		}

		try {
			this.wait();
		} catch (InterruptedException e) {
			this.destroy();
			return false;
		}
	
		switch (discType) {
		case DiscoveryListener.INQUIRY_COMPLETED: {
			if (devices.size() == 0) {
				Utils.logGASPBT("no device found");
			}

			break;
		}
		case DiscoveryListener.INQUIRY_ERROR: {
			devices.removeAllElements();
			break;
		}
		case DiscoveryListener.INQUIRY_TERMINATED: {
			devices.removeAllElements();
			break;
		}
		default: {
			Utils.logGASPBT("system error: unexpected device discovery code: " + discType);
			this.destroy();

			return false;
		}
		}

		return true;
	}

	/**
	 * Search the service on the selected device
	 * 
	 * @return false if the search could not start, the wait was interrupted or the client was
	 * closed, otherwise true
	 */
	private boolean searchServices() {
		this.stage = _SERVICESEARCH;

		records.removeAllElements();

		RemoteDevice rd = (RemoteDevice) this.devices.elementAt(this.selectedDevice);

		try {
			searchID = discoveryAgent.searchServices(this.attrSet, this.uuid,
					rd, this);
		} catch (BluetoothStateException e) {
			Utils.logGASPBT("Can't search services for: "
					+ rd.getBluetoothAddress() + " due to " + e);
			searchID = -1;
			// no search runs, so no completion would wake the wait below
			return false;
		}

		// wait on the service search completion
		try {
			this.wait();
		} catch (InterruptedException e) {
			Utils.logGASPBT("Unexpected interuption: " + e);
			return false;
		}

		if (closed){
			return false;
		}

		return true;
	}

	/**
	 * Opens the input and output streams of the connection
	 */
	private void openConnection() {

		// open input and output streams
		if (conn != null) {
			try {
				this.dos = this.conn.openDataOutputStream();
				this.dis = this.conn.openDataInputStream();
			} catch (IOException e) {
				Utils.logGASPBT("BTClient (openConnection) : unable to open I/O streams");
				this.destroy();
				return;
			}
		}


		// Null streams, including when no connection was made, destroy the client.
		if (this.dos == null || this.dis == null) {
			Utils.logGASPBT("BTClient (openConnection) : unable to open I/O streams");
			this.destroy();
			return;
		}
	}

	/**
	 * Reads headers until closed. DATA is followed by an encoded hashtable. Each event goes
	 * straight to parent.onEvent on this thread.
	 */
	private void wait4Events() {
		try {
			int code = -1;
			int asid = -1;

			while (!closed) {
				Event ev = this.getFreeEvent();

				try {
					code = this.dis.readInt();
					asid = this.dis.readInt();
				} catch (IOException e) {
					this.destroy();
					e.printStackTrace();
					return;
				}

				ev.setCode(code);
				ev.setASID(asid);

				if (code == Event._DATA) {
					try {
						ev.setHashtable(this.parent.customTypes.decodeData(this.dis));
					} catch (Exception e) {
						this.destroy();
						e.printStackTrace();
						return;
					}
				}

				this.parent.onEvent(ev);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * This UTF string must be the first data written. BTServer reads it with readUTF right after
	 * accepting.
	 */
	private void sendMyName() {
		try {
			Utils.logGASPBT("BTClient Nom envoyé"+LocalDevice.getLocalDevice().getFriendlyName());
			dos.writeUTF(LocalDevice.getLocalDevice().getFriendlyName());
			dos.flush();
		} catch (BluetoothStateException e) {
			Utils.logGASPBT("BTClient fail to send my name BT");
			e.printStackTrace();
		} catch (IOException e) {
			Utils.logGASPBT("BTClient fail to send my name IO");
			e.printStackTrace();
		}

	}

	public void setSelectedDevice(int selectedDevice) {
		this.selectedDevice = selectedDevice;
	}

	public String getMyName() {
		try {
			return LocalDevice.getLocalDevice().getFriendlyName();
		} catch (BluetoothStateException e) {
			Utils.logGASPBT("BTClient fail get my name");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Stop the search of devices if a Cancel command was called
	 */
	public void cancelSearch() {
		// Cancels whichever search `stage` records. A service search is cancelled by its tracked
		// id.
		synchronized(this){

			if(this.stage == _DEVICESEARCH){
				discoveryAgent.cancelInquiry(this);
			} else if(this.stage == _SERVICESEARCH){
				discoveryAgent.cancelServiceSearch(searchID);
			}
		}
	}

}
