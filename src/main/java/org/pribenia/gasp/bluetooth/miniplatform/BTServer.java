package org.pribenia.gasp.bluetooth.miniplatform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.ServiceRegistrationException;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Accepts clients on its own thread. It keeps each connection, input and output in three parallel
 * vectors that share one index.
 */
public class BTServer implements Runnable{

	public SubApplicationInstance sai;
	private Thread connect;
	private LocalDevice localDevice;
	private  StreamConnectionNotifier notifier;
	/**
	 * queue, queueDIS and queueDOS must stay equal in length and order. Index i in each is the
	 * same client.
	 */
	private Vector queue;
	private Vector queueDIS; 
	private Vector queueDOS;
	private CustomTypes ct;
	public Vector events;
	private Vector freeEvent;
	// BT UUID
	private final UUID serviceUUID = new UUID("F0E0D0C0B0A000908070605040302010", false);
	private ServiceRecord sr;
	// set by destroy, so the accept loop ends
	private boolean closed = false;


	public BTServer(SubApplicationInstance s, CustomTypes c){

		Utils.logGASPBT("BTServer instanciation");
		this.sai=s;
		this.ct=c;
		this.events=new Vector();
		this.queue=new Vector();
		this.queueDIS=new Vector();
		this.queueDOS=new Vector();
		this.freeEvent=new Vector();

		this.connect=new Thread(this);
		this.connect.start();
	}

	public void run(){

		//get the local device instance
		try{
			localDevice=LocalDevice.getLocalDevice();	
		}catch(BluetoothStateException e){
			Utils.logGASPBT("Failed to get the local device");
			e.printStackTrace();
			return;
		}

		//set the device to make itself visible to an other device
		try{
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		}catch(BluetoothStateException e){
			Utils.logGASPBT("Failed to set the discoverable mode");
			e.printStackTrace();
		}

		StringBuffer url =new StringBuffer("btspp://");
		url.append("localhost").append(":");
		url.append(serviceUUID.toString());
		url.append(";name=Test");
		url.append(";authorize=false");
		//create the notifier
		try{
			notifier=(StreamConnectionNotifier) Connector.open(url.toString());
		}catch(IOException e){
			Utils.logGASPBT("Failed to create the notifier");
			e.printStackTrace();
			return;
		}

		//ask for the ServiceRecord provided by the server
		sr=localDevice.getRecord(notifier);

		//attach an empty data sequence as attribute 0x1970 of the service record
		DataElement de=new DataElement(DataElement.DATSEQ);
		// Clients ask for this attribute in their service search, so the record is updated to
		// publish it.
		sr.setAttributeValue(0x1970,de);

		try{
			localDevice.updateRecord(sr);
		}catch(ServiceRegistrationException e){
			Utils.logGASPBT("Can't record service on local device"+e);
			return;
		}

		//enter very simplistic connect loop to 
		//wait for connection
		StreamConnection conn=null;

		while(true){

			//accept and open
			try{
				// Blocks until a client connects. A failed accept is retried, unless destroy closed
				// the notifier.
				conn = notifier.acceptAndOpen();
			}catch (IOException e){
				if(this.closed)
					return;
				continue;
			}
			if(this.queue.indexOf(conn)<0){
				this.queue.addElement(conn);

				DataInputStream in=null;
				DataOutputStream out=null;
				try{
					in = conn.openDataInputStream();
					out = conn.openDataOutputStream();
				}catch(IOException e){
					Utils.logGASPBT("Failed to open the DataI/OStreams");
					e.printStackTrace();
				}

				// Added even when null, so the three vectors keep the same indices.
				this.queueDIS.addElement(in);
				this.queueDOS.addElement(out);

				// A client whose streams did not open is dropped before its name is read.
				if(in==null || out==null){
					this.removeConnections(this.queue.size()-1);
					continue;
				}

				// Blocks the accept loop until the client sends its name.
				getClientDeviceName(in);

				//if the number of active connections is reached 
				if(this.queue.size() == sai.maxA-1){
					//set the discoverable mode to NO_DISCOVERABLE to rejct the further clients
					try{
						localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
					}catch(BluetoothStateException e){
						Utils.logGASPBT("Failed to set the discoverable mode to NO_DISCOVERABLE");
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Cleared before pooling, so reused events carry no stale data.
	 */
	public void setFreeEvent(Event ev){
		ev.setASID(0);
		ev.setCode(0);
		ev.setHashtable(null);
		synchronized (this.freeEvent){
			this.freeEvent.addElement(ev);
		}
	}

	public Event getFreeEvent(){
		if(this.freeEvent.isEmpty()){
			return new Event();
		}else{
			synchronized (this.freeEvent) { 
				Event e=(Event) this.freeEvent.firstElement(); 
				this.freeEvent.removeElementAt(0);
				return e; 
			} 
		}
	}

	private void getClientDeviceName(DataInputStream dis){
		String name=null;
		try{
			name = dis.readUTF();
		}catch(IOException e){
			Utils.logGASPBT("Failed to read the name of a client device");
			e.printStackTrace();
		}
		this.sai.addDeviceToList(name);  
	}

	public Vector getQueue(){
		return this.queue;
	}
	public int indexConnection(StreamConnection conn){
		for(int i=0; i< this.queue.size();i++){
			if(this.queue.elementAt(i) == conn){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Closes the connection and both streams that opened, logging any failure. It then removes all
	 * three entries at the same index so the vectors stay aligned.
	 */
	public void removeConnections(int index){

		try{
			((StreamConnection) this.queue.elementAt(index)).close();
		}catch(IOException e){
			Utils.logGASPBT("Failed to close the StreamConnection at index "+index);
			e.printStackTrace();
		}
		try{
			if(this.queueDIS.elementAt(index)!=null)
				((DataInputStream) this.queueDIS.elementAt(index)).close();
		}catch(IOException e){
			Utils.logGASPBT("Failed to close the DataInputStream at index "+index);
			e.printStackTrace();
		}
		try{
			if(this.queueDOS.elementAt(index)!=null)
				((DataOutputStream) this.queueDOS.elementAt(index)).close();
		}catch(IOException e){
			Utils.logGASPBT("Failed to close the DataOutputStream at index "+index);
			e.printStackTrace();
		}

		this.queue.removeElementAt(index);
		this.queueDIS.removeElementAt(index);
		this.queueDOS.removeElementAt(index);
	}

	public void destroy(){
		// closing the notifier stops the accept loop
		this.closed=true;
		try{
			if(this.notifier!=null)
				this.notifier.close();
		}catch(IOException e){
			Utils.logGASPBT("Failed to close the notifier");
			e.printStackTrace();
		}
		// go backwards since removeConnections shrinks the queues
		for(int i=this.queue.size()-1 ; i>=0;i--){
			this.removeConnections(i);
		}
	}


	/**
	 * A DATA event with a null or empty hashtable, or with no ct, sends nothing, not even the
	 * header. Other write failures are logged and the remaining steps still run.
	 */
	public void sendData(DataOutputStream dos, Event ev){

		int code=ev.getCode();
		int aSID=ev.getASID();
		if(code==Event._DATA){
			if(ev.getHashtable()==null)
				return;
			if(ev.getHashtable().size()==0)
				return;
			if(ct==null)
				return;			
		}

		try {
			dos.writeInt(code);
		} catch (IOException e) {
			Utils.logGASPBT("Failed to send the code");
			e.printStackTrace();
		}
		try {
			dos.writeInt(aSID);
		} catch (IOException e) {
			Utils.logGASPBT("Failed to send the aSID");
			e.printStackTrace();
		}

		if(code==Event._DATA){
			try {
				ct.encodeData(ev.getHashtable(), dos);
			} catch (Exception e) {
				Utils.logGASPBT("Failed to send the data");
				e.printStackTrace();
			}
		}
		try {
			dos.flush();
		} catch (IOException e) {
			Utils.logGASPBT("Failed to flush the DataOutputStream");
			e.printStackTrace();
		}
	}

	public Vector getEvents(){
		return this.events;
	}

	public void addEvent(Event e){
		// Notify wakes one thread waiting on `events`. Waiters must synchronize on that vector.
		synchronized(this.events){
			this.events.addElement(e);
			this.events.notify();
		}
	}

	public ActorSession clientServerAS() {
		// Assumes session 0 of sai is the server's own session.
		return (ActorSession) this.sai.getActorSessions().elementAt(0);
	}

	/**
	 * The index is the accept order, shared with queue and queueDIS.
	 */
	public DataOutputStream getDataOutputStream(int index){
		return (DataOutputStream) this.queueDOS.elementAt(index);
	}

	public DataInputStream getDataInputStream(int index){
		return (DataInputStream) this.queueDIS.elementAt(index);
	}

	public String getMyName(){
		try {
			return LocalDevice.getLocalDevice().getFriendlyName();
		} catch (BluetoothStateException e) {
			Utils.logGASPBT("BTServer failed to get my name");
			e.printStackTrace();
		}
		return null;
	}

}
