/*
 * Supplies the line separator for monitoring text: a CRLF followed by an HTML break tag, so the
 * text breaks lines both as plain text and as HTML.
 */
package uap.mw.ds.util;

public class DSUtil {
    public static String getBrTag() {
	return "\r\n <br>";
    }
}
