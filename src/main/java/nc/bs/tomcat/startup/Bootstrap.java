/*
 * Builds and starts an embedded BrightTomcat for one named server. start registers web
 * applications in order: from the project directory, then webapps/nc_web under the base directory
 * as a root fallback, then hotwebs. It then configures HTTP, optional AJP and optional HTTPS
 * connectors from system properties and the server's entry in ierp/bin/prop.xml. A shared set of
 * context names lets the root fallback and the hotwebs pass skip names already registered.
 * Connector errors are logged and startup continues; stop shuts down the instance once start has
 * stored it.
 */
package nc.bs.tomcat.startup;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;

import nc.bs.logging.Log;
import nc.bs.mw.domain.info.DomainInfo;
import nc.bs.mw.domain.info.DomainInfoUtil;
import nc.bs.mw.domain.info.ProtocolInfo;
import nc.bs.mw.domain.info.ServerProcessInfo;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.tomcat.granite.BrightTomcat;

public final class Bootstrap {

  // ~ Static fields/initializers
  // =============================================

  private static Log log = Log.getInstance(Bootstrap.class);

  // ~ Instance fields
  // ========================================================

  private BrightTomcat brightTomcat;
  /**
   * Passed to each connector as connectionTimeout in milliseconds; 600000 ms is ten minutes.
   */
  private String timeout = "600000";
  private String serverName;
  private File baseDir;

  public Bootstrap(File baseDir, String serverName) {
    super();
    this.serverName = serverName;
    this.baseDir = baseDir;
  }

  // ~ Public methods
  // ===========================================================

  /**
   * start service
   */
  public void start() throws Exception {

    BrightTomcat bt = new BrightTomcat(serverName, false);
    bt.setUseShutdownHook(false);
    try {
      // getCanonicalPath can throw, in which case the absolute path is used instead.
      bt.setBaseDir(baseDir.getCanonicalPath());
    }
    catch (Exception e) {
      bt.setBaseDir(baseDir.getAbsolutePath());
    }
    bt.setUseShutdownHook(true);

    // addWebapps
    String projectdir = System.getProperty("project.dir", ".");

    // In develop mode the classpath root replaces project.dir: a root of /prj/build/classes gives
    // parent /prj/build and its parent /prj. nc.actor.port defaults to 7886 if unset.
    if ("develop".equals(System.getProperty("nc.runMode"))) {
      projectdir = new File(Bootstrap.class.getResource("/").toURI())
          .getParentFile().getParent();
      log.error("projectdir:" + projectdir);
      System.setProperty("nc.actor.port",
          System.getProperty("nc.actor.port", "7886"));
    }

    // Holds "/" for the root and bare directory names without a slash for other contexts; WARs
    // from the project directory are not recorded.
    Set<String> added = new HashSet<String>();

    File fprj = new File(projectdir);
    // The project scan is skipped when the directory is missing or is the base directory itself.
    if (fprj.exists() && !baseDir.getAbsoluteFile().equals(fprj.getAbsoluteFile())) {

      File[] webs = computeWebDirs(fprj);

      for (File w : webs) {

        if (w.isDirectory()) {

          // A directory named war or WebContent is mounted as the root context, not under its own
          // name.
          if (w.getName().equals("war") || w.getName().equals("WebContent")) {

            StandardContext ctx = (StandardContext) bt.addWebapp("/",
                w.getAbsolutePath());

            // Makes this context's class loader consult its parent first.
            ctx.setDelegate(true);

            added.add("/");

            continue;

          }
          StandardContext ctx = (StandardContext) bt.addWebapp(
              "/" + w.getName(), w.getAbsolutePath());

          added.add(w.getName());

          ctx.setDelegate(true);

        }
        else {

          // Non-directories passed the filter only by ending in .war, so dropping four characters
          // strips the extension: app.war becomes context /app.
          String name = w.getName().substring(0, w.getName().length() - 4);

          bt.addWebapp("/" + name, w.getAbsolutePath());

        }

      }

    }
    // The fallback root is used only if the project scan supplied none and nc_web holds
    // WEB-INF/web.xml; a failure is logged and startup continues.
    if (!added.contains("/")) {

      File ncWeb = new File(baseDir, "webapps/nc_web");

      if (isValidWebDir(ncWeb)) {
        try {
          bt.addWebapp("/", ncWeb.getAbsolutePath());
        }
        catch (Exception e) {
          log.error("add root webapp " + ncWeb, e);
        }
      }
    }
    // for hotwebs
    File hotweb = new File(baseDir, "hotwebs");

    if (hotweb.exists()) {

      File[] webs = computeWebDirs(hotweb);

      Boolean developmentMode = false;

      String mode = System.getProperty("nc.runMode");
      if (mode != null) {

        // True only when nc.runMode is exactly develop.
        developmentMode = "develop".equals(mode);

      }

      Set<String> hws = null;
      // In develop mode only names listed in the comma-separated uap.hotwebs are deployed: nc,fs
      // deploys nc and fs only, while an unset or blank property leaves the set empty and skips
      // every hotweb. Entries are not trimmed. Outside develop mode hws stays null and every
      // hotweb is deployed.
      if (developmentMode) {

        hws = new HashSet<String>();

        String s = System.getProperty("uap.hotwebs");

        if (s != null && !s.trim().equals("")) {
          for (String hw : s.split(",")) {
            hws.add(hw);
          }
        }
      }

      for (File w : webs) {

        String name = w.getName();

        if (w.isFile()) {
          name = name.substring(0, name.length() - 4);
        }

        if (hws != null && !hws.contains(name)) {
          log.warn("ignore hotwebs webapp " + name);
          continue;
        }

        // Skips a hotweb whose name was already registered as a project directory context.
        if (added.contains(name)) {
          log.warn(name + " alread added from project directory");
          continue;
        }

        bt.addWebapp("/" + name, w.getAbsolutePath());

        added.add(name);
      }
    }

    // for connector
    try {

      // Null when the descriptor cannot be read; then every host and port below comes only from
      // system properties or defaults.
      ServerProcessInfo spi = findServerProcessInfo(baseDir, serverName);

      ProtocolInfo pi = null;

      if (spi != null) {
        pi = spi.getHttpProtocol();
      }

      // System properties take precedence; the descriptor's address and port serve only as
      // defaults.
      String host = System.getProperty("nc.http.host",
          pi == null ? null : pi.getAddress());
      String port = System.getProperty("nc.http.port",
          pi == null ? null : (pi.getPort() + ""));

      boolean random = "true".equals(System.getProperty("nc.http.port.random"));

      // A port from a property or the descriptor is parsed; with neither, nc.http.port.random=true
      // gives 0, a port chosen at startup, and otherwise 80. A non-numeric value throws, which
      // skips all connectors and is only logged.
      int iport = (port == null ? random ? 0 : 80 : Integer.parseInt(port));

      String protocol = "org.apache.coyote.http11.Http11Protocol";

      // The NIO protocol is chosen when the server entry enables AIO, and the choice is reused for
      // HTTPS.
      if (spi != null && spi.isEnableAio()) {
        protocol = "org.apache.coyote.http11.Http11NioProtocol";
      }

      String maxThreads = System.getProperty("uap.maxThreads", "200");

      try{

    	  // An unparseable uap.maxThreads falls back to 200.
    	  Integer.parseInt(maxThreads);

      }catch(Throwable t){

    	  maxThreads="200";

      }

      Connector httpConnector = createConnector(protocol, host, iport,
          maxThreads, timeout);
      bt.setConnector(httpConnector);

      // ajp
      if (spi != null) {
        pi = spi.getAjpProtocol();
      }
      host = System.getProperty("nc.ajp.host", pi == null ? null : pi
          .getAddress());
      port = System.getProperty("nc.ajp.port", pi == null ? null : (pi.getPort() + ""));
      // AJP is added only when nc.ajp.port or the descriptor's AJP entry supplies a port.
      if (port != null) {
        bt.addConnector(createConnector("AJP/1.3", host,
            Integer.parseInt(port), maxThreads, timeout));
      }

      // for https

      if (spi != null) {
        pi = spi.getHttpsProtocol();
      }

      // HTTPS is configured only when the server entry defines an HTTPS protocol; nc.https.*
      // properties alone never enable it.
      if (pi != null) {
        host = System.getProperty("nc.https.host", pi.getAddress());
        port = System.getProperty("nc.https.port", (pi.getPort() + ""));

        random = "true".equals(System.getProperty("nc.http.port.random"));

        // port is never null here because the descriptor port is the default, so the random and 80
        // branches do not apply.
        iport = (port == null ? random ? 0 : 80 : Integer.parseInt(port));

        httpConnector = createConnector(protocol, host, iport, maxThreads,
            timeout);

        httpConnector.setPort(iport);
        httpConnector.setProperty("SSLEnabled", "true");
        httpConnector.setProperty("scheme", "https");
        httpConnector.setProperty("secure", "true");

        // spi is non-null here, since pi can be non-null only when spi was found.
        httpConnector.setProperty("keystoreFile", spi.getKeystoreFile());
        httpConnector.setProperty("keystorePass", spi.getKeystorePass());
        httpConnector.setProperty("clientAuth", "false");

        String sslProtocol = System.getProperty("nc.https.sslProtocol");
        if (sslProtocol != null) {
          httpConnector.setProperty("sslProtocol", sslProtocol);
        }

        // Enabled protocols default to TLSv1, TLSv1.1 and TLSv1.2 unless
        // nc.https.sslEnabledProtocols overrides them.
        String sslEnabledProtocols = System.getProperty("nc.https.sslEnabledProtocols", "TLSv1,TLSv1.1,TLSv1.2");
        httpConnector.setProperty("sslEnabledProtocols", sslEnabledProtocols);

        bt.addConnector(httpConnector);

      }
    }
    catch (Exception e) {
      log.error("init connector error", e);
    }

    // Stored before start, so stop can reach the instance even if start throws.
    this.brightTomcat = bt;
    bt.start();
  }

  private Connector createConnector(String protocol, String host, int port,
      String maxThreads, String timeout) {
    Connector connector = new Connector(protocol);

    // A null or blank host leaves address unset, so the connector listens on all local addresses.
    if (host != null && !"".equals(host.trim())) {
      connector.setProperty("address", host);
    }

    if (maxThreads != null) {
      connector.setProperty("maxThreads", maxThreads);
    }

    if (timeout != null) {
      connector.setProperty("connectionTimeout", timeout);
    }

    connector.setPort(port);

    // http max size for post request is not limited
    connector.setMaxPostSize(-1);
    // max size of post saved during authentication is not limited
    connector.setMaxSavePostSize(-1);

    return connector;
  }

  /**
   * stop service
   */
  public void stop() throws LifecycleException {

    if (brightTomcat != null) {
      // Does nothing if start never reached the assignment.
      brightTomcat.stop();
    }
  }

  /**
   * True only when WEB-INF/web.xml exists as a regular file.
   */
  private static boolean isValidWebDir(File f) {

    File webXml = new File(f, "WEB-INF/web.xml");

    return webXml.isFile() && webXml.exists();

  }

  /**
   * Accepts directories holding WEB-INF/web.xml and any other entry whose name ends in .war.
   */
  private static File[] computeWebDirs(File base) {

    return base.listFiles(new FileFilter() {

      @Override
      public boolean accept(File pathname) {

        if (pathname.isDirectory()) {
          return isValidWebDir(pathname);
        }
        else {
          return pathname.getName().endsWith(".war");
        }
      }
    });

  }

  /**
   * Reads ierp/bin/prop.xml under the home directory and looks up the server by name in the index
   * of its server entries; a read error is logged and yields null.
   */
  private static ServerProcessInfo findServerProcessInfo(File fHome,
      String name) {

    try {
      DomainInfo di = DomainInfoUtil.getDomainInfo(new File(fHome,
          "ierp/bin/prop.xml"));

      return DomainInfoUtil.indexServerProcessInfos(di).get(name);
    }
    catch (Exception e) {
      log.error("read server " + name + " of " + fHome, e);
      return null;
    }
  }

}
