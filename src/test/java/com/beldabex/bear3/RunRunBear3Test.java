/*
 * Drives the launcher activity through a full Robolectric lifecycle and checks the billing path by
 * the log lines it leaves: setup and inventory query on start, result forwarding, and disposal on
 * destroy.
 */
package com.beldabex.bear3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RunRunBear3Test {

	@Test
	public void launcherStartsBillingForwardsResultsAndDisposesOnDestroy() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.beldabex.bear.yymm");
		// The launcher intent of package com.beldabex.bear.yymm must resolve to runrunbear3, or
		// the rest of the test checks the wrong activity.
		assertEquals(runrunbear3.class.getName(), launch.getComponent().getClassName());
		ActivityController<runrunbear3> controller = Robolectric.buildActivity(runrunbear3.class, launch).setup();
		runrunbear3 activity = controller.get();
		assertSame(activity, runrunbear3.S_INSTANCE);
		assertTrue(Logs.logged("GoogleIapImpl", "Setup successful. Querying inventory."));
		assertTrue(Logs.logged("GoogleIapImpl", "Query inventory was successful."));

		activity.onActivityResult(GoogleIapImpl.RC_REQUEST, Activity.RESULT_OK, new Intent());
		// The stub helper logs only when debug logging was enabled, and the message carries the
		// request code, so this expects RC_REQUEST to be 10001.
		assertTrue(Logs.logged("IabHelper", "Activity result 10001 is not a purchase result."));

		controller.destroy();
		assertTrue(Logs.logged("IabHelper", "Disposing."));
		assertNull(activity.mGoogleIapImpl.getIabHelper());
	}
}
