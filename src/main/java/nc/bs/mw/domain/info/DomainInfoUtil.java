package nc.bs.mw.domain.info;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import nc.bs.mw.util.XmlUtil;

/**
 * Reads the domain from prop.xml, whose other elements belong to the middleware and are skipped.
 */
public class DomainInfoUtil {

	/**
	 * Unknown elements are skipped, so the middleware's own entries in prop.xml do not fail the
	 * read.
	 */
	public static DomainInfo getDomainInfo(File file) throws Exception {
		return (DomainInfo) XmlUtil.getJavaObjectFromFile(file, DomainInfo.class, true);
	}

	/**
	 * The server processes of the domain by name.
	 */
	public static Map<String, ServerProcessInfo> indexServerProcessInfos(DomainInfo di) {
		Map<String, ServerProcessInfo> m = new HashMap<String, ServerProcessInfo>();
		for (ServerProcessInfo spi : di.server) {
			// Two servers with the same name leave only the last one in the map.
			m.put(spi.name, spi);
		}
		return m;
	}
}
