/*
 * Writes module-tagged debug lines through a Log4j logger and filters them against one verbosity
 * threshold for the whole process, which setLogLevel sets from a level name. Each printDebug
 * overload turns its level into a number and compares it with the threshold. It returns 0, or 1
 * after logging the stack trace of a failure. The threshold and the Log4j logger are static, so
 * every instance shares them.
 */
package com.ibm.cstl.hsg.sra.svc;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IBMLogger {
	
	public static final int LOG_NONE    = 0;
	public final static int LOG_QUIET   = 1;
	public final static int LOG_PANIC   = 2; 
	public final static int LOG_ERROR   = 3;  
	public final static int LOG_WARN    = 4; 
	public final static int LOG_INFO    = 5;
	public final static int LOG_VERBOSE = 6;
	public final static int LOG_TRIVIA  = 7;
	
	public final static String [] logLevelNames = {
		"none", "quiet", "panic", "error", "warn", "info", "verbose", "trivia"};
	
	private String moduleName;
	/**
	 * Starts at trivia (7), the highest level, so every entry passes until setLogLevel lowers it.
	 */
	private static int logLevel = LOG_TRIVIA;
	private static Logger sralog = null;
	
	public IBMLogger(String modName) {
		moduleName = modName;
		// Replaces the static logger for all instances, so output goes to the logger of the most
		// recently constructed module. The static printStackTrace needs at least one construction
		// first, since the logger starts null.
		sralog = LogManager.getLogger(moduleName);
	}
	
	private static int getLevel(String loglevel) {
		// Null and unknown names both fall back to warn (4); matching ignores case, so "Info"
		// gives 5.
		if(loglevel==null) return LOG_WARN;
		for (int i=0; i<logLevelNames.length; i++) {
			if (loglevel.equalsIgnoreCase(logLevelNames[i]))
				return i;
		}
		return LOG_WARN;
		
	}
	
	private static String getLevelString(int level) {
		if((level > 0) && (level < logLevelNames.length)) {
			return logLevelNames[level];
		}
		// Level 0 and any out-of-range level are labelled "trivia", the last name.
		return logLevelNames[logLevelNames.length-1];
	}
	
	public static void setLogLevel (String loglevel) {
		logLevel = getLevel(loglevel);
	}
	
	public int printDebug(String logEntry, int logLevel) {
		try {
			if(logLevel <= IBMLogger.logLevel)
				sralog.debug("[" + moduleName + " " + getLevelString(logLevel) + " ] " + logEntry);
		} catch (Exception e) {
			printStackTrace(e);
			return 1;
		}	
		return 0;
	}
	
	/**
	 * The label prints the name as passed, while filtering uses its number, so an unknown name
	 * shows as passed but is filtered as warn (4).
	 */
	public int printDebug(String logEntry, String logLevel) {
		try {
			int ll = getLevel(logLevel);
			if(ll <= IBMLogger.logLevel) 
				sralog.debug("["+logLevel+"][ " + moduleName + " ]" + logEntry);
		} catch (Exception e) {
			printStackTrace(e);
			return 1;
		}	
		return 0;
	}
	
	public int printDebug(String logEntry, String logLevel, String methodName)	{
		try {
			int ll = getLevel(logLevel);
			if(ll <= IBMLogger.logLevel)
				sralog.debug("["+logLevel+"][ " + moduleName + "." + methodName + " ]" + logEntry);
		} catch (Exception e) {
			printStackTrace(e);
			return 1;
		}	
		return 0;
	}
	
	public static void printStackTrace(Throwable t) {
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter );
		t.printStackTrace(printWriter);
		printWriter.close();
		try {
			stringWriter.close();
		} catch (IOException e1) {
		}
		sralog.debug(stringWriter.toString());
	}
}
