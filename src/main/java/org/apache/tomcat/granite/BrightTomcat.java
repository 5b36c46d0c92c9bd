package org.apache.tomcat.granite;

import nc.bs.logging.Log;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.ajp.AbstractAjpProtocol;

/**
 * The embedded Tomcat of one server process of the domain. The engine takes the server's name, so
 * that processes sharing a home keep their work directories apart (work/<serverName>/...). Tomcat's
 * own JNDI is enabled only on request, as the middleware has its own java:comp/env.
 */
public class BrightTomcat extends Tomcat {

  private static Log log = Log.getInstance(BrightTomcat.class);

  private String serverName;

  private boolean enableNaming;

  private boolean useShutdownHook;

  private Thread shutdownHook;

  public BrightTomcat(String serverName, boolean enableNaming) {
    super();
    this.serverName = serverName;
    this.enableNaming = enableNaming;
  }

  /**
   * Whether start registers a hook that stops the server when the JVM exits.
   */
  public void setUseShutdownHook(boolean useShutdownHook) {
    this.useShutdownHook = useShutdownHook;
  }

  public void addConnector(Connector connector) {
    if (connector.getProtocolHandler() instanceof AbstractAjpProtocol) {
      // the server entry gives no AJP secret; Tomcat 7.0.100 and later require one unless told not to
      connector.setProperty("secretRequired", "false");
    }
    getService().addConnector(connector);
  }

  /**
   * The main connector; Tomcat 7 only keeps it, so it is added to the service here.
   */
  @Override
  public void setConnector(Connector connector) {
    super.setConnector(connector);
    addConnector(connector);
  }

  @Override
  public synchronized void start() throws LifecycleException {
    // Set before super.start, so the work directories are made under this server's name.
    getEngine().setName(serverName);
    if (enableNaming) {
      // Has to come before super.start, which runs the listeners that set up naming.
      enableNaming();
    }
    super.start();
    // The hook is added only after a successful start; if start throws, no hook is registered.
    if (useShutdownHook) {
      shutdownHook = new Thread("BrightTomcatShutdownHook") {
        @Override
        public void run() {
          try {
            // Going through stop shares its lock and its state check with a normal stop.
            BrightTomcat.this.stop();
          }
          catch (LifecycleException e) {
            log.error("tomcat stop error", e);
          }
        }
      };
      Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
  }

  /**
   * Stops and destroys the server, which also unbinds its connectors; does nothing once done.
   */
  @Override
  public synchronized void stop() throws LifecycleException {
    if (shutdownHook != null) {
      try {
        // Removed first, so a normal stop leaves no hook to stop the server again at exit.
        Runtime.getRuntime().removeShutdownHook(shutdownHook);
      }
      catch (IllegalStateException e) {
        // the JVM is exiting: the hook itself is running or will find the server stopped
      }
      shutdownHook = null;
    }
    Server s = getServer();
    LifecycleState state = s.getState();
    // From STOPPING_PREP to DESTROYED the server is stopping or done, so a second stop returns.
    // FAILED comes after DESTROYED, so a failed server is still stopped and destroyed.
    if (LifecycleState.STOPPING_PREP.compareTo(state) <= 0
        && LifecycleState.DESTROYED.compareTo(state) >= 0) {
      return;
    }
    // Stop comes before destroy, the order the Tomcat lifecycle requires.
    s.stop();
    s.destroy();
  }
}
