/*
 * Declares a logging contract with four levels (debug, info, warn, error), each offering the same
 * ten overloads: a message, a message with arguments, a throwable alone, two Tag variants taking
 * two strings, and mixes of strings, a throwable and arguments. No implementation appears here, so
 * formatting and level filtering depend on the implementing class.
 */
package cn.com.talrevex.boot.ext.autoconfigure.logger;

public interface TalreVexLogger {
	void debug(String s);
	/**
	 * A call like debug("x", ex) binds to debug(String, Throwable) rather than this varargs form,
	 * because Java picks fixed-arity overloads before varargs ones; the same holds at every level.
	 */
	void debug(String s, Object... objects);
	void debug(Throwable throwable);
	void debugTag(String s, String s1);
	void debugTag(String s, String s1, Object... objects);
	void debug(String s, Throwable throwable);
	void debug(String s, Throwable throwable, Object... objects);
	/**
	 * Because both (String, Throwable) and (Throwable, String) exist, a call with two untyped null
	 * arguments is ambiguous and will not compile.
	 */
	void debug(Throwable throwable, String s);
	void debug(String s, String s1, Throwable throwable);
	void debug(String s, String s1, Throwable throwable, Object... objects);

	void info(String s);
	void info(String s, Object... objects);
	void info(Throwable throwable);
	void infoTag(String s, String s1);
	void infoTag(String s, String s1, Object... objects);
	void info(String s, Throwable throwable);
	void info(String s, Throwable throwable, Object... objects);
	void info(Throwable throwable, String s);
	void info(String s, String s1, Throwable throwable);
	void info(String s, String s1, Throwable throwable, Object... objects);

	void warn(String s);
	void warn(String s, Object... objects);
	void warn(Throwable throwable);
	void warnTag(String s, String s1);
	void warnTag(String s, String s1, Object... objects);
	void warn(String s, Throwable throwable);
	void warn(String s, Throwable throwable, Object... objects);
	void warn(Throwable throwable, String s);
	void warn(String s, String s1, Throwable throwable);
	void warn(String s, String s1, Throwable throwable, Object... objects);

	void error(String s);
	void error(String s, Object... objects);
	void error(Throwable throwable);
	void errorTag(String s, String s1);
	void errorTag(String s, String s1, Object... objects);
	void error(String s, Throwable throwable);
	void error(String s, Throwable throwable, Object... objects);
	void error(Throwable throwable, String s);
	void error(String s, String s1, Throwable throwable);
	void error(String s, String s1, Throwable throwable, Object... objects);
}
