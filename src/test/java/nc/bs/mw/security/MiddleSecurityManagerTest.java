/*
 * Tests that checkExit passes on the JUnit thread, which is not a ServiceThread, while another
 * ServiceThread is refused; seen keeps "allowed" only if no exception is thrown.
 */
package nc.bs.mw.security;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class MiddleSecurityManagerTest {
	@Test
	public void onlyTheManagerThreadOfTheServiceThreadsMayExit() throws Exception {
		Thread manager = new ServiceThread();
		MiddleSecurityManager msm = new MiddleSecurityManager(manager);
		msm.checkExit(0);
		AtomicReference<String> seen = new AtomicReference<String>("allowed");
		Thread other = new ServiceThread(() -> {
			try {
				msm.checkExit(0);
			} catch (IerpSecutityException e) {
				seen.set(e.getMessage());
			}
		});
		other.start();
		other.join();
		assertEquals("Can not exit system:ISE 0", seen.get());
	}
}
