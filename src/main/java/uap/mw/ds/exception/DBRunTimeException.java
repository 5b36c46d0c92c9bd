/*
 * Unchecked exception type with optional message and cause, so code raising it needs no throws
 * clause.
 */
package uap.mw.ds.exception;

public class DBRunTimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DBRunTimeException() {
	super();
    }

    public DBRunTimeException(final String msg) {
	super(msg);
    }

    public DBRunTimeException(final String msg, final Throwable throwable) {
	super(msg, throwable);
    }
}
