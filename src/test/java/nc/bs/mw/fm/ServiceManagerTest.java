/*
 * Unit tests of ServiceManager covering registering, finding, listing and removing services,
 * refusing duplicate names and non-service classes, checking rights against the calling thread,
 * and loading services from a prop file. The manager is built over the current directory with the
 * server name "server". Svc counts its lifecycle calls so a test can see what the manager did to
 * it. callFrom runs code on a ServiceThread whose owner has a chosen privilege level, which is the
 * level the manager's right check sees.
 */
package nc.bs.mw.fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import nc.bs.mw.itf.IRuntimeEnvironment;
import nc.bs.mw.itf.IService;
import nc.bs.mw.security.IPrivilegeLevel;
import nc.bs.mw.security.IerpSecutityException;
import nc.bs.mw.security.ServiceThread;

import org.junit.Test;

public class ServiceManagerTest {
	/**
	 * Service whose only behaviour is counting startServer and stopService calls and returning the
	 * level field as its privilege level; the manager creates it from its class, either Svc.class
	 * or the class name in a prop file.
	 */
	public static class Svc implements IService {
		String name;
		int level;
		int starts;
		int stops;

		public void startServer(IRuntimeEnvironment env) {
			starts++;
		}

		public void stopService() {
			stops++;
		}

		public int getPrivilegeLevel() {
			return level;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public int getServiceState() {
			return RUNNING;
		}

		public void run() {
		}

		public void pauseService() {
		}

		public void restartService() {
		}

		public void setServiceOptions(String[] options) {
		}

		public int getPriority() {
			return 0;
		}

		public void setPriority(int priority) {
		}
	}

	/**
	 * JUnit makes a new test instance for each test method, so every test begins with an empty
	 * manager.
	 */
	private final ServiceManager sm = new ServiceManager(new File("."), "server");

	@Test
	public void addStartsBaseServiceAndRemoveStopsIt() throws Exception {
		// As the asserts show, the three-argument form registers the service as a base service,
		// names it and starts it once.
		sm.addService("a", Svc.class, 0);
		Svc a = (Svc) sm.findService("a");
		assertEquals("a", a.getName());
		assertEquals(1, a.starts);
		assertSame(a, sm.getServiceList().getBaseService()[0]);
		sm.removeService("a");
		assertEquals(1, a.stops);
		assertArrayEquals(new String[0], sm.listService());
	}

	@Test
	public void usedNameAndNonServiceClassAreRefused() throws Exception {
		// Registers "a" as a key service; the next call uses the same name but a different group
		// flag and is still refused.
		sm.addService("a", Svc.class, 0, false);
		try {
			sm.addService("a", Svc.class, 0, true);
			fail();
		} catch (Exception e) {
			// The message carries both the name and the class of the refused entry.
			assertEquals("service duplicated: (a, " + Svc.class.getName() + ")", e.getMessage());
		}
		try {
			sm.addService("b", String.class, 0, true);
			fail();
		} catch (Exception e) {
			assertEquals("not legal service: java.lang.String", e.getMessage());
		}
		try {
			sm.findService("nothing");
			fail();
		} catch (Exception e) {
			assertEquals("not find service: nothing", e.getMessage());
		}
	}

	@Test
	public void listServiceNamesBaseAndKeyServices() throws Exception {
		// A true fourth argument puts the service among the base services and false puts it among
		// the key services; listService returns both groups in no fixed order, hence the sort.
		sm.addService("base", Svc.class, 0, true);
		sm.addService("key", Svc.class, 0, false);
		String[] names = sm.listService();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "base", "key" }, names);
		assertEquals("key", sm.getServiceList().getKeyService()[0].getName());
	}

	@Test
	public void rightIsCheckedAgainstTheServiceOfTheCallingThread() throws Exception {
		// The JUnit thread is not a ServiceThread, so it is refused; a ServiceThread owner with
		// SYSTEM_ACCESS passes, and an ONLY_LOGON owner is refused even for removeService.
		sm.addService("secret", Svc.class, IPrivilegeLevel.SYSTEM_ACCESS | IPrivilegeLevel.INTERAL_ACCESS, false);
		try {
			sm.findService("secret");
			fail();
		} catch (IerpSecutityException e) {
			assertEquals("have no right:ISE 3", e.getMessage());
		}
		assertEquals("ok", callFrom(IPrivilegeLevel.SYSTEM_ACCESS, () -> sm.findService("secret").getName().replace("secret", "ok")));
		assertEquals("have no right:ISE 3", callFrom(IPrivilegeLevel.ONLY_LOGON, () -> {
			sm.removeService("secret");
			return "removed";
		}));
		// getServiceList().getService is reached from the plain JUnit thread without a right
		// check, and stops of 0 shows the refused removal never stopped the service.
		assertEquals(0, ((Svc) sm.getServiceList().getService("secret")).stops);
	}

	@Test
	public void loadServiceTakesStartedEntriesIntoTheirGroups() throws Exception {
		File prop = File.createTempFile("prop", ".xml");
		Files.write(prop.toPath(), ("<MiddleParameter>" + entry("b", Svc.class.getName(), false, true)
				+ entry("k", Svc.class.getName(), true, true) + entry("off", Svc.class.getName(), true, false)
				+ entry("bad", "no.such.Service", false, true) + "</MiddleParameter>").getBytes(StandardCharsets.UTF_8));
		// The property is set only around init, which is when the test expects prop.xml to be
		// read, and the finally block keeps it from leaking into other tests.
		System.setProperty("nc.server.prop", prop.getPath());
		try {
			sm.init();
		} finally {
			System.clearProperty("nc.server.prop");
		}
		// Of the four entries, b lands in the base group and k in the key group; off is skipped
		// because startService is false, and bad, whose class does not exist, is dropped without
		// stopping the load, leaving two names.
		sm.loadService();
		assertEquals("b", sm.getServiceList().getBaseService()[0].getName());
		assertEquals("k", sm.getServiceList().getKeyService()[0].getName());
		assertEquals(2, sm.listService().length);
		assertNull(sm.getServiceList().getService("off"));
	}

	/**
	 * Builds one externServiceArray element; key fills keyService and start fills startService.
	 */
	private static String entry(String name, String cls, boolean key, boolean start) {
		return "<externServiceArray><name>" + name + "</name><serviceClassName>" + cls + "</serviceClassName>"
				+ "<keyService>" + key + "</keyService><startService>" + start + "</startService></externServiceArray>";
	}

	interface Call {
		String call() throws Exception;
	}

	/**
	 * Runs call on a new ServiceThread owned by a Svc of the given level and returns its result,
	 * or the exception's message when it throws, so a refusal comes back as a string; join makes
	 * the value set by the thread visible here.
	 */
	private static String callFrom(int level, Call call) throws Exception {
		Svc owner = new Svc();
		owner.level = level;
		AtomicReference<String> result = new AtomicReference<String>();
		Thread t = new ServiceThread(owner, "caller") {
			public void run() {
				try {
					result.set(call.call());
				} catch (Exception e) {
					result.set(e.getMessage());
				}
			}
		};
		t.start();
		t.join();
		return result.get();
	}
}
