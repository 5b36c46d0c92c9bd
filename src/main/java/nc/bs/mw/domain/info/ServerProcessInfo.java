package nc.bs.mw.domain.info;

/**
 * One server process of the domain: its name, its protocols and its keystore for https.
 */
public class ServerProcessInfo {
	public String name;

	/**
	 * Each protocol stays null when the server element has none of its own.
	 */
	public ProtocolInfo httpProtocol;

	public ProtocolInfo ajpProtocol;

	public ProtocolInfo httpsProtocol;

	public boolean enableAio;

	/**
	 * keystoreFile and keystorePass stay null when prop.xml omits them.
	 */
	public String keystoreFile;

	public String keystorePass;

	public ProtocolInfo getHttpProtocol() {
		return httpProtocol;
	}

	public ProtocolInfo getAjpProtocol() {
		return ajpProtocol;
	}

	public ProtocolInfo getHttpsProtocol() {
		return httpsProtocol;
	}

	public boolean isEnableAio() {
		return enableAio;
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public String getKeystorePass() {
		return keystorePass;
	}
}
