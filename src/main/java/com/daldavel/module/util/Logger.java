package com.daldavel.module.util;

/**
 * A module's log switch; logging is off until setLogged(true).
 */
public class Logger {
	private final String tag;
	private volatile boolean logged = false;

	Logger(String _tag) {
		tag = _tag;
	}

	public String getTag() {	return tag;	}
	public boolean isLogged() {	return logged;	}
	public void setLogged(boolean _logged) {	logged = _logged;	}
}
