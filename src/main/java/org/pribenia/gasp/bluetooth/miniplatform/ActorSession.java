/*
 * Represents one actor of a session. For the local id (SubApplicationInstance._LOC_ASID) it only
 * holds an events vector and starts no thread. For any other id it takes the streams stored at a
 * BTServer index and starts a reader thread. That thread reads int code and int asid headers,
 * decodes a hashtable for DATA through CustomTypes, and passes pooled events to BTServer.addEvent.
 * putEvent posts events into the same queue without using any stream.
 */
package org.pribenia.gasp.bluetooth.miniplatform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ActorSession implements Runnable{

	/***********************************************************
	------------------------	Variables 	-------------------
	************************************************************/
	private BTServer bts;
	private CustomTypes ct;
	private DataOutputStream dos;
	private DataInputStream dis;


	private int aSID;
	private String pseudo;
	private boolean isPseudoModified;
	private boolean isBTdevice;
	private Thread threadAs;
	public Vector events;
	public boolean bornToBeAlive;
	public boolean isActived=false;

	/**
	 * index must match an existing entry in the BTServer stream vectors; for the local id it is
	 * ignored and dos/dis stay null.
	 */
	public ActorSession(BTServer bts, CustomTypes ct, int index, int aSID) {
		this.bts=bts;
		this.ct=ct;
		this.aSID=aSID;
		this.bornToBeAlive=true;

		if(aSID==SubApplicationInstance._LOC_ASID){
			this.events=new Vector();
		}else{
			this.dos=bts.getDataOutputStream(index);
			this.dis=bts.getDataInputStream(index);

			// The thread starts inside the constructor, so run can begin reading before the caller
			// gets the object back.
			this.threadAs=new Thread(this);
			this.threadAs.start();
		}
	}

	public void run() {
		try{
			int code=0;
			int asid=0;

			// destroy only takes effect here, after the blocking readInt calls return.
			while(bornToBeAlive){
				try{
					code=dis.readInt();
				}catch(IOException e){
					destroy();
					e.printStackTrace();
					return;
				}
				try{
					asid=dis.readInt();
				}catch(IOException e){
					destroy();
					e.printStackTrace();
					return;
				}
				Hashtable myHData=null;
				// Only DATA carries a hashtable, decoded right after the header. Other codes
				// leave `myHData` null.
				if(code==Event._DATA){
					Utils.logGASPBT("Data Event received by ActorSession "+aSID);
					try{
						myHData=ct.decodeData(dis);
					}catch(Exception e){
						destroy();
						e.printStackTrace();
						return;
					}
				}
				// JOIN, MYJOIN and QUIT are accepted whatever asid they carry. Any other code must
				// carry this session's id, or the thread stops reading.
				if(aSID==asid || code==Event._JOIN || code==Event._MYJOIN || code==Event._QUIT){
					Event ev=bts.getFreeEvent();
					// The event is stamped with this session's id, not the asid read, so a JOIN
					// carrying another id is still credited to this session.
					ev.setASID(aSID);
					ev.setCode(code);
					ev.setHashtable(myHData);
					bts.addEvent(ev);
				}else{
					Utils.logGASPBT("ActorSession ERREUR sur l'asid evenement ignoré " +
							code+" : "+asid);
					// Leaving here does not call destroy, so bornToBeAlive stays true.
					return;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void destroy(){
		bornToBeAlive=false;
	}

	/**
	 * For DATA the hashtable is copied, each key with its value. Other codes get a null
	 * hashtable.
	 */
	public void putEvent(int code, int aSID, Hashtable hashtable){
		Event ev=bts.getFreeEvent();
		ev.setCode(code);
		ev.setASID(aSID);

		Hashtable hasht=new Hashtable();
		if(code==Event._DATA){
			// For DATA, hashtable must be non-null because keys() is called on it.
			Enumeration e=hashtable.keys();
			while(e.hasMoreElements()){
				Object key=e.nextElement();
				hasht.put(key, hashtable.get(key));
			}
			ev.setHashtable(hasht);
		}else{
			ev.setHashtable(null);
		}
		this.bts.addEvent(ev);
	}

	public int getActorSessionID() {
		return aSID;
	}

	public int getApplicationID() {
		return aSID;
	}

	public DataOutputStream getDos() {
		return dos;
	}

	public String getPseudoName() {
		return pseudo;
	}

	public boolean isBTdevice() {
		return isBTdevice;
	}

	public boolean isPseudoHasModified() {
		return isPseudoModified;
	}

	/**
	 * The reader thread compares incoming asids against this field and stamps it on events, so
	 * changing it affects the running thread.
	 */
	public void setActorSessionID(int aSID) {
		this.aSID = aSID;
	}

	public void setBTdevice(boolean isBTdevice) {
		this.isBTdevice = isBTdevice;
	}

	/**
	 * Only replaces the output side; the reader keeps the input stream taken in the constructor.
	 */
	public void setDos(DataOutputStream dos) {
		this.dos = dos;
	}

	public void setPseudoName(String pseudo) {
		this.pseudo = pseudo;
	}
	
	public int getASID(){
		return this.aSID;
	}

}
