/*
 * Serializable descriptor that names a home class and holds its metadata. getResource instantiates
 * that class by name, stores the new home into the metadata and returns it.
 */
package nc.bs.mw.naming;

import javax.ejb.EJBLocalHome;

public class HomeDiscriptor implements IResource
{
  private static final long serialVersionUID = -5439387819690075908L;
  private String m_HomeName;
  private long m_ObjectId;
  private IerpEJBMetaData m_IerpEJBMetaData;

  public String getHomeName()
  {
    return m_HomeName;
  }

  public IerpEJBMetaData getIerpEJBMetaData()
  {
    return m_IerpEJBMetaData;
  }

  public long getObjectId()
  {
    return m_ObjectId;
  }

  @Override
  public Object getResource() throws Exception{
	// Needs a public no-arg constructor and a class implementing EJBLocalHome; each call builds a
	// new home and replaces the one held in the metadata.
	Class<?> c = Class.forName(getHomeName());
	EJBLocalHome home = (EJBLocalHome)c.newInstance();
	getIerpEJBMetaData().setEJBLocalHome(home);
	return home;
  }
  
  public void setHomeName(String newHomeName)
  {
    m_HomeName = newHomeName;
  }

  public void setIerpEJBMetaData(IerpEJBMetaData newIerpEJBMetaData)
  {
    m_IerpEJBMetaData = newIerpEJBMetaData;
  }

  public void setObjectId(long newObjectId)
  {
    m_ObjectId = newObjectId;
  }
}
