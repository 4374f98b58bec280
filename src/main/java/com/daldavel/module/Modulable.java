package com.daldavel.module;

/**
 * What the engine asks of every module it loads.
 */
public interface Modulable {
	String getName();
	String[] getPermission();
	String getVersion();
	void setLogged(boolean _logActive);
	void destroy();
}
