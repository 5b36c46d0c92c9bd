/*
 * Tests the embedded Tomcat of Bootstrap against a temporary home set as the project.dir property.
 * setUp writes webapps/nc_web, which the tests reach at the root path; each test then writes
 * prop.xml with its connectors, calls start, and checks the served pages, the AJP CPing answer,
 * the nc.http.port override, HTTPS with a keystore made by keytool, or that stop closes the port.
 * tearDown stops any started Bootstrap and restores project.dir.
 */
package nc.bs.tomcat.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the embedded Tomcat of a temporary home on loopback ports and asks it over HTTP(S).
 */
public class BootstrapTest {

  /**
   * The folder and the home inside it are removed after each test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File home;
  private Bootstrap bootstrap;
  private String oldProjectDir;

  @Before
  public void setUp() throws Exception {
    home = tmp.newFolder("home");
    // setProperty returns the earlier value, kept so tearDown can restore it or clear the property
    // when there was none.
    oldProjectDir = System.setProperty("project.dir", home.getAbsolutePath());
    writeWebapp(new File(home, "webapps/nc_web"), "root.html", "root page");
  }

  @After
  public void tearDown() throws Exception {
    // stop runs in try so project.dir is restored even when stop throws.
    try {
      if (bootstrap != null) {
        bootstrap.stop();
      }
    }
    finally {
      if (oldProjectDir == null) {
        System.clearProperty("project.dir");
      }
      else {
        System.setProperty("project.dir", oldProjectDir);
      }
    }
  }

  @Test
  public void servesHotwebsRootWebappAndAjpButNotFoldersWithoutWebXml() throws Exception {
    int[] ports = freePorts(2);
    int port = ports[0];
    writePropXml(http(port) + "<ajpProtocol><address>127.0.0.1</address><port>" + ports[1]
        + "</port></ajpProtocol>");
    writeWebapp(new File(home, "hotwebs/app"), "index.html", "app page");
    // A hotwebs folder without WEB-INF/web.xml is not served, so its page answers 404.
    File noWebXml = new File(home, "hotwebs/plain");
    noWebXml.mkdirs();
    write(new File(noWebXml, "page.html"), "plain page");

    start();

    assertEquals("app page", get(new URL("http://127.0.0.1:" + port + "/app/index.html")));
    assertEquals("root page", get(new URL("http://127.0.0.1:" + port + "/root.html")));
    assertEquals(404, status(new URL("http://127.0.0.1:" + port + "/plain/page.html")));
    try (Socket ajp = new Socket()) {
      ajp.connect(new InetSocketAddress("127.0.0.1", ports[1]), 2000);
      ajp.setSoTimeout(5000);
      ajp.getOutputStream().write(new byte[] { 0x12, 0x34, 0, 1, 10 }); // CPing
      // The answer is the CPong packet: 'A' 'B', length 1, type 9.
      assertArrayEquals(new byte[] { 'A', 'B', 0, 1, 9 }, ajp.getInputStream().readNBytes(5));
    }
  }

  @Test
  public void httpPortPropertyMovesTheConnector() throws Exception {
    int[] ports = freePorts(2);
    writePropXml(http(ports[0]));
    // nc.http.port overrides the port in prop.xml, so the server listens on ports[1] and ports[0]
    // stays closed; the property is cleared right after start so other tests do not inherit it.
    System.setProperty("nc.http.port", "" + ports[1]);
    try {
      start();
    }
    finally {
      System.clearProperty("nc.http.port");
    }

    assertEquals("root page", get(new URL("http://127.0.0.1:" + ports[1] + "/root.html")));
    assertClosed(ports[0]);
  }

  @Test
  public void servesHttpsWithTheConfiguredKeystore() throws Exception {
    int[] ports = freePorts(2);
    File keystore = new File(home, "ierp/bin/test.keystore");
    keystore.getParentFile().mkdirs();
    Process p = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
        "-keyalg", "RSA", "-alias", "tomcat", "-dname", "CN=127.0.0.1", "-validity", "2",
        "-storetype", "JKS", "-keystore", keystore.getPath(), "-storepass", "secret",
        "-keypass", "secret").redirectErrorStream(true).start();
    // Copies keytool's output until it closes the stream, so the process cannot block on a full
    // pipe.
    p.getInputStream().transferTo(System.out);
    if (!p.waitFor(60, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      fail("keytool did not finish");
    }
    assertEquals(0, p.exitValue());
    writePropXml(http(ports[0]) + "<httpsProtocol><address>127.0.0.1</address><port>"
        + ports[1] + "</port></httpsProtocol><keystoreFile>" + keystore.getAbsolutePath()
        + "</keystoreFile><keystorePass>secret</keystorePass>");

    start();

    HttpsURLConnection c = (HttpsURLConnection) open(new URL("https://127.0.0.1:" + ports[1]
        + "/root.html"));
    SSLContext ssl = SSLContext.getInstance("TLS");
    // TrustAll and the verifier are set on this connection only, so the self-signed certificate is
    // accepted without changing the JVM defaults.
    ssl.init(null, new TrustManager[] { new TrustAll() }, null);
    c.setSSLSocketFactory(ssl.getSocketFactory());
    c.setHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
    assertEquals("root page", read(c));
  }

  @Test
  public void stopClosesThePort() throws Exception {
    int port = freePorts(1)[0];
    writePropXml(http(port));
    start();
    assertEquals("root page", get(new URL("http://127.0.0.1:" + port + "/root.html")));

    bootstrap.stop();

    assertClosed(port);
  }

  // ~ helpers

  private void start() throws Exception {
    bootstrap = new Bootstrap(home, "server");
    bootstrap.start();
  }

  private static String http(int port) {
    return "<httpProtocol><address>127.0.0.1</address><port>" + port + "</port></httpProtocol>";
  }

  /** prop.xml with the middleware's own elements, which the domain skips, and one server. */
  private void writePropXml(String server) throws IOException {
    // The "other" server on port 1 comes before "server", so the tests pass only if Bootstrap uses
    // the block whose name matches the one it was given.
    write(new File(home, "ierp/bin/prop.xml"), "<root><ejbConfigDir>ejbXMLs</ejbConfigDir>"
        + "<dataSource><dataSourceName>design</dataSourceName></dataSource>"
        + "<server><name>other</name>" + http(1) + "</server>"
        + "<server><name>server</name>" + server + "</server></root>");
  }

  private static void writeWebapp(File dir, String page, String content) throws IOException {
    write(new File(dir, "WEB-INF/web.xml"),
        "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"/>");
    write(new File(dir, page), content);
  }

  private static void write(File f, String s) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * All n sockets stay open until every port is known, so the n ports differ; all are closed
   * before returning so the server can bind them.
   */
  private static int[] freePorts(int n) throws IOException {
    ServerSocket[] ss = new ServerSocket[n];
    int[] ports = new int[n];
    try {
      for (int i = 0; i < n; i++) {
        ss[i] = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ports[i] = ss[i].getLocalPort();
      }
    }
    finally {
      for (ServerSocket s : ss) {
        if (s != null) {
          s.close();
        }
      }
    }
    return ports;
  }

  private static HttpURLConnection open(URL url) throws IOException {
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    // Timeouts make a hung server fail the test instead of blocking it.
    c.setConnectTimeout(5000);
    c.setReadTimeout(10000);
    return c;
  }

  private static String get(URL url) throws IOException {
    return read(open(url));
  }

  private static String read(HttpURLConnection c) throws IOException {
    try (InputStream in = c.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    finally {
      c.disconnect();
    }
  }

  private static int status(URL url) throws IOException {
    HttpURLConnection c = open(url);
    try {
      return c.getResponseCode();
    }
    finally {
      c.disconnect();
    }
  }

  /**
   * Only a refused connection passes; a successful connect fails, and a timeout escapes as an
   * error.
   */
  private static void assertClosed(int port) throws IOException {
    try (Socket s = new Socket()) {
      s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
      fail("port " + port + " is still open");
    }
    catch (ConnectException expected) {
    }
  }

  /**
   * Accepts any certificate chain; it is installed only through the socket factory of the HTTPS
   * test's connection.
   */
  private static class TrustAll implements X509TrustManager {
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
