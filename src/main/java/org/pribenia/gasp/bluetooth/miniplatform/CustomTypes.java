/*
 * Codec for DATA payloads; decodeData must consume exactly what encodeData wrote, since the next
 * header follows.
 */
package org.pribenia.gasp.bluetooth.miniplatform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

public interface CustomTypes {

	public void encodeData(Hashtable hashtable, DataOutputStream dos) throws Exception;

	public Hashtable decodeData(DataInputStream dis) throws Exception;

}
