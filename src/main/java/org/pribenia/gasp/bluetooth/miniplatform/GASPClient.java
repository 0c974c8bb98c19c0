package org.pribenia.gasp.bluetooth.miniplatform;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.List;

/**
 * <code>GASPClient</code> représente une session d'acteurs.
 *
 */
public abstract class GASPClient
{
  // Id local de cette session d'acteurs
  public int aSID = 0;

  private List liste;
  public String[] deviceListe;

  /**
   * Application dans laquelle la connexion démarre.
   */
  public App main;
  private SubApplicationInstance sai;

  /**
   * Référence sur les types de donnée pour ré-initialisé le celui du Client
   * quand une autre application l'écrase.
   */
  public CustomTypes customTypes;

  protected boolean isServer;

  /**
   * Couche de communication basique Bluetooth
   */
  protected BTClient bc;

  /**
   * Pour les events du côté serveur
   */
  protected ActorSession monAS;

  /**
   * Mis à TRUE à la construction, à FALSE à la destruction.
   */
  public boolean isRunning = false;

  /**
   * Constructeur d'un <code>GASPClient</code>
   *
   * @param main
   * Application dans laquelle se trouve la session.
   * @param ct
   * Références sur les types de données
   */
  public GASPClient(App main, CustomTypes ct)
  {
	System.err.println("GASPCLIENT IN constructor");
    this.main = main;
    this.customTypes = ct;
    // This flag chooses the transport for every send: bc on the client, monAS on the server. bc is
    // only built on the client side, and monAS must be set through setMonAS before any server-side
    // send.
    this.isServer = main.isServer();
    if (this.isServer)
    { // Cote serveur
      System.err.println("GASPClient instanciation mode serveur");
    }
    else
    {
      System.err.println("GASPClient instanciation mode client");
      // Récupère la liste
      this.liste = main.getServerList();
      // Construit toute les strucs bluetooth
      this.bc = new BTClient(this);
    }
    System.err.println("GASPCLIENT OUT constructor");
    // isRunning turns true only after the Bluetooth structures exist.
    isRunning = true;
  }

  public CustomTypes getCustomTypes()
  {
    return this.customTypes;
  }

  /**
   * Ferme la couche Bluetooth côté client et marque le client comme arrêté.
   */
  public void destroy()
  {
    // bc exists only on the client side, so the server has nothing to close.
    if (!this.isServer)
    {
      // Couche Bluetooth
      this.bc.destroy();
    }
    this.isRunning = false;
  }

  /**
   * Initialise les types paramétrés.
   */
  public abstract void initCustomTypes();

  public void setCustomTypes(CustomTypes ct)
  {
    this.customTypes = ct;
  }

  /**
   * Donne la liste de tous les identifiant d'applications
   *
   * @return
   * toujours null
   */
  protected Vector getApplicationInstances(int aid)
  {
	  System.err.println("GASPCLIENT IN/OUT GETAPPLICATIONISNTANCE");
    return null;
  }

  /**
   * Arrêter cette partie de l'application
   *
   */
  protected void quit(int aid)
  {
    if (!this.isServer)
    {
      // Couche Bluetooth
      this.bc.sendData(Event._QUIT, this.aSID, null);
    }
    else
    {
      this.monAS.putEvent(Event._QUIT, this.aSID, null);
    }
    // Ferme toutes les connexions actives (la couche Bluetooth n'existe que côté client)
    if (!this.isServer)
      this.bc.closeConnection();
  }

  /**
   * Arrêter l'acteur dont l'id est précisé en paramètre.
   *
   * @param i
   * identifiant de l'acteur qui s'arrête
   */
  protected void quitAI(int i)
  {
    if (!this.isServer)
    {
      // Couche Bluetooth
      this.bc.sendData(Event._QUIT, i, null);
    }
    else
    {
      this.monAS.putEvent(Event._QUIT, i, null);
    }
    if (!this.isServer)
      this.bc.closeConnection();
  }

  /**
   * Joindre l'application dont l'identifiant est passé en paramètre.
   * Renvoie toujours 0.
   *
   * @param i
   * id de l'application dans laquelle on rentre
   */
  protected int joinAI(int i, int code_erreur)
  {
	  System.err.println("GASPCLIENT IN joinAI");
    // Dans BT on ne se connecte pas via l'id d'une application
    if (!this.isServer)
    {
    	// Couche Bluetooth
    	this.bc.sendData(Event._MYJOIN, this.aSID, null);
    }
    else
    {
      this.monAS.putEvent(Event._MYJOIN, this.aSID, null);
    }
    System.err.println("GASPCLIENT OUT joinAI");
    return 0;
  }

  /**
   * Démarre l'application dont les paramètres sont passés en
   * paramètres. <code>App</code> n'est pas utilisé dans le protocol
   * BT mais dans le protocol PROXY.
   */
  public abstract void startApp();

  /**
   * Termine l'application.
   *
   */
  protected void endAI(int appid)
  {
    if (!this.isServer)
    {
      this.bc.sendData(Event._END, appid, null);
    }
    else
    {
      this.monAS.putEvent(Event._END, appid, null);
    }
  }

  /**
   * Remplit la liste affichée avec les noms des devices trouvés.
   * Renvoie toujours 0.
   */
  protected int selectDevice()
  {
	// Client side only, since it needs bc and liste. A device without a name is listed as "undef",
	// so index i in deviceListe still matches device i in bc.
    int indiceDevice = this.bc.getDevicesNumber();
    this.deviceListe = new String[indiceDevice];
    System.err.println("* CLIENT TOP debug indice Device" + indiceDevice);
    for (int i = 0; i < indiceDevice; i++)
    {
      if (this.bc.getDeviceName(i) != null)
      {
        this.deviceListe[i] = this.bc.getDeviceName(i);
      }
      else
      {
        this.deviceListe[i]= "undef";
      }
      this.liste.append(this.deviceListe[i],null);
      System.err.println("* CLIENT TOP device" + i + ":" + this.deviceListe[i]);
    }
    return 0;
  }

  /**
   * Permet de notifier le protocole qu'un device de la liste à été touché.
   *
   * @param indice
   * indice du device touché par l'utilisateur.
   */
  public void deviceSelected(int indice)
  {
	// The device must be selected before requestSearch runs, because the search uses that choice.
	this.bc.setSelectedDevice(indice);
	this.bc.requestSearch();
  }

  /**
   * Démarre la connexion dont l'id est passé en paramètre
   *
   * @param appid
   * identifiant de la connexion
   */
  protected boolean startAI(int appid)
  {
    if (!this.isServer)
    {
      this.bc.sendData(Event._START, appid, null);
    }
    else
    {
      this.monAS.putEvent(Event._START, appid, null);
    }
    return true;
  }

  /**
   * Actions à effectuer quand l'utilisateur veut envoyer des données
   * aux autres acteurs de l'acteur session.
   *
   * @param h Structure contenant les données
   */
  public abstract void onDataEvent(int aid, Hashtable h);

  /**
   * Actions à effectuer quand l'utilisateur veut signifier la
   * cessation d'activité d'un acteur.
   *
   * @param aid
   * identifiant de la connexion
   */
  public abstract void onEndEvent(int aid);

  /**
   * Actions à effectuer quand quelqu'un rejoint l'application
   *
   * @param aid
   * identifiant de la connexion
   */
  public abstract void onJoinEvent(int aid);

  /**
   * onMyJoin est utilisée pour faire remonter par sa chaine l'ID de
   * la session au client
   *
   * @param aid
   * session id
   */
  public abstract void onMyJoinEvent(int aid);

  /**
   * Actions à effectuer quand quelqu'un quitte l'application
   *
   * @param aid
   * identifiant de la connexion
   */
  public abstract void onQuitEvent(int aid);

  /**
   * Actions à effectuer quand quelqu'un commence l'application
   *
   * @param aid
   * identifiant de la connexion
   */
  public abstract void onStartEvent(int aid);

  /**
   * Envoi les données associées avec l'action dataEvent aux autres
   * acteurs de la même session.
   *
   * @param h
   * Structure contenant les données.
   */
  public void sendData(int aid, Hashtable h)
  {
    // Null or empty data is dropped without notice, so nothing is sent and no error is raised.
    if((h == null) || (h.size()==0))
      return;
    Utils.logClient("GASPClient.sendData("+aid+",h"+h.size()+")");
    if (!this.isServer)
    {
      Utils.logClientUni("Bluetooth way");
      this.bc.sendData(Event._DATA, aid, h);
    }
    else
    {
      Utils.logClientUni("Singleton way");
      this.monAS.putEvent(Event._DATA, aid, h);
    }
  }

  public void getEvents(int aid)
  {
    this.getEvents();
  }

  /**
   * fonction de reception des évènements synchrone.
   * Traite le premier événement en attente (côté client dans la file Bluetooth,
   * côté serveur dans la file de l'acteur session local), puis le retire de la file.
   */
  public void getEvents()
  {
	Utils.logClient("getEvent");
    Event e = null;
    if (!this.isServer)
    {
      synchronized (this.bc.events)
      {
          if (this.bc.events.size() > 0)
            e = ((Event) this.bc.events.firstElement());

      }
    }
    else
    {
      synchronized (this.monAS.events)
      {
        if (this.monAS.events.size() > 0)
        {
          e = ((Event) this.monAS.events.firstElement());
          Utils.logClientHyb("getEvent "+e.getClass());
        }
      }
    }

    if (e == null)
      return;

    switch (e.getCode())
    {
      case Event._JOIN:
        this.onJoinEvent(e.getASID());
        break;
      case Event._START:
        this.onStartEvent(e.getASID());
        break;
      case Event._END:
        this.onEndEvent(e.getASID());
        break;
      case Event._QUIT:
        this.onQuitEvent(e.getASID());
        break;
      case Event._DATA:
        this.onDataEvent(e.getASID(),e.getHashtable());
        break;
      case Event._MYJOIN:
        this.onMyJoinEvent(e.getASID());
        break;
    }

    if (!this.isServer)
    {
      synchronized (this.bc.events)
      {
          this.bc.events.removeElementAt(0);
          this.bc.setFreeEvent(e);
      }
    }
    else
    {
      synchronized (this.monAS.events)
      {
          this.monAS.events.removeElementAt(0);
          // The server-side pool belongs to the BTServer, so setSai must have been called before
          // this point.
          this.sai.getBTServer().setFreeEvent(e);
      }
    }
  }

  /**
   * fonction de réception des évenements d'un côté Server (mis en attendes)
   *
   * @param e Event à traiter
   */
  public void onEvent(Event e)
  {
    switch (e.getCode())
    {
      case Event._JOIN:
        this.onJoinEvent(e.getASID());
        break;
      case Event._START:
        this.onStartEvent(e.getASID());
        break;
      case Event._END:
        this.onEndEvent(e.getASID());
        break;
      case Event._QUIT:
        this.onQuitEvent(e.getASID());
        break;
      case Event._DATA:
        this.onDataEvent(e.getASID(),e.getHashtable());
        break;
      case Event._MYJOIN:
        this.onMyJoinEvent(e.getASID());
        break;
    }
  }

  public void setMonAS(ActorSession monAS)
  {
    this.monAS = monAS;
  }

  /**
   * @param aSID Identifiant de l'acteur session.
   */
  public void setASID(int aSID)
  {
    this.aSID=aSID;
  }

  public void setSai(SubApplicationInstance sai)
  {
    this.sai=sai;
  }
}
