package uap.mw.trans.mbean;

/**
 * Management interface; the three getters return the same trace text.
 */
public interface UAPTransactionTraceMBean {
	/**
	 * writes the trans trace information (trans info and sql info) to a file
	 * @param filePath
	 */
	public void printTransTrace(String filePath);
	/**
	 * trans trace information,contains trans info and sql info
	 */
	public String getTransTrace();
	/**
	 * trans trace information
	 */
	public String getTransactionTrace();
	/**
	 * trans trace information
	 */
	public String transactionTrace();
}
