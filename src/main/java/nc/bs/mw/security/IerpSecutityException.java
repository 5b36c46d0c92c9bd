/*
 * Unchecked security exception that carries a numeric error code and takes its base message from
 * the MiddleWireSecuityError table.
 */
package nc.bs.mw.security;

public class IerpSecutityException extends SecurityException {

	private static final long serialVersionUID = 5500874913768748809L;
	/**
	 * <b>变量:错误代码</b> <br>
	 */
	private int errorCode = 0;


	/**
	 * <b>描述:外部轻量级的异常类</b> <br>
	 */
	public IerpSecutityException(int errorCodeSet) {
		super(MiddleWireSecuityError.getErrorInformation(errorCodeSet));
		this.errorCode = errorCodeSet;
	}

	/**
	 * <b>描述:获得异常代码。</b> <br>
	 */
	public int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * <b>描述:获得异常的简短描述 </b> <br>
	 */
	@Override
	public String getMessage() {
		// Appends the code, so code 3 gives "have no right:ISE 3".
		return super.getMessage() + ":ISE " + this.errorCode;
	}
}
