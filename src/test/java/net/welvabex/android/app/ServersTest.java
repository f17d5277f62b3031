package net.welvabex.android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welvabex.android.app.intro.StartActivity;
import net.welvabex.android.info.IStatus;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {

	@Test
	public void freshLaunchPassesTheGateToTheStartScreen() throws Exception {
		standin.Servers.ensureRunning();
		// a pack cached by an older resource version, which SYST0000's resource_list drops
		File pack = new File(new IStatus(AppHost.app()).getElementPath() + "bg_park.zip");
		// The element directory may not exist yet in a fresh app, so it is made before the empty
		// file.
		pack.getParentFile().mkdirs();
		new FileOutputStream(pack).close();
		final Activity gate = AppHost.launch();
		final Intent[] started = new Intent[1];
		// Polls, settling the looper and started services each time, until the gate starts an
		// activity or 20 seconds pass.
		AppHost.waitFor("the gate to open the next screen", 20000, new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(gate).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals(StartActivity.class.getName(), started[0].getComponent().getClassName());
		// SYST0000 was answered: the config it carries is stored.
		assertEquals(false, new IStatus(gate).getMinimumVersion().isEmpty());
		assertEquals(false, pack.exists());
	}
}
