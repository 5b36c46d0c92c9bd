/*
 * Keeps one shared thread-safe map from string keys to UAPDataSource objects; the holder class is
 * initialised on the first getInstance call, which then always returns that same map.
 */
package uap.mw.ds.env;

import java.util.concurrent.ConcurrentHashMap;

import uap.mw.ds.UAPDataSource;

public class DSMap extends ConcurrentHashMap<String, UAPDataSource> {
    private static final long serialVersionUID = 1L;

    private DSMap() {
	super();
    }

    private static class InstanceHolder {
	private static DSMap instance = new DSMap();
    }

    public static DSMap getInstance() {
	return InstanceHolder.instance;
    }
}
