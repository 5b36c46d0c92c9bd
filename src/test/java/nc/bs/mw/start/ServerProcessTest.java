/*
 * Starts the server as the README's command does, in its own JVM over a temporary copy of the
 * sample home with an extension service, a bean and a web app added. After the server writes its
 * control port, the tests read what ProbeService recorded in probe.properties, call the web and
 * JMX HTTP endpoints, and stop the server through the control port. The server's output goes to
 * server.log, and the order of its start and stop lines is checked at the end.
 */
package nc.bs.mw.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the server from a copy of the sample home in its own JVM, as the README does, with an
 * extension service and a bean added, and shuts it down.
 */
public class ServerProcessTest {
	/**
	 * basedir is taken from the system property, falling back to the working directory; home and
	 * target/ are resolved against it.
	 */
	private static final String BASE = System.getProperty("basedir", ".");

	@Test
	public void startsServesAndShutsDown() throws Exception {
		Path home = prepareHome();
		int httpPort;
		// Binding port 0 gets a free port from the system; the socket is closed right away so the
		// server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			httpPort = s.getLocalPort();
		}
		// The JMX user and password make the page on 8288 ask for basic authentication, which the
		// 401 check below relies on.
		Process p = start(home, "-Dnc.http.port=" + httpPort, "-Dnc.jmx.user=admin", "-Dnc.jmx.password=pw");
		File log = home.resolve("server.log").toFile();
		try {
			// The port read from the port file is the control port that takes the STOP and
			// SHUTDOWN words.
			int port = waitForPort(home, p);
			Properties seen = seen(home);
			assertEquals("PROBE", seen.getProperty("name"));
			// Sorted names: the PROBE key service plus EJB_SERVICE and WEB_SERVER; SKIPPED is
			// absent because its startService is false.
			assertEquals("EJB_SERVICE,PROBE,WEB_SERVER", seen.getProperty("services"));
			assertEquals("uap.mw.trans.syn.UAPTransSynchronizationRegistry", seen.getProperty("registry"));
			assertEquals("true true HelloEjbObject [1, 3] [2, 8] hi", seen.getProperty("bean"));
			assertEquals("DynEjbHome_Local true", seen.getProperty("dynamic"));
			assertDataSourceWorked(seen);

			assertEquals("hello page", get("http://127.0.0.1:" + httpPort + "/app/index.html"));

			// Without credentials the JMX page answers 401; with admin:pw it lists the MBeans, the
			// data source ones among them.
			assertEquals(401, ((HttpURLConnection) new URL("http://127.0.0.1:8288/").openConnection()).getResponseCode());
			String mbeans = get("http://127.0.0.1:8288/", "admin:pw");
			assertTrue(mbeans, mbeans.contains("type=connection pool,name=design"));
			assertTrue(mbeans, mbeans.contains("type=datasource manager"));

			// After STOP the process must still be alive 2 s later; only SHUTDOWN ends it, and
			// then with exit code 0.
			send(port, "STOP\n");
			assertFalse(p.waitFor(2, TimeUnit.SECONDS));
			shutdown(port, p, log);
		} finally {
			// Kills the server if an assertion failed before it exited.
			p.destroyForcibly();
		}
		String out = read(log);
		// EJB_SERVICE must start before PROBE and stop after WEB_SERVER, so the web server goes
		// down first.
		assertTrue(out, out.indexOf("EJB_SERVICE started") < out.indexOf("PROBE started"));
		assertTrue(out, out.indexOf("PROBE started") >= 0 && out.indexOf("WEB_SERVER started") > 0);
		assertTrue(out, out.indexOf("WEB_SERVER stopped") < out.indexOf("EJB_SERVICE stopped"));
		// A successful connect means the web port outlived shutdown and raises the AssertionError;
		// only a refused connection passes.
		try (Socket s = new Socket("127.0.0.1", httpPort)) {
			throw new AssertionError("web port still open");
		} catch (java.net.ConnectException expected) {
		}
	}

	@Test
	public void ncPoolServesTheConfiguredDataSource() throws Exception {
		Path home = prepareHome();
		// With IerpXADataSource as the data source class, ProbeService looks the pool up under the
		// nc.middleware domain.
		Process p = start(home, "-Dnc.datasource.class=nc.bs.mw.ejbsql.IerpXADataSource", "-Dnc.http.port.random=true");
		try {
			int port = waitForPort(home, p);
			assertDataSourceWorked(seen(home));
			shutdown(port, p, home.resolve("server.log").toFile());
		} finally {
			p.destroyForcibly();
		}
	}

	/**
	 * Rows written through the JNDI data source, and the pool's maximum as its monitor shows it
	 * before and after reloadDataSource and loadDataSource with prop.xml changed; one check thread after
	 * the reload, and neither monitor nor pool left of a data source that a reload drops.
	 */
	private static void assertDataSourceWorked(Properties seen) {
		// Worked values: the sample prop.xml gives maxCon 20, the reload step rewrites it to 7 and
		// the load step to 9; "false false" means neither the pool MBean nor the DSMap entry
		// outlived the drop.
		assertEquals("1", seen.getProperty("rows"));
		assertEquals("20", seen.getProperty("maxBefore"));
		assertEquals("reload data source ok", seen.getProperty("reload"));
		assertEquals("7", seen.getProperty("maxAfter"));
		assertEquals("9", seen.getProperty("load"));
		assertEquals("1", seen.getProperty("rowsAfter"));
		assertEquals("1", seen.getProperty("checkThreads"));
		assertEquals("false false", seen.getProperty("dropped"));
	}

	private static Path prepareHome() throws Exception {
		// work/ and data/ files of the sample home are not copied, so the port file and
		// probe.properties start absent.
		Path home = Files.createTempDirectory("home");
		copy(new File(BASE, "home").toPath(), home);
		write(home.resolve("extServices/probe.xml"), "<MiddleParameter><externServiceArray>"
				+ "<name>PROBE</name><serviceClassName>" + ProbeService.class.getName()
				+ "</serviceClassName><keyService>true</keyService></externServiceArray>"
				+ "<externServiceArray><name>SKIPPED</name><serviceClassName>no.such.Service"
				+ "</serviceClassName><startService>false</startService></externServiceArray>"
				+ "</MiddleParameter>");
		// With bean set to ProbeBeans$Hello, the suffixes Session, EjbHome and EjbObject name the
		// nested classes HelloSession, HelloEjbHome and HelloEjbObject.
		String bean = ProbeBeans.class.getName() + "$Hello";
		write(home.resolve("ejbXMLs/hello.xml"), "<MiddleParameter><ejbBeans><beanName>Hello</beanName>"
				+ "<ejb_ref_name>" + bean + "Session</ejb_ref_name><HomeClassName>" + bean + "EjbHome"
				+ "</HomeClassName><RemoteInterfaceClassName>" + bean + "EjbObject"
				+ "</RemoteInterfaceClassName><beSession>true</beSession>"
				+ "<beStatelessSession>true</beStatelessSession>"
				+ "<envParameter><parameterName>greeting</parameterName><parameterValue>hi</parameterValue></envParameter>"
				+ "<methodTransectionType><methodId>201</methodId><transectionType>3</transectionType>"
				+ "<isolateLevel>8</isolateLevel></methodTransectionType></ejbBeans></MiddleParameter>");
		write(home.resolve("hotwebs/app/WEB-INF/web.xml"), "<web-app/>");
		write(home.resolve("hotwebs/app/index.html"), "hello page");
		return home;
	}

	/**
	 * The README's start command, run from the home directory, with the test classes added.
	 */
	private static Process start(Path home, String... props) throws Exception {
		// Main classes, every jar in target/lib through the wildcard entry, and the test classes,
		// so the server can load ProbeService and ProbeBeans.
		String cp = new File(BASE, "target/classes") + File.pathSeparator + new File(BASE, "target/lib") + "/*"
				+ File.pathSeparator + new File(BASE, "target/test-classes");
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Djava.util.logging.config.file=ierp/bin/logging.properties"));
		cmd.addAll(Arrays.asList(props));
		// "." is the home directory, the process working directory being set to home, and "server"
		// is the server name.
		cmd.addAll(Arrays.asList("-cp", cp, "nc.bs.mw.start.Start", ".", "server"));
		return new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true)
				.redirectOutput(home.resolve("server.log").toFile()).start();
	}

	private static int waitForPort(Path home, Process p) throws Exception {
		File portFile = home.resolve("work/server/port").toFile();
		// Polls up to 600 times at 100 ms, about 60 s, until the port file has content, failing at
		// once with the log if the process has ended.
		for (int i = 0; i < 600 && !(portFile.length() > 0); i++) {
			assertTrue("server ended early:\n" + read(home.resolve("server.log").toFile()), p.isAlive());
			Thread.sleep(100);
		}
		return Integer.parseInt(read(portFile).trim());
	}

	private static Properties seen(Path home) throws Exception {
		Properties seen = new Properties();
		try (InputStream in = new FileInputStream(home.resolve("probe.properties").toFile())) {
			seen.load(in);
		}
		return seen;
	}

	private static void shutdown(int port, Process p, File log) throws Exception {
		send(port, "SHUTDOWN\n");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(read(log), 0, p.exitValue());
	}

	/**
	 * auth takes zero or one "user:password" string, sent as a Basic Authorization header.
	 */
	private static String get(String url, String... auth) throws Exception {
		URLConnection c = new URL(url).openConnection();
		for (String a : auth) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(a.getBytes(StandardCharsets.UTF_8)));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void send(int port, String word) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port); OutputStream out = s.getOutputStream()) {
			out.write(word.getBytes(StandardCharsets.US_ASCII));
		}
	}

	private static void write(Path f, String text) throws Exception {
		Files.createDirectories(f.getParent());
		Files.write(f, text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Files.walk yields a directory before its contents, so target directories exist before files
	 * are copied into them; the work/ and data/ directories are still created, only their files
	 * are skipped.
	 */
	private static void copy(Path from, Path to) throws Exception {
		try (java.util.stream.Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				String rel = from.relativize(f).toString();
				Path t = to.resolve(rel);
				if (Files.isDirectory(f)) {
					Files.createDirectories(t);
				} else if (!rel.startsWith("work/") && !rel.startsWith("data/")) {
					Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
