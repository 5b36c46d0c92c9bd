/*
 * Holds a transaction id as two four-byte arrays, one for the global id and one for the branch
 * qualifier, with format id 0.
 */
package nc.bs.mw.ejb.xares;

import javax.transaction.xa.Xid;

import nc.bs.mw.itf.MwTookit;

public class IerpXID implements Xid {
  /**
   * Returned directly by getGlobalTransactionId, so a caller that writes into the array changes
   * this id.
   */
  private byte[] m_XIDGlobalByte = new byte[4];
  private byte[] m_XIDLocalByte = new byte[4];

  public IerpXID() {
    super();
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXID Over");
  }

  /**
   * Stores both ids as 4 little-endian bytes.
   */
  public IerpXID(int globalId, int id) {
    super();
    // Each int is split low byte first: globalId 0x12345678 gives {0x78, 0x56, 0x34, 0x12}, and -1
    // gives four 0xff bytes.
    m_XIDGlobalByte[0] = (byte) (globalId & 0xff);
    m_XIDGlobalByte[1] = (byte) ((globalId >> 8) & 0xff);
    m_XIDGlobalByte[2] = (byte) ((globalId >> 16) & 0xff);
    m_XIDGlobalByte[3] = (byte) ((globalId >> 24) & 0xff);
    m_XIDLocalByte[0] = (byte) (id & 0xff);
    m_XIDLocalByte[1] = (byte) ((id >> 8) & 0xff);
    m_XIDLocalByte[2] = (byte) ((id >> 16) & 0xff);
    m_XIDLocalByte[3] = (byte) ((id >> 24) & 0xff);
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXID Over");
  }

  public byte[] getBranchQualifier() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXID.getBranchQualifier");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXID.getBranchQualifier Over");
    // The branch qualifier comes from the constructor's second argument and is returned without
    // copying.
    return m_XIDLocalByte;
  }

  public int getFormatId() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXID.getFormatId");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXID.getFormatId Over");
    return 0;
  }

  public byte[] getGlobalTransactionId() {
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXID.getGlobalTransactionId");
    MwTookit.setThreadState("nc.bs.mw.ejb.xares.IerpXID.getGlobalTransactionId Over");
    return m_XIDGlobalByte;
  }

}
