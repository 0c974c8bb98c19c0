/*
 * Host application contract: display, two lcdui lists, the client, the SubApplicationInstance,
 * server role and getMinA/getMaxA.
 */
package org.pribenia.gasp.bluetooth.miniplatform;

import javax.microedition.lcdui.List;

public interface App {
	
	public void show();
	
	public List getServerList();
	
	public List getClientDevicesList();
	
	public GASPClient getClient();
	
	public SubApplicationInstance getSAI();

	public boolean isServer();
	
	public int getMinA();
	public int getMaxA();

}
