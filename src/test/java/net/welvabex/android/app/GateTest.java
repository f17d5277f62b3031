/*
 * Launches the app from the manifest's launcher intent, after AppHost resets the app singletons,
 * and checks that the first screen is GateActivity with its logo and progress views laid out.
 */
package net.welvabex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welvabex.android.app.intro.GateActivity;

@RunWith(RobolectricTestRunner.class)
public class GateTest {

	@Test
	public void launcherOpensTheGateLayout() throws Exception {
		Activity gate = AppHost.launch();
		assertEquals(GateActivity.class, gate.getClass());
		assertNotNull(gate.findViewById(R.id.gate_logo_image));
		assertNotNull(gate.findViewById(R.id.gate_progress));
	}
}
