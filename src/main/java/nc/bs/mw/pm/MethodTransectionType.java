package nc.bs.mw.pm;

/**
 * Transaction type and isolation level of one business method; methodId is the method's index
 * plus 200.
 */
public class MethodTransectionType {
	/**
	 * Example: the method at index 3 has methodId 203.
	 */
	public int methodId;

	public int transectionType;

	public int isolateLevel;

	public int getTransectionType() {
		return transectionType;
	}

	public int getIsolateLevel() {
		return isolateLevel;
	}
}
