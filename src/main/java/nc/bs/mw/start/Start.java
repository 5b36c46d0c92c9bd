package nc.bs.mw.start;

import java.io.File;

import nc.bs.mw.fm.ServiceManager;

/**
 * Starts the server: java nc.bs.mw.start.Start [home] [serverName], run from the home directory.
 * The server runs until SHUTDOWN is sent to the port written to work/serverName/port.
 */
public class Start {
	public static void main(String[] args) throws Exception {
		// Both arguments are optional; with none, the home is "." and the server name is "server".
		File home = new File(args.length > 0 ? args[0] : ".");
		String serverName = args.length > 1 ? args[1] : "server";
		ServiceManager sm = new ServiceManager(home, serverName);
		sm.init();
		sm.start();
	}
}
