/*
 * Runs as an extension service inside a started server, and at start it runs a fixed sequence of
 * checks through JNDI, JMX and the data source helper. record stores each result or failure under
 * a key in seen, and the collected properties are written to probe.properties in the base
 * directory for ServerProcessTest. The data source checks edit prop.xml in turn (maxCon 20 to 7,
 * then 7 to 9, then the name design to other and back), so each one expects the file as the one
 * before left it.
 */
package nc.bs.mw.start;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import nc.bs.mw.ejbsql.manage.DataSourceManagerHelper;
import nc.bs.mw.itf.IRuntimeEnvironment;
import nc.bs.mw.itf.IService;
import nc.bs.mw.naming.HomeBase;
import uap.mw.ds.env.DSMap;

/**
 * An extension service of the start test: inside the started server it uses the container as an
 * application would and writes what it saw to probe.properties.
 */
public class ProbeService implements IService {
	private String name;

	private final Properties seen = new Properties();

	public void startServer(IRuntimeEnvironment env) {
		final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		// The pool MBean's domain follows nc.datasource.class: a class name ending in
		// IerpXADataSource, such as nc.bs.mw.ejbsql.IerpXADataSource, gives
		// nc.middleware:type=connection pool,name=design, and anything else, an unset property
		// included, gives uap.middleware.
		final ObjectName pool = objectName((System.getProperty("nc.datasource.class", "").endsWith("IerpXADataSource")
				? "nc" : "uap") + ".middleware:type=connection pool,name=design");
		record("name", () -> name);
		record("services", () -> {
			String[] s = env.listService();
			Arrays.sort(s);
			return String.join(",", s);
		});
		// Creates the table, inserts one row and counts, so a working data source yields "1";
		// rowsAfter counts again later without inserting, showing the table outlived the reloads.
		record("rows", () -> {
			DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/design");
			try (Connection c = ds.getConnection()) {
				c.createStatement().execute("create table probe(id int)");
				c.createStatement().execute("insert into probe values (1)");
				ResultSet rs = c.createStatement().executeQuery("select count(*) from probe");
				rs.next();
				return rs.getString(1);
			}
		});
		record("registry", () -> new InitialContext()
				.lookup("java:comp/env/TransactionSynchronizationRegistry").getClass().getName());
		record("bean", () -> {
			HomeBase hb = (HomeBase) new InitialContext().lookup("java:comp/env/ejb/Hello");
			// Joins the session and stateless flags, the remote interface's simple name, the
			// transaction type and isolation level arrays, and the greeting env parameter from
			// hello.xml into one line.
			return hb.getEJBMetaData().isSession() + " " + hb.isStatelessSessBean() + " "
					+ hb.getEJBMetaData().getRemoteInterfaceClass().getSimpleName() + " "
					+ Arrays.toString(hb.getBusinessMethodTransectoinType()) + " "
					+ Arrays.toString(hb.getIsolateLevel()) + " " + hb.getEnv().getProperty("greeting");
		});
		record("dynamic", () -> {
			// The name is formed from ProbeBeans plus "$Dyn" and appears in no descriptor; the
			// record holds the class of the home found and whether a second lookup returns the
			// same object.
			String n = "java:comp/env/ejb/" + ProbeBeans.class.getName() + "$Dyn";
			Object first = new InitialContext().lookup(n);
			return first.getClass().getSimpleName() + " " + (first == new InitialContext().lookup(n));
		});
		record("maxBefore", () -> mbs.getAttribute(pool, "MaxConnection"));
		record("reload", () -> {
			File prop = new File(System.getProperty("nc.server.prop"));
			String xml = new String(Files.readAllBytes(prop.toPath()), StandardCharsets.UTF_8);
			// The replace matches only while the file still says 20, so this step must follow
			// maxBefore and come before load; reloadDataSource is then invoked on the data source
			// manager MBean.
			Files.write(prop.toPath(), xml.replace("<maxCon>20</maxCon>", "<maxCon>7</maxCon>")
					.getBytes(StandardCharsets.UTF_8));
			return mbs.invoke(objectName("nc.middleware:type=datasource manager,name=datasource"),
					"reloadDataSource", null, null);
		});
		record("maxAfter", () -> mbs.getAttribute(pool, "MaxConnection"));
		record("load", () -> {
			File prop = new File(System.getProperty("nc.server.prop"));
			String xml = new String(Files.readAllBytes(prop.toPath()), StandardCharsets.UTF_8);
			Files.write(prop.toPath(), xml.replace("<maxCon>7</maxCon>", "<maxCon>9</maxCon>")
					.getBytes(StandardCharsets.UTF_8));
			// Loads only "design" through the helper after changing 7 to 9, then reads the pool's
			// maximum again.
			DataSourceManagerHelper.loadDataSource("design");
			return mbs.getAttribute(pool, "MaxConnection");
		});
		record("rowsAfter", () -> {
			DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/design");
			try (Connection c = ds.getConnection()) {
				ResultSet rs = c.createStatement().executeQuery("select count(*) from probe");
				rs.next();
				return rs.getString(1);
			}
		});
		record("checkThreads", () -> {
			// Polls up to 20 times at 100 ms, about 2 s, while more than one newDB-check-thread is
			// alive, and returns the last count.
			long n = 0;
			// the shut-down scheduler's thread ends soon after the reload, not at once
			for (int i = 0; i < 20 && (n = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> t.getName().equals("newDB-check-thread")).count()) > 1; i++) {
				Thread.sleep(100);
			}
			return n;
		});
		record("dropped", () -> {
			File prop = new File(System.getProperty("nc.server.prop"));
			String xml = new String(Files.readAllBytes(prop.toPath()), StandardCharsets.UTF_8);
			ObjectName manager = objectName("nc.middleware:type=datasource manager,name=datasource");
			// Renames every ">design<" to ">other<" and reloads, records whether the pool MBean
			// and the DSMap entry for design survive, then writes the original file back and
			// reloads so the server ends with design again.
			Files.write(prop.toPath(), xml.replace(">design<", ">other<").getBytes(StandardCharsets.UTF_8));
			mbs.invoke(manager, "reloadDataSource", null, null);
			String dropped = mbs.isRegistered(pool) + " " + DSMap.getInstance().containsKey("design");
			Files.write(prop.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			mbs.invoke(manager, "reloadDataSource", null, null);
			return dropped;
		});
		// Runs after every record call; a failure to write the file is rethrown unchecked, so
		// startServer itself fails.
		try (FileOutputStream out = new FileOutputStream(new File(env.getBaseDir(), "probe.properties"))) {
			seen.store(out, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * String.valueOf turns a null result into "null"; a thrown exception becomes "failed: " plus
	 * the exception, so one failing check does not stop the later ones.
	 */
	private void record(String key, Callable<Object> check) {
		try {
			seen.setProperty(key, String.valueOf(check.call()));
		} catch (Exception e) {
			seen.setProperty(key, "failed: " + e);
		}
	}

	/**
	 * Wraps the checked exception of the ObjectName constructor so names can be built inline and
	 * inside lambdas.
	 */
	private static ObjectName objectName(String s) {
		try {
			return new ObjectName(s);
		} catch (Exception e) {
			throw new IllegalArgumentException(s, e);
		}
	}

	public void stopService() {
		System.out.println("probe stopped");
	}

	public void run() {
	}

	public int getPrivilegeLevel() {
		return 0;
	}

	public int getServiceState() {
		return RUNNING;
	}

	public void pauseService() {
	}

	public void restartService() {
	}

	public void setServiceOptions(String[] options) {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getPriority() {
		return 0;
	}

	public void setPriority(int priority) {
	}
}
