package net.welvabex.android.app;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.welvabex.android.app.intro.StartActivity;

/**
 * The start command (see README): starts the stand-in servers unless they run, launches the launcher activity as Android would, follows the
 * activities it opens (on the start screen, signs up a new user: AppHost.signUp), prints the one in front and writes target/start.png of its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		standin.Servers.ensureRunning();
		Activity front = AppHost.launch();
		while (true) {
			try {
				front = AppHost.next(front, 10000);
			} catch (AssertionError nothingStarted) {
				break;
			}
		}
		if (front instanceof StartActivity) {
			// a new install: sign up through the screens, which ends on the main tabs
			front = AppHost.signUp("2025550100", "Mina");
		}
		System.out.println("Front activity: " + front.getClass().getName());
		View screen = front.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
