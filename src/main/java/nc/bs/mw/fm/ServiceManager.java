/*
 * Hosts the middleware's services: it creates them into a ServiceList, starts and stops them in
 * priority order, and blocks on a loopback socket until a shutdown command arrives. The expected
 * sequence is construction, then init to load the server property file and resolve the
 * configuration directories, then start. On its own thread, start sets up the naming environment,
 * merges EJB and extension-service XML descriptors into the middle parameter, creates the
 * configured services, starts them and waits in await. Shutdown comes either from the SHUTDOWN
 * command, after which stop runs on that thread, or from the JVM shutdown hook calling stop.
 */
package nc.bs.mw.fm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Random;

import nc.bs.logging.Log;
import nc.bs.mw.env.IERPEjbJndi;
import nc.bs.mw.itf.IMiddleProperty;
import nc.bs.mw.itf.IRuntimeEnvironment;
import nc.bs.mw.itf.IService;
import nc.bs.mw.pm.EJBBeanDescriptor;
import nc.bs.mw.pm.MiddleParameter;
import nc.bs.mw.pm.MiddleProperty;
import nc.bs.mw.pm.ServiceProp;
import nc.bs.mw.security.InternalSecutityManager;
import nc.bs.mw.security.MiddleSecurityManager;
import nc.bs.mw.security.ServiceThread;
import nc.bs.mw.util.XmlUtil;
import nc.middleware.tran.IerpTransactionPool;

public class ServiceManager implements IRuntimeEnvironment {
	private static final Log log = Log.getInstance(ServiceManager.class);
	/**
	 * Registry shared by every add, find, start, stop and remove path here.
	 */
	private ServiceList sl = new ServiceList();

	private MiddleProperty middleProp;

	private long serviceStartTime = 0;

	private Hashtable<String, Object> htSystemProperty = new Hashtable<String, Object>();

	/**
	 * Directory scanned for EJB descriptor XML files; init may replace it from the EJBConfigDir
	 * system property or the property file.
	 */
	public String ejbConfigDir = "./ejbXMLs";

	/**
	 * Directory scanned for extension-service XML files, resolved in init the same way from
	 * ExtServiceConfigDir.
	 */
	public String extServiceConfigDir = "./ejbXMLs";

	private int servicePort;
	
	private File baseDir;
	
	private String serverName;

	// Set when waiting for the shutdown command should end
	private volatile boolean stopAwait;

	// Shutdown command string
	private final String shutdown = "SHUTDOWN";

	// The server socket
	private volatile ServerSocket awaitSocket;

	/**
	 * Thread blocked in await, so stopAwait can wait briefly for it to leave after closing the
	 * socket.
	 */
	private Thread awaitThread;
	
	/**
	 * Set by every constructor call, so it refers to the most recently built manager;
	 * getDefaultServiceManager returns null before any is built.
	 */
	private static ServiceManager instance=null;

	public ServiceManager(File baseDir, String serverName) {
		super();
		this.baseDir = baseDir;		
		this.serverName = serverName; 
		instance = this;
	}

	public int getServicePort() {
		return servicePort;
	}

	/**
	 * Checks the name against both groups first, then that the class implements IService, then
	 * creates it through its no-argument constructor. The new service is registered but not
	 * started; baseService false puts it in the key group.
	 */
	public IService addService(String name, Class<?> sClass, int right,
			boolean baseService) throws Exception {
		// check duplicated
		{
			IService f = sl.getService(name);
			if (f != null) {
				throw new Exception("service duplicated: (" + name + ", " + sClass.getName() + ")");
			}
		}
		// check legal
		if (!IService.class.isAssignableFrom(sClass)) {
			throw new Exception("not legal service: " + sClass.getName());
		}
		IService ef = (IService) sClass.newInstance();
		if (baseService) {
			sl.addBaseService(name, ef, right);
		} else {
			sl.addKeyService(name, ef, right);
		}
		return ef;
	}

	/**
	 * Registers a base service and starts it at once with this manager as its environment, outside
	 * the priority-ordered start.
	 */
	public void addService(String name, Class<?> sClass, int right)
			throws Exception {
		IService ef = addService(name, sClass, right, true);
		ef.startServer(this);
	}

	/**
	 * Only descriptors with startService set are created, and keyService true maps to the key
	 * group. A failure for one descriptor is logged and the rest still load. Services are only
	 * created here; startService starts them afterwards.
	 */
	public void loadService() {
		try {
			ServiceProp[] sps = getMiddleProperty().getAllExternService();
			if (sps != null) {
				for (int i =0;i<sps.length;i++) {
					try {	
						if(sps[i].startService)
						addService(sps[i].name, Class.forName(sps[i].serviceClassName),
						sps[i].accessDemandRight, !sps[i].keyService);
					} catch (Exception e) {
						log.error("Init Extern Service named:"+sps[i].name, e);
					}
				}
			}
		} catch (Exception e) {
			log.error("Load all service", e);
		}
	}

	/**
	 * The privilege lookup runs first, so an unknown name raises an exception instead of returning
	 * null.
	 */
	public IService findService(String name) throws Exception {
		InternalSecutityManager.requestPrivilege(sl.getAccessPrivilege(name));
		return sl.getService(name);
	}

	public IMiddleProperty getMiddleProperty() {

		return middleProp;
	}

	/**
	 * Accepts only a MiddleProperty instance; any other IMiddleProperty implementation fails the
	 * cast.
	 */
	public void setMiddleProperty(IMiddleProperty mp) {
		middleProp = (MiddleProperty) mp;
	}

	public int getPrivilegeLevel() {
		return 3;
	}

	public IRuntimeEnvironment getRunntimeEnvieronment() {
		return this;
	}

	public long getServiceStartTime() {

		return serviceStartTime;
	}

	public Object getSystemProperty(String paramString) {
		return htSystemProperty.get(paramString);
	}

	/**
	 * isInternalService returns false for every name in ServiceList, so removal is refused here
	 * only by the privilege check, which also throws for unknown names.
	 */
	public void removeService(String name) throws Exception {
		if(sl.isInternalService(name)) {
			throw new Exception("内部服务禁止关闭");
		}
		InternalSecutityManager.requestPrivilege(sl.getAccessPrivilege(name));
		sl.removeService(name);
	}

	/**
	 * The whole startup runs on a new thread named MiddlewareServiceManager, so this returns
	 * immediately; the shutdown hook makes a JVM exit call stop as well.
	 */
	public void start() {
		Thread t = new ServiceThread() {
			public void run() {
				Thread shutdownHook = new Thread(){
					public void run(){
						ServiceManager.this.stop();
					}
				};
				try{
					Runtime.getRuntime().addShutdownHook(shutdownHook);
					setRuntimeEnvironment(ServiceManager.this);
					initJndiEnv();
					initEJBConfiguration();
					initExtServiceConfiguration();
					loadService();
					startService();
				    // Blocks until the SHUTDOWN command arrives, stopAwait closes the socket, or
				    // the socket cannot be opened; stop then runs on this thread.
				    await();
					ServiceManager.this.stop();
				}catch (Throwable e) {
					log.error("run ServiceManager error", e);
				}finally{
					// Unless nc.disableExit is set, the hook is removed first so stop does not run
					// a second time during System.exit, and the JVM exits with status 0 even after
					// a startup error.
					if(System.getProperty("nc.disableExit")==null){
						Runtime.getRuntime().removeShutdownHook(shutdownHook);
						System.exit(0);						
					}
				}
			}
		};
		t.setName("MiddlewareServiceManager");
		t.start();
	}

	/**
	 * Installs the middleware security manager bound to the startup thread, then publishes a JNDI
	 * object and a transaction pool in the system-property table. The pool is also bound in the
	 * JNDI object under the same name; a failure there is only logged.
	 */
	private void initJndiEnv() {
		System.setSecurityManager(new MiddleSecurityManager(Thread.currentThread()));
		IERPEjbJndi ejbJndi = new IERPEjbJndi();
		setSystemProperty("JNDI", ejbJndi);
		// Makes default InitialContext creation use the middleware's factory class.
		System.setProperty("java.naming.factory.initial", "nc.bs.mw.env.IerpInitialContextFactory");
		IerpTransactionPool transactionPool = new IerpTransactionPool();
		setSystemProperty("java:comp/env/ierp/IerpTransactionPool", transactionPool);
		try {
			ejbJndi.jndiSet("java:comp/env/ierp/IerpTransactionPool",
					transactionPool);
		} catch (Exception e) {
			log.error("while setup ierp transaction pool", e);
		}
	}

	/**
	 * Base services start before key services; stopService reverses this and stops key services
	 * first.
	 */
	private void startService() {
		log.debug("start base service");
		//基本服务最先启动
		startService(sl.getBaseService());
		log.debug("start key service");
		//关键服务延后启动
		startService(sl.getKeyService());
	}

	/**
	 * Closing the socket makes a blocked accept in await throw, which ends its loop; the join
	 * waits at most one second for that thread.
	 */
	private void stopAwait() {
		stopAwait = true;

		// Close the server socket and was waiting to accept
		ServerSocket serverSocket = awaitSocket;
		if (serverSocket != null) {
			awaitSocket = null;
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
			try {
				// We got the port open. We still could be waiting for
				// the accept, so wait for our thread
				Thread t = awaitThread;
				if (t != null)
					t.join(1000);
			} catch (InterruptedException e) {
				// We were interrupted while waiting on await thread to
				// shutdown
			}
		}
	}

	/**
	 * Also removes the JNDI entry. When nc.disableExit is set the hook stays registered, so stop
	 * can run again at JVM exit.
	 */
	public void stop() {
		stopAwait();
		stopService();
		setSystemProperty("JNDI", null);
	}

	/**
	 * Hashtable rejects null values, so a null value removes the key instead.
	 */
	public void setSystemProperty(String key, Object o) {
		if (o == null) {
			htSystemProperty.remove(key);
		} else {
			htSystemProperty.put(key, o);
		}
	}

	public void pauseService(String name) {

	}

	public void restartService(String name) {

	}

	public void setServiceOptions(String name, String[] options) {

	}

	public void stopService() {
		stopService(sl.getKeyService());
		stopService(sl.getBaseService());
	}

	public String getServerName() {
		return serverName;
	}
	public ServiceList getServiceList() {
		return sl;
	}

	/**
	 * Sorts the array in ascending priority and starts services in that order; priorities 5, 1, 3
	 * start as 1, 3, 5. A failure in any one is logged and calls System.exit(1), which also runs
	 * the registered shutdown hook.
	 */
	private void startService(IService[] sAry) {
		Arrays.sort(sAry,new Comparator<IService>(){
			public int compare(IService arg0, IService arg1) {
				return arg0.getPriority() - arg1.getPriority();
			}});

		for (int i = 0; i < sAry.length; i++) {
			try {
				sAry[i].startServer(this);
				log.debug(sAry[i].getName() + " started");
			} catch (Exception e) {
				log.error(sAry[i].getName() + " started error", e);
				System.exit(1);
			}
		}
	}

	/**
	 * Sorts in the same ascending order and walks it backwards, so priorities 1, 3, 5 stop as 5,
	 * 3, 1, the reverse of start. A failure is logged and the rest still stop.
	 */
	private void stopService(IService[] sAry) {
		Arrays.sort(sAry,new Comparator<IService>(){
			public int compare(IService arg0, IService arg1) {
				return arg0.getPriority() - arg1.getPriority();
			}});
		for (int i = sAry.length -1; i> -1; i--) {
			try{
				sAry[i].stopService();
				log.debug(sAry[i].getName() + " stopped");
			} catch (Exception e) {
				log.error(sAry[i].getName() + " stopped error", e);
			}
		}
	}
	/**
	 * Must run before start: it loads the property file named by nc.server.prop, defaulting to
	 * ./ierp/bin/prop.xml and writing that default back to the system properties. Standard error
	 * is redirected to standard output.
	 */
	public void init() throws Exception {
		System.setErr(System.out);
		String prop = System.getProperty("nc.server.prop");
		if (prop == null) {
			prop = "./ierp/bin/prop.xml";
			System.setProperty("nc.server.prop", prop);
		}
		setMiddleProperty(new MiddleProperty(prop));
		MiddleParameter mp = getMiddleProperty().getMiddleParameter();
		// Copies HW into the hardware key property only when HW is set and not blank.
		if (!isEmpty(System.getProperty("HW"))) {
			System.setProperty("HARDWAR_KEY_1234567890", System.getProperty("HW"));
		}
		// A non-blank system property wins and is written back into the middle parameter;
		// otherwise the file's value is used, falling back to ./ejbXMLs when it is null.
		if (isEmpty(System.getProperty("EJBConfigDir"))) {
			ejbConfigDir = mp.ejbConfigDir == null ? "./ejbXMLs" : mp.ejbConfigDir;
		} else {
			ejbConfigDir = System.getProperty("EJBConfigDir");
			mp.ejbConfigDir = ejbConfigDir;
		}
		if (isEmpty(System.getProperty("ExtServiceConfigDir"))) {
			extServiceConfigDir = mp.extServiceConfigDir == null ? "./ejbXMLs" : mp.extServiceConfigDir;
		} else {
			extServiceConfigDir = System.getProperty("ExtServiceConfigDir");
			mp.extServiceConfigDir = extServiceConfigDir;
		}
	}

	/**
	 * Treats null and whitespace-only strings as empty.
	 */
	private boolean isEmpty(String s) {
		if (s == null || "".equals(s.trim()))
			return true;
		return false;
	}

	/**
	 * Reads the two proxy descriptors from the classpath root when present. A bean whose ref name
	 * is already known is replaced through resetEJBBean; new ones are added. A descriptor that
	 * fails to parse is logged and skipped, and its stream is closed either way.
	 */
	private void initEJBConfFromClasspath() {
		String[] fns = new String[] {"/BMTProxy.xml","/CMTProxy.xml"};
		for(String fn:fns){
			InputStream is = getClass().getResourceAsStream(fn); 
			if(null!=is){
				try{
					MiddleParameter xmlMp = (MiddleParameter) XmlUtil.getJavaObjectFromStream(is, MiddleParameter.class, true);	
					// for safe
					if (xmlMp.getEjbBeans() != null) {
						for (int j = 0; j < xmlMp.getEjbBeans().length; j++) {
							EJBBeanDescriptor bd = xmlMp.getEjbBeans()[j];
							if (getMiddleProperty().getMiddleParameter().getEjbBeansByRefName(
									bd.ejb_ref_name) == null) {
								getMiddleProperty().getMiddleParameter().addEJBBean(bd);
							} else {
								getMiddleProperty().getMiddleParameter().resetEJBBean(bd);
							}
							log.debug("EJB Bean(" + bd.ejb_ref_name + ") loaded from: " + fn);
						}
					}
				}catch(Exception e){
					log.warn("EJB Bean from : " + fn + " ignored", e);
				}finally{
					try{
						is.close();
					}catch(Throwable e){}
				}
			}
		}
	}	
	/**
	 * Classpath descriptors are merged first, so an XML file in ejbConfigDir declaring the same
	 * ref name replaces them. listFiles returns null for a missing or unreadable directory,
	 * treated like an empty one. listFiles gives no fixed order, so when two files share a ref
	 * name the surviving entry depends on the platform.
	 */
	private void initEJBConfiguration() {
		initEJBConfFromClasspath();
		File ejbDir = new File(ejbConfigDir);
		File[] xmlFiles = ejbDir.listFiles(new FilenameFilter() {
			public boolean accept(File arg0, String arg1) {
				if (arg1.endsWith(".xml")) {
					return true;
				}
				return false;
			}
		});
		if (xmlFiles == null || xmlFiles.length == 0) {
			return;
		}
		for (int i = 0; i < xmlFiles.length; i++) {
			File xmlFile = xmlFiles[i];
			try {
				MiddleParameter xmlMp = (MiddleParameter) XmlUtil.getJavaObjectFromFile(xmlFile, MiddleParameter.class, true);
				if (xmlMp.getEjbBeans() != null) {
					for (int j = 0; j < xmlMp.getEjbBeans().length; j++) {
						EJBBeanDescriptor bd = xmlMp.getEjbBeans()[j];
						if (getMiddleProperty().getMiddleParameter()
								.getEjbBeansByRefName(bd.ejb_ref_name) == null) {
							getMiddleProperty().getMiddleParameter().addEJBBean(bd);
						} else {
							getMiddleProperty().getMiddleParameter().resetEJBBean(bd);
						}
						log.debug("EJB Bean(" + bd.ejb_ref_name + ") loaded from: " + xmlFile);
					}
				}
			} catch (Exception e) {
				log.warn("EJB Bean from : " + xmlFile + " ignored", e);
			}
		}
	}

	/**
	 * Each service descriptor is passed to addExternService with no duplicate check here; a
	 * repeated name fails later, when addService in loadService throws and logs service
	 * duplicated.
	 */
	private void initExtServiceConfiguration() {
		File servDir = new  File(extServiceConfigDir);
		File[] xmlFiles = servDir.listFiles(new FilenameFilter() {
			public boolean accept(File arg0, String arg1) {
				if (arg1.endsWith(".xml")) {
					return true;
				}
				return false;
			}
		});
		if (xmlFiles == null || xmlFiles.length == 0) {
			return;
		}
		for (int i = 0; i < xmlFiles.length; i++) {
			File xmlFile = xmlFiles[i];
			try {
				MiddleParameter xmlMp = (MiddleParameter) XmlUtil.getJavaObjectFromFile(xmlFile, MiddleParameter.class, true);
				if (xmlMp.externServiceArray != null&&xmlMp.externServiceArray.length>0) {
					for (int j = 0; j < xmlMp.externServiceArray.length; j++) {
						ServiceProp sp = xmlMp.externServiceArray[j];
							getMiddleProperty().getMiddleParameter().addExternService(sp);
							log.debug("中间件扩展服务\" " + sp.name + "\"被加载，从 XML文件: " + xmlFile + "中。");
					}
				}
			} catch (Exception e) {
				log.warn("中间件扩展服务描述文件: " + xmlFile + "被忽略!", e);
			}
		}
	}

	public File getBaseDir() {
		return baseDir;
	}
	public static ServiceManager getDefaultServiceManager(){
		return instance;
	}

	/**
	 * Opens a loopback-only server socket on a port chosen by the system, backlog 50, and writes
	 * that port as text to work/serverName/port under baseDir so a local client can find it.
	 * Returns at once if a socket is already open or cannot be opened. The finally block closes
	 * the socket and port file stream and deletes the port file.
	 */
	public void await() {
		if (awaitSocket != null) {
			return;
		}
		Random random = new Random();
		try {
			// Open a server socket on a free port of the loopback interface
			awaitSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			return;
		}


		// Loop waiting for a connection and a valid command
		awaitThread = Thread.currentThread();
		// Creates the per-server work directory on first use so the port file can be written.
		File f = new File(new File(baseDir, "work"), serverName);
		if (!f.exists())
			f.mkdirs();
		f = new File(f, "port");
		FileOutputStream fosPort = null;
		try {
			fosPort = new FileOutputStream(f);
			fosPort.write(("" + awaitSocket.getLocalPort()).getBytes());

		} catch (Exception e1) {
			log.error("write port file " + f, e1);

		}

		try {
			// Wait for the next connection
			while (!stopAwait) {
				ServerSocket serverSocket = awaitSocket;
				if (serverSocket == null) {
					break;
				}

				Socket socket = null;
				InputStream stream = null;

				try {
					try {
						socket = serverSocket.accept();
						// A client that connects but sends nothing is dropped after ten seconds:
						// the timeout surfaces as an IOException from read, which ends the read
						// loop.
						socket.setSoTimeout(10 * 1000); // Ten seconds
						stream = socket.getInputStream();

					} catch (AccessControlException ace) {
						
						// A connection refused under the security manager is skipped and accepting
						// continues.
						continue;
					} catch (IOException e) {
						// Any other accept failure ends waiting, whether or not stopAwait caused
						// it.
						if (stopAwait) {

							break; // Server socket was shut down
						}
						

						break;
					}

					// Read a set of characters from the socket
					StringBuilder command = new StringBuilder();
					// At most 1024 characters are read; expected starts at 1024, above the
					// eight-character command, so the widening loop below leaves it unchanged.
					int expected = 1024; // Cut off to avoid DoS attack
					while (expected < shutdown.length()) {
						if (random == null)
							random = new Random();
						expected += (random.nextInt() % 1024);
					}
					while (expected > 0) {
						int ch = -1;
						try {
							ch = stream.read();
						} catch (IOException e) {
							
							ch = -1;
						}
						// Reading stops at the first character below 32, end of stream or a read
						// failure, so a trailing newline after SHUTDOWN still matches.
						if (ch < 32) // Control character or EOF terminates
							// loop
							break;
						command.append((char) ch);
						expected--;
					}

					// Close the socket now that we are done with it
					try {
						socket.close();
					} catch (IOException e) {
						// Ignore
					}

					// Match against our command string
					boolean match = command.toString().equals(shutdown);
					// Only an exact, case-sensitive SHUTDOWN ends waiting; any other text is
					// discarded and the next connection is accepted.
					if (match) {
					
						break;
					}

				} finally {
					try {
						if (socket != null)
							socket.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}
		} finally {
			// Clearing both fields leaves stopAwait nothing to close or join.
			ServerSocket serverSocket = awaitSocket;
			awaitThread = null;
			awaitSocket = null;

			// Close the server socket and return
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					// Ignore
				}
			}
			if (fosPort != null) {
				try {
					fosPort.close();
				} catch (IOException e) {
					// Ignore
				}
			}
			// Deletes the port file so no port number remains once waiting has ended.
			f.delete();
		}
	}
	/**
	 * Base names first, then key names.
	 */
	public String[] listService(){
		return sl.getAllServiceNames();
	}
}
