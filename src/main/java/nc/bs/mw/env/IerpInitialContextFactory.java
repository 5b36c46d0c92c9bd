/*
 * JNDI initial context factory that ignores the supplied environment table and, on every call,
 * returns a new OnServerIerpContext over the runtime environment from MwTookit.
 */
package nc.bs.mw.env;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import nc.bs.mw.itf.MwTookit;

public class IerpInitialContextFactory implements InitialContextFactory {
    public Context getInitialContext(Hashtable<?,?> property) throws NamingException {
        return new OnServerIerpContext(MwTookit.getRuntimeEnviroment());
    }

}
