/*
 * Adapts embedded Tomcat startup to the IService lifecycle. startServer stores the runtime
 * environment and calls run, which builds a Bootstrap from the environment's base directory and
 * server name and starts it. stopService stops that Bootstrap if one was created. getServiceState
 * always reports RUNNING, and pause, restart and option setting do nothing.
 */
package nc.bs.tomcat.startup;

import nc.bs.logging.Log;
import nc.bs.mw.itf.IRuntimeEnvironment;
import nc.bs.mw.itf.IService;

import org.apache.catalina.LifecycleException;

public class BootStrapTomcatService implements IService {

  private static Log log = Log.getInstance(BootStrapTomcatService.class);

  private Bootstrap bootstrap;

  private IRuntimeEnvironment ism;

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public void setName(String name) {
    this.name = name;

  }

  @Override
  public int getPriority() {
    return this.priority;
  }

  @Override
  public void setPriority(int priority) {
    this.priority = priority;
  }

  @Override
  public int getPrivilegeLevel() {
    return 0;
  }

  @Override
  public int getServiceState() {
    return IService.RUNNING;
  }

  @Override
  public void pauseService() {

  }

  @Override
  public void restartService() {

  }

  @Override
  public void setServiceOptions(String[] options) {

  }

  @Override
  public void startServer(IRuntimeEnvironment ism) {
    // run dereferences ism, so it must be stored before run is called.
    this.ism = ism;
    this.run();
  }

  @Override
  public void stopService() {
    // bootstrap stays null until run executes, so stopping before a start does nothing.
    if (bootstrap != null) {
      try {
        bootstrap.stop();
      } catch (LifecycleException e) {
        log.error("tomcat stop error", e);
      }
    }
  }

  private String name = "BootstrapTomcat";
  private int priority = 10;

  @Override
  public void run() {

    // only throw exception when EXIT_ON_INIT_FAILURE is set to true.
    String exitOnInitFailure = "org.apache.catalina.startup.EXIT_ON_INIT_FAILURE";
    // Keeps a value already set and defaults it to true otherwise, so a preset false is not
    // overwritten.
    System.setProperty(exitOnInitFailure, System.getProperty(exitOnInitFailure, "true"));

    bootstrap = new Bootstrap(this.ism.getBaseDir(), this.ism.getServerName());
    try {
      bootstrap.start();
    }
    catch (Exception e) {
      log.error("start tomcat error", e);
      // Any startup failure terminates the whole JVM with status -1.
      System.exit(-1);
    }
  }

}
