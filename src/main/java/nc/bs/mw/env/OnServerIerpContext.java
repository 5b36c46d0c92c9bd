/*
 * Implements javax.naming.Context on the IERPEjbJndi object that the runtime environment keeps as
 * its "JNDI" system property. Lookup, bind and unbind pass the name as a string to that object.
 * Rebind works the same as bind, and lookupLink the same as lookup. Listing, renaming, subcontexts
 * and name parsers are refused with OperationNotSupportedException. The environment is a hashtable
 * of this context, and getEnvironment hands it out as it is.
 */
package nc.bs.mw.env;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import nc.bs.mw.itf.IRuntimeEnvironment;

/**
 * The naming context inside the server: names under java:comp/env/ are looked up, bound and
 * unbound in the runtime's JNDI space (its "JNDI" system property).
 */
public class OnServerIerpContext implements Context {
	/**
	 * Read on every naming call; it may be null, which getJndi reports as a missing JNDI space.
	 */
	private IRuntimeEnvironment ire;

	/**
	 * Only the environment methods use it; lookups and bindings ignore it.
	 */
	private Hashtable<Object, Object> env = new Hashtable<Object, Object>();

	public OnServerIerpContext(IRuntimeEnvironment ire) {
		this.ire = ire;
	}

	/**
	 * The JNDI space is fetched again on each call, so the context keeps no copy of it. A null
	 * runtime and a runtime without the property both end here in a NamingException, before any
	 * call on the space.
	 */
	private IERPEjbJndi getJndi() throws NamingException {
		IERPEjbJndi jndi = ire == null ? null : (IERPEjbJndi) ire.getSystemProperty("JNDI");
		if (jndi == null) {
			throw new NamingException("no JNDI space in this runtime");
		}
		return jndi;
	}

	@Override
	public Object lookup(String name) throws NamingException {
		return getJndi().jndiFind(name);
	}

	@Override
	public Object lookup(Name name) throws NamingException {
		// The Name becomes its string form, so a composite name reaches the JNDI space as one
		// string.
		return lookup(name.toString());
	}

	@Override
	public void bind(String name, Object obj) throws NamingException {
		try {
			getJndi().jndiSet(name, obj);
		} catch (NamingException e) {
			throw e;
		} catch (Exception e) {
			NamingException ne = new NamingException(e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}

	@Override
	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	@Override
	public void rebind(String name, Object obj) throws NamingException {
		// Binding a name that is already taken goes through the same jndiSet call as a first
		// binding.
		bind(name, obj);
	}

	@Override
	public void rebind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	@Override
	public void unbind(String name) throws NamingException {
		getJndi().jndiUnSet(name);
	}

	@Override
	public void unbind(Name name) throws NamingException {
		unbind(name.toString());
	}

	@Override
	public void rename(String oldName, String newName) throws NamingException {
		throw new OperationNotSupportedException("rename");
	}

	@Override
	public void rename(Name oldName, Name newName) throws NamingException {
		throw new OperationNotSupportedException("rename");
	}

	@Override
	public NamingEnumeration<javax.naming.NameClassPair> list(String name) throws NamingException {
		throw new OperationNotSupportedException("list");
	}

	@Override
	public NamingEnumeration<javax.naming.NameClassPair> list(Name name) throws NamingException {
		throw new OperationNotSupportedException("list");
	}

	@Override
	public NamingEnumeration<javax.naming.Binding> listBindings(String name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	@Override
	public NamingEnumeration<javax.naming.Binding> listBindings(Name name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	@Override
	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	@Override
	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	@Override
	public Context createSubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}

	@Override
	public Context createSubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}

	@Override
	public Object lookupLink(String name) throws NamingException {
		// No links are resolved: the object is returned just as lookup finds it.
		return lookup(name);
	}

	@Override
	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}

	@Override
	public NameParser getNameParser(String name) throws NamingException {
		throw new OperationNotSupportedException("getNameParser");
	}

	@Override
	public NameParser getNameParser(Name name) throws NamingException {
		throw new OperationNotSupportedException("getNameParser");
	}

	@Override
	public String composeName(String name, String prefix) throws NamingException {
		// Plain concatenation with no separator: composeName("Foo", "java:comp/env/ejb/") gives
		// java:comp/env/ejb/Foo, so the prefix must end with its own slash.
		return prefix + name;
	}

	@Override
	public Name composeName(Name name, Name prefix) throws NamingException {
		// The prefix is cloned first because Name.addAll changes the name it is called on; this
		// keeps the caller's prefix unchanged.
		return ((Name) prefix.clone()).addAll(name);
	}

	@Override
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		// Returns the earlier value of the property, or null if it was not set. Hashtable throws
		// NullPointerException for a null name or value.
		return env.put(propName, propVal);
	}

	@Override
	public Object removeFromEnvironment(String propName) throws NamingException {
		return env.remove(propName);
	}

	@Override
	public Hashtable<?, ?> getEnvironment() throws NamingException {
		return env;
	}

	/**
	 * There is nothing to release here; the JNDI space stays with the runtime.
	 */
	@Override
	public void close() throws NamingException {
	}

	@Override
	public String getNameInNamespace() throws NamingException {
		return "";
	}
}
