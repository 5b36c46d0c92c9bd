/*
 * Defines a runnable service driven by a runtime environment, with lifecycle calls and a state
 * reported as one of three codes.
 */
package nc.bs.mw.itf;

public abstract interface IService extends Runnable
{
  /**
   * State codes returned by getServiceState.
   */
  public static final int RUNNING = 0;
  public static final int PAUSED = 1;
  public static final int STOPED = 2;

  public int getPrivilegeLevel();

  public int getServiceState();

  public void startServer(IRuntimeEnvironment theRuntime);

  public void stopService();

  public void pauseService();

  public void restartService();

  public void setServiceOptions(String[] theOptions);

  public void setName(String theName);

  public String getName();

  public int getPriority();

  public void setPriority(int thePriority);
}
