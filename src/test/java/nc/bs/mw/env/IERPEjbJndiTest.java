/*
 * Tests IERPEjbJndi lookups. A java:comp/env/ejb/ name that was never registered is resolved by
 * loading bean classes from the class name it contains, and the home is cached. Names outside
 * java:comp/env, or naming classes that do not exist, fail with NamingException. An InitialContext
 * built with IerpInitialContextFactory binds, looks up and unbinds through the IERPEjbJndi set as
 * the ServiceManager's JNDI property.
 */
package nc.bs.mw.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import nc.bs.mw.fm.ServiceManager;
import nc.bs.mw.naming.HomeBase;
import nc.bs.mw.start.ProbeBeans;

import org.junit.Test;

public class IERPEjbJndiTest {
	private final IERPEjbJndi jndi = new IERPEjbJndi();

	@Test
	public void unregisteredBeanIsLoadedByTheNamingRuleOnce() throws Exception {
		// The part after ejb/ is a class name; the home expected for it has ProbeBeans'
		// DynEjbObject remote and DynEjbHome home interfaces, plus the env property.
		String name = "java:comp/env/ejb/" + ProbeBeans.class.getName() + "$Dyn";
		HomeBase hb = (HomeBase) jndi.jndiFind(name);
		assertEquals(ProbeBeans.DynEjbObject.class, hb.getEJBMetaData().getRemoteInterfaceClass());
		assertEquals(ProbeBeans.DynEjbHome.class, hb.getEJBMetaData().getHomeInterfaceClass());
		assertEquals("ppt", hb.getEnv().getProperty("envParameter"));
		assertTrue(hb.isStatelessSessBean());
		// A second lookup returns the same home, so the loaded bean is cached.
		assertSame(hb, jndi.jndiFind(name));
	}

	@Test
	public void missingBeanClassesAndNamesOutsideEnvGiveNamingException() {
		try {
			jndi.jndiFind("java:comp/env/ejb/no.such.Bean");
			fail();
		} catch (NamingException e) {
			// The class load failure is kept as the root cause.
			assertTrue(e.getRootCause() instanceof ClassNotFoundException);
		}
		try {
			jndi.jndiFind("java:other/x");
			fail();
		} catch (NamingException e) {
			assertEquals("java:other/x component not found", e.getMessage());
		}
	}

	@Test
	public void initialContextBindsLooksUpAndUnbindsInTheRuntimeJndi() throws Exception {
		ServiceManager sm = new ServiceManager(new File("."), "server");
		// Stored under "JNDI" so the contexts the factory builds reach this instance.
		sm.setSystemProperty("JNDI", jndi);
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, IerpInitialContextFactory.class.getName());
		Context ctx = new InitialContext(env);
		ctx.bind("java:comp/env/jdbc/x", "value");
		assertEquals("value", jndi.jndiFind("java:comp/env/jdbc/x"));
		// A new InitialContext sees the binding too, so it lives in the shared runtime JNDI and
		// not in one context.
		assertEquals("value", new InitialContext(env).lookup("java:comp/env/jdbc/x"));
		ctx.unbind("java:comp/env/jdbc/x");
		try {
			ctx.lookup("java:comp/env/jdbc/x");
			fail();
		} catch (NamingException e) {
			assertEquals("java:comp/env/jdbc/x component not found", e.getMessage());
		}
	}
}
