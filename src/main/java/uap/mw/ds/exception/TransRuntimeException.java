/*
 * Unchecked exception type carrying an optional message and cause, so code raising it needs no
 * throws clause.
 */
package uap.mw.ds.exception;

public class TransRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TransRuntimeException() {
        super();
    }

    public TransRuntimeException(final String msg) {
        super(msg);
    }

    public TransRuntimeException(final String msg, final Throwable throwable) {
        super(msg, throwable);
    }
}
