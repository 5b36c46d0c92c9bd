/*
 * Gives java.sql.Timestamp text, in the JVM's default time zone, for the current time or a given
 * millisecond time.
 */
package nc.bs.mw.sql;

import java.sql.Timestamp;

public class UFSqlObject {
	public static String getCurrentTimeStampString() {
		return getTimeStampString(System.currentTimeMillis());
	}

	public static String getTimeStampString(long time) {
		return new Timestamp(time).toString();
	}
}
