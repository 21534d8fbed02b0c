/*
 * Base for the Robolectric tests. Before each test it starts a PortalStub proxy and reports
 * external storage as mounted, and after each test it stops the stub. waitFor lets subclasses poll
 * for results that arrive asynchronously.
 */
package com.rentenia.life1818;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import portal.PortalStub;

/** Runs each test against a fresh stand-in portal, with external storage mounted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Subclasses use this to change the reported version, stop the portal or read its recorded
	 * visits.
	 */
	protected PortalStub stub;

	@Before
	public void startPortal() throws Exception {
		stub = PortalStub.startAsProxy(1);
		// The app writes its folders and files under getExternalStorageDirectory, which needs a
		// mounted state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopPortal() {
		stub.stop();
	}

	/** Runs the main looper until the condition holds, for up to 10 s. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check runs the callbacks that worker threads posted to the main
			// looper.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Once ten seconds have passed without the condition holding, this assertion fails the
			// test.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
