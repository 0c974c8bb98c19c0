/*
 * Carries one session event as a mutable triple of type code, actor-session ID and optional data
 * table; the no-argument constructor and setters let one instance be refilled and reused.
 */
package org.pribenia.gasp.bluetooth.miniplatform;

import java.util.Hashtable;

/**
 * <code>Event</code> contient les évènements s'appliquants sur une session donnée.
 *
 */
public class Event
{
  public final static int _JOIN = 1;
  public final static int _START = 2;
  public final static int _END = 3;
  public final static int _QUIT = 4;
  public final static int _DATA = 5;
  // Evenement spécialisé fils -> serveur pour contrer l'erreur de
  // qui vient de m'envoyer cette donnée
  public final static int _MYJOIN = 11;

  private int code;
  private Hashtable data;
  private int aSID;

  public Event(int code, int aSID, Hashtable data)
  {
    this.code = code;
    this.aSID = aSID;
    this.data = data;
  }

  public Event()
  {
    // Zero matches none of the event codes above, so an event built this way has no meaning until
    // setCode or init fills it.
    this.code = 0;
    this.aSID = 0;
    this.data = null;
  }

  /**
   * Copies references only, so both events share the same Hashtable, and later changes to its
   * entries show in both.
   */
  public void init(Event e)
  {
    this.code = e.code;
    this.aSID = e.aSID;
    this.data = e.data;
  }

  public int getCode()
  {
    return this.code;
  }

  public int getASID()
  {
    return this.aSID;
  }

  public Hashtable getHashtable()
  {
    return this.data;
  }

  public void setASID(int i)
  {
    this.aSID = i;
  }

  public void setCode(int code)
  {
    this.code = code;
  }

  public void setHashtable(Hashtable data)
  {
    this.data = data;
  }
}
