package nc.bs.mw.naming;

import nc.middleware.tran.NCDataSource;

/**
 * Creates the data sources of the container. The system property nc.datasource.class chooses
 * the pool: uap.mw.ds.UAPDataSource (the default) or nc.bs.mw.ejbsql.IerpXADataSource.
 */
public class TransactionFactory {
	public static final String DATASOURCE_CLASS = "nc.datasource.class";

	public static NCDataSource getXADataSource() {
		String cn = System.getProperty(DATASOURCE_CLASS, "uap.mw.ds.UAPDataSource");
		try {
			// Each call makes a new instance; the class needs an accessible no-argument
			// constructor.
			return (NCDataSource) Class.forName(cn).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// Any failure, including a missing class or one that is not an NCDataSource, ends as
			// an unchecked exception naming the class.
			throw new IllegalStateException("can not create data source " + cn, e);
		}
	}
}
