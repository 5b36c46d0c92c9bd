/*
 * Thread that runs a bound IService and answers privilege checks for it, carries a runtime
 * environment that can be installed once, and tracks a free-text state with the time it was set.
 * InternalSecutityManager casts the current thread to this class and calls getPrivilegeLevel,
 * which forwards to the bound service. setState and toString work as a pair for reporting what the
 * thread is doing.
 */
package nc.bs.mw.security;

import nc.bs.mw.itf.IRuntimeEnvironment;
import nc.bs.mw.itf.IService;

public class ServiceThread extends Thread {
	/**
	 * <b>变量: 绑定的服务</b> <br>
	 */
	private IService is = null;
	/**
	 * <b>变量: 线程的运行环境</b> <br>
	 */
	private IRuntimeEnvironment runtimeEnvironment = null;


	/**
	 * <b>变量:线程状态的简短描述 </b> <br>
	 */

	public String strState = null;

	/**
	 * <b>变量: 设置状态的时间 </b> <br>
	 */


	public long lSetStateTime = 0;

	// 创建时间

	private long initTime;

	public long getInitTime() {
		return initTime;
	}

	public ServiceThread() {
		super();
		this.initTime = System.currentTimeMillis();
	}

	public ServiceThread(Runnable r) {
		super(r);
	}

	public ServiceThread(ThreadGroup group, IService target, String name) {
		super(group, target, name);
		this.is = target;
	}

	public ServiceThread(IService target, String name) {
		this(null, target, name);
	}

	public int getPrivilegeLevel() {
		return this.is.getPrivilegeLevel();
	}

	/**
	 * <b>描述:获得运行环境</b> <br>
	 */
	public final IRuntimeEnvironment getRuntimeEnvironment() {
		return this.runtimeEnvironment;
	}

	/**
	 * <b>描述: 设置运行环境，只允许设置一次</b> <br>
	 */
	protected final void setRuntimeEnvironment(IRuntimeEnvironment newRuntimeEnvironment) {
		// A null argument leaves the field null, so a later call may still install a value; once
		// the field is non-null, any further call throws code 4.
		if (this.runtimeEnvironment == null) {
			this.runtimeEnvironment = newRuntimeEnvironment;
		} else {

			// Error: haveBeenInstalled
			throw new IerpSecutityException(
              MiddleWireSecuityError.ISE_RUNTIME_ENVIRONMENT_HAVEBEEN_INSTALLED);

		}
	}

	/**
	 * <b>描述: 设置对象所处的状态 </b> <br>
	 */
	public void setState(String strStateSet) {
		this.strState = strStateSet;
		this.lSetStateTime = System.currentTimeMillis();
	}

	/**
	 * <b>描述: 获得状态 </b> <br>
	 */

	@Override
	public String toString() {
		if (this.lSetStateTime == 0) {
			return this.getName() + ">ST INITED";
		}
		StringBuffer strbTemp = new StringBuffer();
		strbTemp.append(this.getName());
		strbTemp.append(">ST:[");
		strbTemp.append(this.strState);
		strbTemp.append("] T:[");
		// Elapsed time since the last setState; for example, name w1 with state run set 250 ms ago
		// gives w1>ST:[run] T:[250ms].
		strbTemp.append(System.currentTimeMillis() - this.lSetStateTime);
		strbTemp.append("ms]");

		return strbTemp.toString();
	}
}
