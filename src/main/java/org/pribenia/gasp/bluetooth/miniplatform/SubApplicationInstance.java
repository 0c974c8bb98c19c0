package org.pribenia.gasp.bluetooth.miniplatform;

import java.io.DataOutputStream;
import java.util.Vector;

/**
 * <code>SubApplicationInstance</code> est une application dans le mode client-serveur.
 *
 */
public class SubApplicationInstance implements Runnable
{
  private GASPServer gs;
  private GASPClient gc;
  private BTServer bts;
  public App main;

  public int maxA;
  public int minA;

  private boolean isRunning;

  /**
   * Liste des ActorSessions.
   */
  private Vector actorSessions;

  /**
   * File d'attente des événements à traiter par cette application.
   * Les événements sont déposés dans la file d'attente par la BTServer.
   * Récupérés par la SubApplicationInstance.
   */
  private Vector events;
  private CustomTypes ct;

  /**
   * Compteur d'identifiants des sessions.
   */
  private int aSID = 1;

  private ActorSession localActorSession;

  public final static int _LOC_ASID = 1;

  private Thread threadsai;

    public SubApplicationInstance(
        App main, GASPClient gc, GASPServer gs,
        int minA, int maxA, CustomTypes ct)
  {

    this.main=main;
    this.gs = gs;
    this.gc = gc;

    this.minA = minA;
    this.maxA = maxA;

    this.actorSessions = new Vector();
    this.events = new Vector();
    this.ct = ct;
    this.bts = new BTServer(this, ct);

    // The local session must be created first so it gets ID 1, which sendData delivers through
    // gc.onEvent instead of Bluetooth.
    this.localActorSession = new ActorSession(this.bts, ct, 0, aSID);
    this.main.getClient().setASID(aSID);
    this.aSID++;
    this.actorSessions.addElement(this.localActorSession);
    this.main.getClient().setMonAS(this.localActorSession);
    this.main.getClient().setSai(this);
    this.gs.appIns = this;
    this.isRunning = false;
    // The thread starts last because run immediately uses bts and the session list.
    this.threadsai = new Thread(this);
    this.threadsai.start();
  }

  /**
   * Queued events are drained before waiting, so none queued before start are lost. wait releases
   * bts.events, so whoever queues an event must notify on that object. An interrupt only logs the
   * error and the loop continues.
   */
  public void run()
  {
    this.isRunning = true;
    while(true)
    {
      synchronized(this.bts.events)
      {
          this.getEvents();
          try
          {
            this.bts.events.wait();
          }
          catch (InterruptedException e)
          {
            Utils.logGASPBT("SAI : (run) error while spleeping");
            e.printStackTrace();
          }
      }
    }
  }

  //--------------------------------------------------
  // Accesseurs

  public BTServer getBTServer()
  {
    return this.bts;
  }

  public int getMaxA()
  {
    return this.maxA;
  }

  public int getMinA()
  {
    return this.minA;
  }

  public int actorSessionSize()
  {
    return this.actorSessions.size();
  }

  public CustomTypes getEncoder()
  {
    return this.ct;
  }

  public boolean isRunningSAI()
  {
    return this.isRunning;
  }

  public Vector getActorSessions()
  {
    return this.actorSessions;
  }

  public void createNewActorSession(int appid)
  {
    // The reader starts in the constructor; holding bts.events keeps its first event (MYJOIN) from
    // being handled before the session is listed.
    synchronized (this.bts.events)
    {
      ActorSession cur = new ActorSession(this.bts, this.ct, appid,this.aSID);
      this.actorSessions.addElement(cur);
      this.aSID++;
    }
  }

  public ActorSession getActorSession(int aid)
  {
    // Matches on session ID, as removeActorSession does, since removing a session shifts the later
    // ones. Null when no session has that ID.
    for (int i = 0; i < this.actorSessions.size(); i++)
    {
      ActorSession cur = (ActorSession)this.actorSessions.elementAt(i);
      if (cur.getActorSessionID() == aid)
        return cur;
    }
    return null;
  }

  public boolean isActorSessionEmpty()
  {
    return this.actorSessions.isEmpty();
  }

  /**
   * Matches on session ID, not on position. Other sessions receive no QUIT from here, only
   * gs.onQuitEvent does. Returns false when no session has that ID.
   */
  public boolean removeActorSession(int appid)
  {
    ActorSession cur = null;
    for (int i = 0; i < this.actorSessions.size(); i++)
    {
      cur = (ActorSession)this.actorSessions.elementAt(i);
      if (cur.getActorSessionID() == appid)
      {
        // Supprime l'application concerné
        this.actorSessions.removeElementAt(i);
        // Appelle le onQuit défini par l'utilisateur
        Event e = this.bts.getFreeEvent();
        e.setASID(appid);
        e.setCode(Event._QUIT);
        this.gs.onQuitEvent(e);
        this.bts.setFreeEvent(e);
        return true;
      }
    }
    return false;
  }

  //--------------------------------------------------
  // Gestion des événements

  /**
   * Ajoute un additionnel à la liste des événements à traiter.
   *
   * @param e A ajouter.
   */
  public void addEvent(Event e)
  {
    this.bts.addEvent(e);
  }

  /**
   * Récupère les données de toute nature
   *
   */
  public void getEvents()
  {
    try
    {
        this.events = this.bts.events;
        // The event is removed before dispatch, so an event whose handler throws is not run again.
        // The catch sits outside the loop, so an exception stops this pass; the remaining events
        // wait for the next wake-up.
        while (this.events.size() > 0)
        {
          Event e = (Event)this.events.elementAt(0);
          this.events.removeElementAt(0);
          switch (e.getCode())
          {
            case Event._JOIN:
              this.onJoinEvent(e);
              break;
            case Event._DATA:
              this.onDataEvent(e);
            break;
            case Event._START:
              this.onStartEvent(e);
            break;
            case Event._END:
              this.onEndEvent(e);
            break;
            case Event._QUIT:
              this.onQuitEvent(e);
            break;
            case Event._MYJOIN:
              this.onMyJoinEvent(e);
              break;
            default:
              // Code inconnu : l'événement n'est pas rendu
              continue;
          }
          // L'événement a été traité, on peut le rendre maintenant
          this.bts.setFreeEvent(e);
        }
    }
    catch (Exception e1)
    {
      e1.printStackTrace();
    }
  }

  //--------------------------------------------------
  // Traitement des différents événements

  private void onQuitEvent(Event e)
  {
    // QUIT goes to every session, active or not, including the local one. sendData copies e2 for
    // each recipient, so one template serves them all.
    this.gs.onQuitEvent(e);
    Event e2 = this.bts.getFreeEvent();
    e2.setASID(e.getASID());
    e2.setCode(Event._QUIT);
    e2.setHashtable(null);
    int i;
    Utils.logGASPBT("<-S QUIT");
    for (i = 0; i < this.actorSessions.size(); i++)
    {
      Utils.logGASPBT("Sending to :"+((ActorSession)this.actorSessions.elementAt(i)).getActorSessionID());
      this.sendDataToActorSession(((ActorSession)this.actorSessions.elementAt(i)).getActorSessionID(), e2);
    }
  }

  /**
   * gs sees both onMyJoinEvent and, through onJoinEvent, a join for the same arrival.
   */
  private void onMyJoinEvent(Event e)
  {
    for (int i=0;i<this.actorSessions.size();i++)
    {
      if (((ActorSession)this.actorSessions.elementAt(i)).getActorSessionID() == e.getASID())
      {
        ((ActorSession)this.actorSessions.elementAt(i)).isActived=true;
      }
    }
    this.gs.onMyJoinEvent(e);
    Event e2=this.bts.getFreeEvent();
    e2.setASID(e.getASID());
    e2.setCode(Event._MYJOIN);
    e2.setHashtable(null);
    Utils.logGASPBT("<-S MyJoinE");
    this.sendDataToActorSession(e.getASID(), e2);
    this.onJoinEvent(e);
  }

  private void onDataEvent(Event e)
  {
    // Ne renvoit PAS les data aux autres ActorSessions
    this.gs.onDataEvent(e);
  }

  private void onEndEvent(Event e)
  {
    this.gs.onEndEvent(e);
    Event e2 = this.bts.getFreeEvent();
    e2.setASID(e.getASID());
    e2.setCode(Event._END);
    e2.setHashtable(null);
    int i = 0;
    Utils.logGASPBT("<-S END");
    for (i = 0; i < this.actorSessions.size(); i++)
    {
      // Only active sessions receive END.
      if (((ActorSession)this.actorSessions.elementAt(i)).isActived)
      {
        Utils.logGASPBT("Sending to :"+((ActorSession)this.actorSessions.elementAt(i)).getActorSessionID());
        this.sendDataToActorSession(((ActorSession)this.actorSessions.elementAt(i)).getActorSessionID(), e2);
      }
    }
  }

  private void onStartEvent(Event e)
  {
    // Counts active sessions against the bounds from main, not the minA and maxA fields. Example:
    // with min 2 and max 4, a single active session means START is dropped, and gs is not called.
    int compt = 0;
    for (int j=0;j<this.actorSessions.size();j++)
    {
      if (((ActorSession)this.actorSessions.elementAt(j)).isActived)
        compt++;
    }
    if (!(compt >= this.main.getMinA() && compt <= this.main.getMaxA()))
    {
      Utils.logGASPBT("SubApplicationInstance, Warning actived ActorSession out of range, start event ignored");
      return ;
    }

    this.gs.onStartEvent(e);
    Event e2 = this.bts.getFreeEvent();
    e2.setASID(e.getASID());
    e2.setCode(Event._START);
    e2.setHashtable(null);
    for (int i = 0; i < this.actorSessions.size(); i++)
    {
      if (((ActorSession)this.actorSessions.elementAt(i)).isActived)
        this.sendDataToActorSession(((ActorSession)this.actorSessions.elementAt(i)).getActorSessionID(), e2);
    }
  }

  private void onJoinEvent(Event e)
  {
    // JOIN goes to every session, active or not.
    this.gs.onJoinEvent(e);
    Event e2 = this.bts.getFreeEvent();
    e2.setASID(e.getASID());
    e2.setCode(Event._JOIN);
    e2.setHashtable(null);
    for (int i = 0; i < this.actorSessions.size(); i++)
    {
      Utils.logGASPBT("Sending to :"+((ActorSession)this.actorSessions.elementAt(i)).getActorSessionID());
      this.sendDataToActorSession(((ActorSession)this.actorSessions.elementAt(i)).getActorSessionID(), e2);
    }
  }

  //----------------------------------------------------
  // Méthode d'envois

  /**
   * Un client possédant un actor session localement appelle cette méthode. Cela permet de saisir
   * qui à envoyé la donnée au serveur, si celui-ci doit être renvoyée à tous les autres par la suite
   * par le serveur.
   *
   * @param aid Identifiant de la session qui a envoyé la donnée.
   * @param e Evenement à propager.
   */
  public void sendDataToActorSession(int aid, Event e)
  {
    this.sendData(aid, e);
  }

  public void sendData(int aid, Event e)
  {
	Utils.logGASPBT("sendData");
    if (e.getHashtable() == null && e.getCode() == Event._DATA)
		Utils.logGASPBT("null hashtable to send");
    if (e.getCode() == Event._DATA)
      Utils.logGASPBT("SENDATA sent by :"+aid+" Event ref :"+e+" ASID :"+e.getASID()+" Code :"+e.getCode()+" Hastable:"+e.getHashtable());
    // as is looked up even for the local ID; index 0 holds the local session.
    ActorSession as = this.getActorSession(aid);
    Event e2 = this.bts.getFreeEvent();
    // The copy is taken while holding the monitor on e, and it shares e's Hashtable. A remote copy
    // goes back to the pool after writing. The local copy is passed to gc.onEvent and is not
    // recycled here.
    synchronized (e)
    {
      e2.init(e);
    }
    if (aid != SubApplicationInstance._LOC_ASID)
    {
      DataOutputStream dos = as.getDos();
      this.bts.sendData(dos, e2);
      this.bts.setFreeEvent(e2);
    }
    else
    {
      // Localement
      this.gc.onEvent(e2);
    }
  }

  public void addDeviceToList(String device)
  {
    this.main.getClientDevicesList().append(device,null);
    this.main.show();
  }
}
