/*
 * Tests that HomeBase builds beans bound to itself, that beans of a stateless descriptor share one
 * session bean, and that beans of a stateful descriptor get a new session bean each time. home()
 * wraps HelloEjbHome_Local with a session descriptor whose stateless flag the test chooses.
 */
package nc.bs.mw.naming;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import nc.bs.mw.pm.EJBBeanDescriptor;
import nc.bs.mw.start.ProbeBeans;

import org.junit.Test;

public class HomeBaseTest {
	private HomeBase home(boolean stateless) {
		HomeBase hb = new ProbeBeans.HelloEjbHome_Local();
		EJBBeanDescriptor bd = new EJBBeanDescriptor();
		bd.beSession = true;
		bd.beStatelessSession = stateless;
		hb.setEJBBeanDescriptor(bd);
		return hb;
	}

	@Test
	public void statelessBeansShareTheirSessionBean() {
		HomeBase hb = home(true);
		BeanBase bean = (BeanBase) hb._createNewObject();
		assertSame(hb, bean.getEJBLocalHome());
		// For a stateless home this yields a new bean object that reuses the session bean of the
		// first one.
		BeanBase other = (BeanBase) hb.ftechStateLessEjbObject(ProbeBeans.HelloBean.class);
		assertNotSame(bean, other);
		assertSame(hb, other.getEJBLocalHome());
		assertSame(bean.getSessionBean(), other.getSessionBean());
	}

	@Test
	public void statefulBeansGetANewSessionBeanEachTime() {
		HomeBase hb = home(false);
		BeanBase bean = (BeanBase) hb._createNewObject();
		assertNotSame(bean.getSessionBean(), ((BeanBase) hb._createNewObject()).getSessionBean());
		// For a stateful home no shared bean exists, so the fetch returns null.
		assertNull(hb.ftechStateLessEjbObject(ProbeBeans.HelloBean.class));
	}
}
