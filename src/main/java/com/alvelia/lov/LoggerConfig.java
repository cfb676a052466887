/*
 * Holds one process-wide log4j level behind static synchronized accessors, which Lov reads to set
 * its own logger; the constructor is private, so only the static members are usable.
 */
package com.alvelia.lov;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class LoggerConfig {	
	transient Logger log = Logger.getLogger(LoggerConfig.class);
	/**
	 * Starts at INFO and stays there until setLevel receives a number from 0 to 7.
	 */
	static Level level = Level.INFO;
	static Appender appender = new ConsoleAppender();

	private LoggerConfig() {
		
	}

	public final synchronized static Level getLevel() {
		return level;
	}

	/**
	 * Maps 0-7 in rising verbosity onto OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE and ALL, so 5
	 * gives DEBUG; any other number leaves the current level as it was.
	 */
	public final synchronized static void setLevel(int level) {

		switch (level) {
		case 0:
			LoggerConfig.level = Level.OFF;
			break;
		case 1:
			LoggerConfig.level = Level.FATAL;
			break;
		case 2:
			LoggerConfig.level = Level.ERROR;
			break;
		case 3:
			LoggerConfig.level = Level.WARN;
			break;
		case 4:
			LoggerConfig.level = Level.INFO;
			break;
		case 5:
			LoggerConfig.level = Level.DEBUG;
			break;
		case 6:
			LoggerConfig.level = Level.TRACE;
			break;
		case 7:
			LoggerConfig.level = Level.ALL;
			break;
		default:
		}
	}
}
