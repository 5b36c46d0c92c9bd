/*
 * Builds an XA transaction id from two ints, packing the global id into a 4-byte global
 * transaction id and the branch id into a 4-byte branch qualifier; the global id also serves as
 * the format id. The constructor and transfer fill these fields the same way, so one instance can
 * be reused for new ids. createXid instead returns a separate IerpXID for the supported database
 * types.
 */
package nc.bs.mw.tranxa;

import javax.transaction.xa.Xid;

import nc.bs.mw.ejb.xares.IerpXID;
import nc.bs.mw.itf.MwTookit;
import nc.bs.mw.sql.IDatabaseInfo;

public class IerpXid implements javax.transaction.xa.Xid {
	private int m_nGlogbalID;
	/**
	 * Returned as-is by getGlobalTransactionId, as m_bqual is by getBranchQualifier, so a caller
	 * writing into either array changes this Xid.
	 */
	private byte m_gtrid[] = new byte[4];
	private byte m_bqual[] = new byte[4];
	private int m_nDatabaseType;
public IerpXid() {

	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid Over");
}
public IerpXid(int gid, int bid) {
        m_nGlogbalID = gid;

        // Low byte first: gid 0x01020304 gives {0x04, 0x03, 0x02, 0x01}, and a negative gid such
        // as -1 gives four 0xFF bytes, since each shifted value is masked.
        m_gtrid[0] = (byte)(gid & 0XFF);
        m_gtrid[1] = (byte)((gid >> 8) & 0XFF);
        m_gtrid[2] = (byte)((gid >> 16) & 0XFF);
        m_gtrid[3] = (byte)((gid >> 24) & 0XFF);

        m_bqual[0] = (byte)(bid & 0XFF);
        m_bqual[1] = (byte)((bid >> 8) & 0XFF);
        m_bqual[2] = (byte)((bid >> 16) & 0XFF);
        m_bqual[3] = (byte)((bid >> 24) & 0XFF); 
        
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid Over");
}
/**
 * 返回有dbtype所决定的xid接口对象
 */
public javax.transaction.xa.Xid createXid(int dbtype, int gid, int bid) {

	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.createXid");

    Xid xid = null;
    
    m_nGlogbalID = gid;
    
    // Only DB2, Oracle, SQL Server and Sybase yield an id, and any other type returns null;
    // m_nGlogbalID is overwritten either way, while the byte arrays keep their old values.
    switch(dbtype){
    case IDatabaseInfo.DB2:
    case IDatabaseInfo.ORACLE:
    case IDatabaseInfo.SQLSERVER:
    case IDatabaseInfo.SYBASE:
        xid = new IerpXID(gid, bid);
        break;
    default:
        break;
    }
    
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.createXid Over");
    
    return xid;
}
public byte[] getBranchQualifier() {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.getBranchQualifier");

	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.getBranchQualifier Over");
	return m_bqual;
}
/**
 * 返回此xid的数据库类型
 */
public int getDatabaseType() { 
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.getDatabaseType");

    //恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.getDatabaseType Over");

	// 0 until setDatabaseType runs; neither constructor nor createXid sets it.
	return m_nDatabaseType;
}
/**
 * 以全局事务号作为格式标识返回
 */
public int getFormatId() {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.getFormatId");

	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.getFormatId Over");

	return m_nGlogbalID;
}
public byte[] getGlobalTransactionId() {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.getGlobalTransactionId");

	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.getGlobalTransactionId Over");

	return m_gtrid;
}
public void setDatabaseType(int newDatabaseType) {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.setDatabaseType");

	m_nDatabaseType = newDatabaseType;
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.setDatabaseType Over");

}
/**
 * 更新Xid的全局事务号和分支号字节
 */
public void transfer(int gid, int bid) {
	//初始化线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.transfer");

        // The format id follows the new global id, as in the constructor.
        m_nGlogbalID = gid;
        // Same layout as the constructor: the low byte goes into index 0.
        m_gtrid[0] = (byte)(gid & 0XFF);
        m_gtrid[1] = (byte)((gid >> 8) & 0XFF);
        m_gtrid[2] = (byte)((gid >> 16) & 0XFF);
        m_gtrid[3] = (byte)((gid >> 24) & 0XFF);

        m_bqual[0] = (byte)(bid & 0XFF);
        m_bqual[1] = (byte)((bid >> 8) & 0XFF);
        m_bqual[2] = (byte)((bid >> 16) & 0XFF);
        m_bqual[3] = (byte)((bid >> 24) & 0XFF);             
	//恢复初始线程类别
	MwTookit.setThreadState("nc.bs.mw.tranxa.IerpXid.transfer Over");

}
}
