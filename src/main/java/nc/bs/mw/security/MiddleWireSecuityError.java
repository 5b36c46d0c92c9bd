/*
 * Maps security error codes to short English messages through a 500-slot static array filled in
 * the static initializer; IerpSecutityException reads it to build its message.
 */
package nc.bs.mw.security;

public final class MiddleWireSecuityError {

  public static final int MAX_MESSAGE = 500;



	/**
	 * <b>变量:</b> <br>
	 * <li>功能: 错误代码</li><br>
	 */
	public static String[] errorStr = new String[MAX_MESSAGE];

	public static final int ISE_CANT_EXIT_SYSTEM = 0;

	public static final int ISE_CANT_START_THREAD = 1;

	public static final int ISE_HAVE_NO_SYSTEM_RIGHT=2;

	public static final int ISE_HAVE_NO_RIGHT=3;

	public static final int ISE_RUNTIME_ENVIRONMENT_HAVEBEEN_INSTALLED=4;

	static {
		errorStr[ISE_CANT_EXIT_SYSTEM] = "Can not exit system";

		errorStr[ISE_CANT_START_THREAD] = "Can not start thread";

		errorStr[ISE_HAVE_NO_SYSTEM_RIGHT] = "Have no system right";

		errorStr[ISE_HAVE_NO_RIGHT] = "have no right";

		errorStr[ISE_RUNTIME_ENVIRONMENT_HAVEBEEN_INSTALLED] = "Runtime environment have been installed";

	}

	private MiddleWireSecuityError() {

	}

	/**
	 * <b>描述: 根据错误代码获得错误的具体产生原因 </b> <br>
	 */
	public final static String getErrorDetail(int errorCode) {
		return "need do more thing";
	}

	/**
	 * <b>描述: 根据指定的代码获取错误描述 </b> <br>
	 */
	public static String getErrorInformation(int errorCode) {
		// Codes 0 to 4 have text; other codes up to 499 return null, and negative codes or codes
		// of 500 and above throw ArrayIndexOutOfBoundsException.
		return errorStr[errorCode];
	}
}
