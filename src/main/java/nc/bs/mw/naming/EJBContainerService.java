/*
 * Brings up the EJB container inside the runtime environment. startServer binds a transaction
 * synchronization registry and registers the transaction and datasource-manager MBeans. It then
 * creates one datasource for each configured entry, binds it under java:comp/env/jdbc, registers a
 * monitoring MBean and schedules connection checks and GC. Finally it builds a local home for each
 * configured bean and binds it under java:comp/env/ejb. Shared state is the runtime environment,
 * the JNDI helper read from the "JNDI" system property, and a single-thread scheduler. Reload
 * paths re-read the datasource list from prop.xml before rebuilding.
 */
package nc.bs.mw.naming;

import com.sun.jdmk.comm.AuthInfo;
import com.sun.jdmk.comm.HtmlAdaptorServer;

import java.lang.management.ManagementFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.transaction.TransactionSynchronizationRegistry;

import nc.bs.logging.Log;
import nc.bs.logging.Logger;
import nc.bs.mw.ejbsql.IerpXADataSource;
import nc.bs.mw.ejbsql.manage.DataSourceManager;
import nc.bs.mw.ejbsql.manage.DataSourceMonitor;
import nc.bs.mw.env.IERPEjbJndi;
import nc.bs.mw.itf.IRuntimeEnvironment;
import nc.bs.mw.itf.IService;
import nc.bs.mw.itf.MwTookit;
import nc.bs.mw.pm.EJBBeanDescriptor;
import nc.bs.mw.pm.EJBDataSource;
import nc.bs.mw.pm.EMVParameter;
import nc.bs.mw.pm.MethodTransectionType;
import nc.bs.mw.pm.MiddleProperty;
import nc.bs.mw.util.MBeanUtil;
import nc.bs.mw.util.ObjectNameFactory;
import nc.middleware.tran.IerpTransactionPool;
import nc.middleware.tran.NCDataSource;

import uap.mw.ds.UAPDSMonitor;
import uap.mw.ds.UAPDataSource;
import uap.mw.ds.env.DSMap;
import uap.mw.ds.task.ConnGCTask;
import uap.mw.trans.mbean.UAPTransactionTrace;
import uap.mw.trans.syn.UAPTransSynchronizationRegistry;
import uap.mw.trans.util.DBLogger;

public class EJBContainerService implements IService {
	private static final Log log = Log.getInstance(EJBContainerService.class);
	/**
	 * Default service name, replaced by setName.
	 */
	public static final String STR_EJB_CONTAINER_SERVICE = "EJB_SERVICE";
	private EJBBeanDescriptor[] ejbBeans = null;
	private int priority;
	private String name = STR_EJB_CONTAINER_SERVICE;
	/**
	 * Runtime environment captured by startServer; every loader reads its configuration through
	 * it, so none of them may run before startServer.
	 */
	private IRuntimeEnvironment ire;
	/**
	 * JNDI helper fetched once in startServer and used by loadDataSource and initEjbBeans;
	 * initDataSource, reInitDataSource and initTransSynReg read their own copy from the same
	 * property.
	 */
	IERPEjbJndi iej;
	/**
	 * Single-thread scheduler for the connection-check and GC tasks; each initDataSource call
	 * shuts the old one down and creates a new one.
	 */
	private ScheduledExecutorService ses;

	@Override
	public int getPrivilegeLevel() {
		return 15;
	}

	@Override
	public int getServiceState() {
		return IService.RUNNING;
	}

	/**
	 * Reloads only the datasource whose name equals dsName. It re-reads the datasource list from
	 * prop.xml, installs a new IerpTransactionPool under its system property, and then binds,
	 * initializes and registers a monitor for each matching entry. Unlike initDataSource, it
	 * schedules no connection-check task.
	 */
	public void loadDataSource(String dsName) {
		MwTookit.setThreadState("nc.bs.mw.naming.EJBContainerService.loadDataSource");
		reSetDsParameter();
		IerpTransactionPool itp = new IerpTransactionPool();
		ire.setSystemProperty("java:comp/env/ierp/IerpTransactionPool", itp);
		EJBDataSource[] eds = ire.getMiddleProperty().getMiddleParameter().dataSource;
		for (int i = 0; i < eds.length; i++) {
			// equals is called on dsName, so dsName must not be null; a name that matches no entry
			// binds nothing, but the new transaction pool is still installed.
			if (dsName.equals(eds[i].getDataSourceName())) {
				NCDataSource ids = TransactionFactory.getXADataSource();
				try {
					// Bound before init, so the name already resolves to this datasource if init
					// then throws; the exception is only logged.
					iej.jndiSet("java:comp/env/jdbc/" + eds[i].getDataSourceName(), ids);
					ids.init(eds[i]);
					if (ids instanceof UAPDataSource) {
						MBeanUtil.registerMBean(new UAPDSMonitor(ids), ObjectNameFactory
								.create("uap.middleware:type=connection pool,name=" + eds[i].getDataSourceName()));
						DSMap.getInstance().put(eds[i].getDataSourceName(), (UAPDataSource) ids);
						// UAP datasources get only the uap.middleware monitor and a DSMap entry;
						// continue skips the nc.middleware registration below.
						continue;
					}
					ObjectName dataSourceObjectName = ObjectNameFactory
							.create("nc.middleware:type=connection pool,name="
									+ eds[i].getDataSourceName());
					MBeanUtil.registerMBean(
							new DataSourceMonitor(ids), dataSourceObjectName);
				} catch (Exception e) {
					// A failing entry is logged and the loop goes on to the next one.
					log.error("init datasource error:" + eds[i].getDataSourceName(), e);
				}
			}
		}
		MwTookit.setThreadState("nc.bs.mw.naming.EJBContainerService.loadDataSource over");
	}

	/**
	 * Creates, binds and initializes one datasource per configured entry and picks the monitoring
	 * by runtime type. A UAPDataSource gets the uap.middleware MBean, a DSMap entry and an
	 * optional connection-check task. An IerpXADataSource gets the nc.middleware MBean, with
	 * connection checking switched by the ds.check system property. Any other type is bound but
	 * not monitored.
	 */
	private void initDataSource() {
		MwTookit.setThreadState("nc.bs.mw.naming.EJBContainerService.initDataSource");
		IERPEjbJndi iej = (IERPEjbJndi) ire.getSystemProperty("JNDI");
		EJBDataSource[] eds = ire.getMiddleProperty().getMiddleParameter().dataSource;
		// Shutting down the previous scheduler cancels its periodic tasks, because that is the
		// default executor policy, so repeated initialization does not stack duplicate checks.
		if (ses != null) {
			ses.shutdown();
		}
		// One thread serves every check task and the GC task, so a slow check delays the others.
		ses = Executors.newScheduledThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "newDB-check-thread");
			}
		});

		for (int i = 0; i < eds.length; i++) {
			NCDataSource ids = TransactionFactory.getXADataSource();
			try {
				iej.jndiSet("java:comp/env/jdbc/" + eds[i].getDataSourceName(), ids);
				ids.init(eds[i]);
				// 注册MBean
				if (ids instanceof UAPDataSource) {
					UAPDSMonitor monitor = new UAPDSMonitor(ids);
					ObjectName dataSourceObjectName = ObjectNameFactory
							.create("uap.middleware:type=connection pool,name="
									+ eds[i].getDataSourceName());
					MBeanUtil.registerMBean(monitor, dataSourceObjectName);
					// 加入到DataSourceMap
					DSMap.getInstance().put(eds[i].getDataSourceName(), (UAPDataSource) ids);
					startDBCheckTask(ses, eds[i], (UAPDataSource) ids);
				} else if (ids instanceof IerpXADataSource) {
					ObjectName dataSourceObjectName = ObjectNameFactory
							.create("nc.middleware:type=connection pool,name="
									+ eds[i].getDataSourceName());
					// Boolean.valueOf is true only for "true" in any letter case; an absent
					// property or any other value gives false.
					boolean check = Boolean.valueOf(System.getProperty("ds.check", "false"));
					DataSourceMonitor monitor = new DataSourceMonitor(ids);
					monitor.setConnectionCheck(check);
					MBeanUtil.registerMBean(monitor, dataSourceObjectName);
				}
			} catch (Exception e) {
				log.error("init datasource error:" + eds[i].getDataSourceName(), e);
				// Reported both to the log and to standard output, after which the loop continues
				// with the next entry.
				System.out.println("Init datasource error [" + eds[i].getDataSourceName() + "] "
						+ e.getMessage());
			}
		}
		// Scheduled once after the loop, whatever number of datasources succeeded.
		startDSGCTask(ses);
		MwTookit.setThreadState("nc.bs.mw.naming.EJBContainerService.initDataSource over");
	}

	/**
	 * Schedules periodic checkConn calls only when the entry enables checking and gives a positive
	 * interval in seconds; intervals under 20 are raised to 20. Example: getCheckTime 5 becomes
	 * 20, so checks start 1200 seconds (20 minutes) after scheduling and repeat every 20 seconds
	 * at a fixed rate. A value of 0 or below schedules nothing.
	 */
	private void startDBCheckTask(ScheduledExecutorService ses, EJBDataSource es,
			final UAPDataSource ids) {
		boolean checkConn = es.checkConn;
		final boolean desAll = es.isDesAllConn();
		int checkDelay = es.getCheckTime();
		final String preSql = es.getPreSql();
		if (checkConn && checkDelay > 0) {
			if (checkDelay < 20) {
				checkDelay = 20;// 最快20秒
			}
			ses.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					try {
						// Every Throwable is caught, because an exception escaping a
						// scheduleAtFixedRate task cancels all of its later runs.
						ids.checkConn(desAll, preSql);
					} catch (Throwable t) {
						DBLogger.error("check ds Error::sql:" + preSql, t);
					}
				}
			}, 1200, checkDelay, TimeUnit.SECONDS);
		}
	}

	/**
	 * 启动数据源的gc线程
	 * 
	 * @param ses
	 */
	private void startDSGCTask(ScheduledExecutorService ses) {
		// The first GC run comes after 600 seconds (10 minutes); each later run starts 300 seconds
		// (5 minutes) after the previous one finishes, because a fixed delay is counted from
		// completion.
		ses.scheduleWithFixedDelay(new ConnGCTask(), 10 * 60L, 5L * 60L, TimeUnit.SECONDS);
	}

	/**
	 * Unbinds every configured datasource, unregisters both possible monitor MBeans and removes
	 * its DSMap entry. It then reloads the list from prop.xml and rebuilds all datasources.
	 * Teardown walks the list as it was before the reload, so entries dropped from the file are
	 * removed and not recreated.
	 */
	public void reInitDataSource() {
		MwTookit.setThreadState("nc.bs.mw.naming.EJBContainerService.reInitDataSource");
		IERPEjbJndi iej = (IERPEjbJndi) ire.getSystemProperty("JNDI");
		EJBDataSource[] eds = ire.getMiddleProperty().getMiddleParameter().dataSource;
		for (int i = 0; i < eds.length; i++) {
			try {
				iej.jndiUnSet("java:comp/env/jdbc/" + eds[i].getDataSourceName());
				ObjectName dataSourceObjectName = ObjectNameFactory
						.create("nc.middleware:type=connection pool,name="
								+ eds[i].getDataSourceName());
				// Both MBean names are tried because the entry may have been built as either
				// datasource type; they share one try, so a failure skips the rest of that entry's
				// teardown.
				MBeanUtil.unregisterMBean(dataSourceObjectName);
				MBeanUtil.unregisterMBean(ObjectNameFactory
						.create("uap.middleware:type=connection pool,name=" + eds[i].getDataSourceName()));
				DSMap.getInstance().remove(eds[i].getDataSourceName());
			} catch (Exception e) {
				log.error("reInit DataSource error:" + eds[i].getDataSourceName(), e);
			}
		}
		reSetDsParameter();
		initDataSource();
		MwTookit.setThreadState("nc.bs.mw.naming.EJBContainerService.reInitDataSource over");
	}

	/**
	 * Re-reads only the datasource array from the prop.xml path in nc.server.prop and writes it
	 * into the environment's middle parameter; other parameters are left as they were. When the
	 * property is unset, ./ierp/bin/prop.xml is used and published. On a read failure the error is
	 * logged and the old array is kept.
	 */
	private void reSetDsParameter() {
		String propXml = System.getProperty("nc.server.prop");
		if (propXml == null) {
			propXml = "./ierp/bin/prop.xml";
			// Publishing the default makes later calls and other readers of nc.server.prop use the
			// same path.
			System.setProperty("nc.server.prop", propXml);
		}
		try {
			// MiddleProperty从文件获得
			MiddleProperty mp = new MiddleProperty(propXml);
			// Resolved through MwTookit from the current thread rather than from the field, so on
			// a non-service thread this updates the default service manager's parameters.
			IRuntimeEnvironment ire = MwTookit.getRuntimeEnviroment();
			ire.getMiddleProperty().getMiddleParameter().dataSource = mp.getMiddleParameter().dataSource;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Loads every bean descriptor; a bean that fails is logged inside loadEJBBean, and the
	 * remaining beans still load.
	 */
	private void initEjbBeans() {
		MwTookit.setThreadState("nc.bs.mw.naming.EJBContainerService.initEjbBeans");
		ejbBeans = ire.getMiddleProperty().getMiddleParameter().getEjbBeans();
		for (int i = 0; i < ejbBeans.length; i++) {
			EJBBeanDescriptor ejbBean = ejbBeans[i];
			loadEJBBean(iej, ejbBean);
		}
		MwTookit.setThreadState("nc.bs.mw.naming.EJBContainerService.initEjbBeans over");
	}

	/**
	 * Builds the local home for one bean. It instantiates the class named by
	 * getHome_LocalClassName through its no-arg constructor and attaches metadata holding the home
	 * and remote classes, plus the primary key class for non-session beans. It then fills the
	 * per-method transaction and isolation tables, binds the home under java:comp/env/ejb/ plus
	 * beanName, and copies the env parameters. Any Throwable, including a missing class, is logged
	 * and the bean is skipped.
	 */
	private void loadEJBBean(IERPEjbJndi iej, EJBBeanDescriptor ejbBean) {
		try {
			// Home registered
			HomeDiscriptor hd = new HomeDiscriptor();
			hd.setHomeName(ejbBean.getHomeClassName());
			IerpEJBMetaData ejbMetaData = new IerpEJBMetaData();
			Class<?> c = Class.forName(ejbBean.getHome_LocalClassName());
			HomeBase hb = (HomeBase) c.newInstance();
			ejbMetaData.setEJBLocalHome(hb);
			ejbMetaData.setHomeInterfaceClass(Class.forName(ejbBean.getHomeClassName()));
			ejbMetaData.setRemoteInterfaceClass(Class.forName(ejbBean.getRemoteInterfaceClassName()));
			ejbMetaData.setSession(ejbBean.isSession());
			if (!ejbBean.isSession()) {
				ejbMetaData.setPrimaryKeyClass(Class.forName(ejbBean.getPrimaryKeyClassName()));
			}
			hd.setIerpEJBMetaData(ejbMetaData);
			// Must come after setIerpEJBMetaData, because setHomeDiscriptor sizes the method
			// tables from the remote interface that the loop below indexes.
			hb.setHomeDiscriptor(hd);
			// 如果EJBBeanDescriptor指定无状态，但是本类cache中没有标记无状态则应该用有状态处理
			if (ejbBean.isStatelessSession() && !IERPEjbJndi.isClassStateless(ejbBean.getEjb_ref_name())) {
				ejbBean.setStatelessSession(false);
			}
			// Called after the stateless flag is corrected, so the home's stateless mode uses the
			// adjusted value.
			hb.setEJBBeanDescriptor(ejbBean);
			MethodTransectionType[] mtta = ejbBean.methodTransectionType;
			for (int j = 0; j < mtta.length; j++) {
				// Method ids start at 200, so id 200 maps to slot 0 and id 203 to slot 3. An id
				// below 200, or beyond the remote interface's declared method count, throws
				// ArrayIndexOutOfBoundsException, and the bean is then skipped before it is bound.
				int loc = mtta[j].methodId - 200;
				hb.setBusinessMethodTransectoinType(loc, mtta[j].getTransectionType());
				hb.setIsolateLevel(loc, mtta[j].getIsolateLevel());
			}
			// Bound before the env parameters are copied, so a failure while copying them leaves
			// the home bound with a partial environment.
			iej.jndiSet("java:comp/env/ejb/" + ejbBean.beanName, hb);

			EMVParameter[] emvPs = ejbBean.envParameter;
			if (emvPs != null) {
				for (int j = 0; j < emvPs.length; j++)
					hb.getEnv().setProperty(emvPs[j].getParameterName(),
							emvPs[j].getParameterValue());
			}
		} catch (Throwable e) {
			log.error("init ejb error:" + ejbBean.beanName, e);
		}
	}

	private void initMsg() {
	}

	@Override
	public void run() {
	}

	@Override
	public void startServer(IRuntimeEnvironment ire) {
		log.debug("EJB Container service is starting");
		this.ire = ire;
		iej = (IERPEjbJndi) ire.getSystemProperty("JNDI");
		try {
			// 初始化事务
			initTrans();
			// 初始化数据源
			initDataSource();
			// 初始化消息
			initMsg();
			// 初始化企业Bean
			initEjbBeans();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private void initTrans() {
		initTransSynReg();
		// 事务管理的MBean
		initTransMBean();
	}

	private void initTransSynReg() {
		TransactionSynchronizationRegistry synReg = UAPTransSynchronizationRegistry.getInstance();
		// 绑定到jndi
		IERPEjbJndi iej = (IERPEjbJndi) ire.getSystemProperty("JNDI");
		try {
			iej.jndiSet("java:comp/env/TransactionSynchronizationRegistry", synReg);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Registers the transaction trace MBean directly on the platform MBean server and the
	 * datasource manager through MBeanUtil, each in its own try so that one failure does not block
	 * the other.
	 */
	private void initTransMBean() {
		// 事务资源管理器
		UAPTransactionTrace traceBean = new UAPTransactionTrace();
		ObjectName traceObjectName = ObjectNameFactory
				.create("uap.middleware:type=transaction manager,name=transaction");
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		try {
			mbs.registerMBean(traceBean, traceObjectName);
		} catch (Exception e) {
			Logger.error(e);
		}
		try {
			MBeanUtil.registerMBean(new DataSourceManager(),
					ObjectNameFactory.create("nc.middleware:type=datasource manager,name=datasource"));
		} catch (Exception e) {
			Logger.error(e);
		}
		// the HTML page asks for the user and password of nc.jmx.user and nc.jmx.password, and without them does not start
		String user = System.getProperty("nc.jmx.user");
		String password = System.getProperty("nc.jmx.password");
		if (user == null || password == null) {
			return;
		}
		HtmlAdaptorServer adaptor = new HtmlAdaptorServer();
		// Listens on the fixed port 8288 once start runs below, whether or not the MBean
		// registration succeeded.
		adaptor.setPort(8288);
		adaptor.addUserAuthenticationInfo(new AuthInfo(user, password));
		try {
			mbs.registerMBean(adaptor, new ObjectName("myhtmlMbean:name=htmltestAdaptor"));
		} catch (Exception e) {
			Logger.error(e);
		}
		adaptor.start();
	}

	@Override
	public void stopService() {
	}

	@Override
	public void pauseService() {
	}

	@Override
	public void restartService() {
	}

	@Override
	public void setServiceOptions(String[] theOptions) {
	}

	@Override
	public void setName(String theName) {
		this.name = theName;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getPriority() {
		return this.priority;
	}

	@Override
	public void setPriority(int priority) {
		this.priority = priority;
	}

}
