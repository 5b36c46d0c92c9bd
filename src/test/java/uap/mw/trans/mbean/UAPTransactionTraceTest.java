/*
 * Runs one insert in a REQUIRED transaction and has UAPTransactionTrace print to a temporary file
 * while that transaction is still active. The test checks that the printed text names the
 * transaction key read from the registry, the data source name and the SQL executed.
 */
package uap.mw.trans.mbean;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import nc.bs.mw.tran.IIerpTransactionProp;

import org.junit.Test;

import uap.mw.H2DataSources;
import uap.mw.ds.UAPDataSource;
import uap.mw.trans.UAPTransactionManagerProxy;
import uap.mw.trans.syn.UAPTransSynchronizationRegistry;

public class UAPTransactionTraceTest {

	@Test
	public void printedTraceNamesTransactionDataSourceAndSql() throws Exception {
		UAPDataSource ds = H2DataSources.create("transTrace", 1, 2);
		H2DataSources.resetTable("transTrace");
		UAPTransactionManagerProxy proxy = UAPTransactionManagerProxy.getInstance();
		proxy.begin(IIerpTransactionProp.TRANSACTION_REQUIRED, 0);
		try {
			String sql = "insert into t values(?)";
			Connection conn = ds.getConnection();
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, 7);
			ps.executeUpdate();
			// The key is read while the transaction is active, so it matches the one the trace
			// prints.
			String key = (String) UAPTransSynchronizationRegistry.getInstance()
					.getTransactionKey();
			File file = File.createTempFile("trace", ".txt");
			new UAPTransactionTrace().printTransTrace(file.getPath());
			String trace = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			assertTrue(trace, trace.contains("UAPTransaction::" + key));
			assertTrue(trace, trace.contains("datasource:transTrace"));
			assertTrue(trace, trace.contains(sql));
		} finally {
			// Ending in finally keeps a failed assertion from leaving a transaction manager bound
			// to the thread for later tests.
			proxy.end(null);
		}
	}
}
