/*
 * Keeps one shared list of IerpConnection objects and, through a heartbeat Runnable, periodically
 * releases and drops those that report themselves inactive. Add, remove, each beat's sweep, clear
 * and empty all lock the same instance, so their changes to the list happen one at a time. Every
 * Runnable from getMonitor shares one HeartBeatEngine, so turnoffMonitors stops all of them.
 */
package nc.bs.mw.sql.validator.monitor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import nc.bs.logging.Logger;
import nc.bs.mw.sql.IerpConnection;

public class ProxyMonitor {
	public synchronized void addMonitorProxy(IerpConnection proxy) {
			this.list.add(proxy);
	}

	public synchronized void removeMonitorProxy(IerpConnection proxy) {
			this.list.remove(proxy);
	}

	/**
	 * 缓冲池中的引用列表，连接是放到这个列表里面进行管理的。
	 */
	final private List<IerpConnection> list = new LinkedList<IerpConnection>();

	final private HeartBeatEngine hb = HeartBeatEngine.instance();

	private final void releaseProxy(IerpConnection proxy) {
		proxy.throwOffMe();

	}

	/**
	 * 每次心跳时释放并移除已失效的连接
	 */
	public final Runnable getMonitor(long interval) {
		return hb.getThreadProc(interval, new HeartBeat() {
			public boolean beat() {
				Logger.info("current  avaliable connection  number--- " + ProxyMonitor.this.list.size());
				synchronized (ProxyMonitor.this) {
					Iterator<IerpConnection> it = ProxyMonitor.this.list.iterator();
					while (it.hasNext()) {
						IerpConnection proxy = it.next();
						if (!proxy.isActivity()) {
							ProxyMonitor.this.releaseProxy(proxy);
							Logger.info("remove the dead connection");
							it.remove();
						}
					}
				}
				// Always true, so the sweep keeps running until turnoffMonitors is called.
				return true;
			}
		});
	}

	
	/**
	 * clear hands each connection to throwOffMe before emptying the list, whereas empty drops them
	 * without releasing them; both stop the monitors first.
	 */
	public final synchronized void clear() {
		turnoffMonitors();
		Iterator<IerpConnection> it = list.iterator();
		for (; it.hasNext();) {
			IerpConnection proxy = it.next();
			releaseProxy(proxy);
		}
		list.clear();
	}

	public final synchronized void empty() {
		turnoffMonitors();
		list.clear();
	}

	public final void turnonMonitors() {
		this.hb.turnon();
	}

	public final void turnoffMonitors() {
		this.hb.turnoff();
	}


	private ProxyMonitor() {
	}

	static ProxyMonitor monitor = new ProxyMonitor();

	public static ProxyMonitor instance() {
		return monitor;
	}

}
