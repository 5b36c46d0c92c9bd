package nc.bs.mw.domain.info;

/**
 * The address and port a server process listens on for one protocol.
 */
public class ProtocolInfo {
	public String address;

	/**
	 * Stays 0 when the element gives no port.
	 */
	public int port;

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}
}
