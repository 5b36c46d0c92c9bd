/*
 * Base for local homes. It holds the bean descriptor, the home descriptor with its metadata, the
 * env properties and the per-method transaction and isolation tables, and it creates bean wrappers
 * that point back to this home. For stateless session beans, the session bean from the latest
 * createEjb is kept and shared by every wrapper from ftechStateLessEjbObject; otherwise each
 * wrapper gets its own session bean. setHomeDiscriptor must run before the table setters, and
 * setEJBBeanDescriptor decides the stateless mode.
 */
package nc.bs.mw.naming;

import java.util.Properties;

import javax.ejb.EJBLocalHome;
import javax.ejb.Handle;
import javax.ejb.SessionBean;

import nc.bs.logging.Log;
import nc.bs.mw.pm.EJBBeanDescriptor;
import nc.bs.mw.tran.IIerpTransactionProp;

public abstract class HomeBase implements EJBLocalHome {
  private static Log log = Log.getInstance(HomeBase.class);

  private HomeDiscriptor m_HomeDiscriptor;

  private EJBBeanDescriptor m_EJBBeanDescriptor;

  /**
   * Shared stateless session bean; null until createEjb runs in stateless mode.
   */
  private Object m_SessionBean;
  
  private boolean beStatelessSessBean;

  private Properties m_Env = new IerpProperties();

  private int[] m_BusinessMethodTransectoinType;
  private int[] m_IsolateLevel;

public EJBBeanDescriptor getEJBBeanDescriptor()
  {
    return m_EJBBeanDescriptor;
  }

  protected HomeBase() {
  }  

  protected abstract Object _createNewObject();
  
  /**
   * Synchronized on the home, so creations and shared-instance updates happen one at a time. Both
   * classes need accessible no-arg constructors, and a beanClass that is not a BeanBase throws an
   * uncaught ClassCastException.
   */
  public synchronized Object createEjb(Class<?> beanClass, Class<?> sessionBeanClass) {
    try {
      BeanBase bean = (BeanBase) beanClass.newInstance();
      Object sessionBean = sessionBeanClass.newInstance();

      makeUpRelation(bean);
      
      bean.setSessionBean((SessionBean) sessionBean);
      
      // Non-stateless homes return without storing anything; stateless homes replace the shared
      // instance with the newest one.
      if (!isStatelessSessBean()) return bean;
      else setSessionBean(sessionBean);
      
      return bean;
    }
    catch (InstantiationException e) {
      log.error("ejb create error", e);
      // Rethrown unchecked with only the message; the stack trace goes only to the log.
      throw new RuntimeException(e.getMessage());
    } catch (IllegalAccessException e) {
      log.error("ejb create error", e);
      throw new RuntimeException(e.getMessage());
    }
  }

public Object findByPrimaryKey(Object key)
  {
    return null;
  }

/**
 * Returns null until a stateless createEjb has stored an instance, and also on any instantiation
 * error, which is logged.
 */
public Object ftechStateLessEjbObject(Class<?> beanClass) {
	try {
		if(getSessionBean() == null) return null;
		BeanBase bean = (BeanBase) beanClass.newInstance();
		makeUpRelation(bean);
		bean.setSessionBean((SessionBean) getSessionBean());
		return bean;
	} catch (Exception e) {
		log.error(e.getMessage(), e);
		return null;
	}
}

private Object getSessionBean() {
	return m_SessionBean;
}

  public int[] getBusinessMethodTransectoinType() {
    return m_BusinessMethodTransectoinType;
  }

  public IerpEJBMetaData getEJBMetaData() {
    return getHomeDiscriptor().getIerpEJBMetaData();
  }

  public Properties getEnv() {
    return m_Env;
  }
  
  public HomeDiscriptor getHomeDiscriptor() {
    return m_HomeDiscriptor;
  }

  public int[] getIsolateLevel() {
    return m_IsolateLevel;
  }

  public boolean isStatelessSessBean() {
	return beStatelessSessBean;
}

private void makeUpRelation(BeanBase bb) {
  bb.setEJBLocalHome(this);
}


  @Override
public void remove(Object primaryKey)
  {
    
  }

public void remove(Handle handle)
  {
    
  }

  private void setSessionBean(Object newEjbObject) {
	m_SessionBean = newEjbObject;
}

public void setBusinessMethodTransectoinType(int loc, int type) {
    // loc indexes the table sized in setHomeDiscriptor; calling this before that throws
    // NullPointerException.
    m_BusinessMethodTransectoinType[loc] = type;
  }

  public void setEJBBeanDescriptor(EJBBeanDescriptor newEJBBeanDescriptor) {
    m_EJBBeanDescriptor = newEJBBeanDescriptor;
	// Stateless only when the descriptor is a session bean that is also flagged stateless; a null
	// descriptor throws NullPointerException.
	setStatelessSessBean(newEJBBeanDescriptor.isSession()&&newEJBBeanDescriptor.isStatelessSession());
  }

  public void setHomeDiscriptor(HomeDiscriptor newHomeDiscriptor) {
    m_HomeDiscriptor = newHomeDiscriptor;

    // getDeclaredMethods leaves out inherited methods, so a remote interface that declares 5
    // methods itself gives slots 0 to 4.
    Object[] methods = m_HomeDiscriptor.getIerpEJBMetaData().getRemoteInterfaceClass().getDeclaredMethods();
    m_BusinessMethodTransectoinType = new int[methods.length];
    m_IsolateLevel = new int[methods.length];

    // set all to base type
    for (int i = 0; i < methods.length; i++) {
      m_BusinessMethodTransectoinType[i] = IIerpTransactionProp.TRANSACTION_REQUIRED;
      m_IsolateLevel[i] = java.sql.Connection.TRANSACTION_READ_COMMITTED;
    }
  }

  public void setIsolateLevel(int loc, int type) {
    m_IsolateLevel[loc] = type;
  }

  public void setStatelessSessBean(boolean isStatelessBean) {
	beStatelessSessBean = isStatelessBean;
}

}
