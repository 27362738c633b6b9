/*
 * Lists where tainted data can come from and keeps three sets: the defaults, every source, and the
 * active ones. The active set holds all sources unless a boolean flag is off, in which case the
 * database and both deserialization sources are left out.
 */
package valvirel.core.tainting;

import java.util.EnumSet;

import valvirel.core.config.Flag;

public enum TaintSource {
	SERVLET,
	HTTP_SERVLET,
	HTTP_COOKIE,
	DATABASE,
	JAVA_DESERIALIZATION,
	XML_DESERIALIZATION,
	BUILT_IN_SELF_TEST;

	public static final EnumSet<TaintSource> DEFAULT_SOURCES = EnumSet.of(SERVLET, HTTP_SERVLET, HTTP_COOKIE);
	public static final EnumSet<TaintSource> ALL_SOURCES = EnumSet.allOf(TaintSource.class);
	public static final EnumSet<TaintSource> ACTIVE_SOURCES = EnumSet.copyOf(ALL_SOURCES);

	static {
		if (!Flag.getBoolean("com.obnonex.UseInternalSources")) {
			ACTIVE_SOURCES.remove(DATABASE);
			ACTIVE_SOURCES.remove(JAVA_DESERIALIZATION);
			ACTIVE_SOURCES.remove(XML_DESERIALIZATION);
		}
	}
}
