package com.daldavel.module.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one Logger a tag, so every part of a module that asks for the same tag shares its switch.
 */
public class LoggerGroup {
	private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

	public static synchronized Logger createLogger(String tag) {
		Logger logger = loggers.get(tag);
		if (logger == null) {
			logger = new Logger(tag);
			loggers.put(tag, logger);
		}
		return logger;
	}
}
