package org.pribenia.gasp.bluetooth.miniplatform;

/**
 * <code>GASPServer</code> représente la relation entre les clients (fils) et le serveur (parent).
 * Abstraite, elle implantera l'interface de l'application lancée du côté serveur.
 *
 */
public abstract class GASPServer
{

  protected SubApplicationInstance appIns;

  /**
   * Must be set before sendDataTo is used. The SubApplicationInstance constructor also assigns
   * appIns directly.
   */
  public void setOwnerAI(SubApplicationInstance appIns)
  {
    this.appIns = appIns;
  }

  protected void sendDataTo(int aid, Event e)
  {
    this.appIns.sendDataToActorSession(aid, e);
  }

  /**
   * These callbacks run before the instance relays the event. The event comes from a pool and is
   * recycled after the callback returns, so it must not be kept.
   */
  public abstract void onDataEvent(Event e);

  public abstract void onEndEvent(Event e);

  public abstract void onJoinEvent(Event e);

  public abstract void onMyJoinEvent(Event e);

  public abstract void onQuitEvent(Event e);

  public abstract void onStartEvent(Event e);
}
