/*
 * Runs the app under Robolectric by hand: it can copy a config file into place, starts the
 * launcher or a named activity, lets pending main-thread work run, then prints the view tree under
 * the content frame with ids, texts and list items.
 */
package com.beldabex.bear3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: the README's start command. Puts -Dconfig's file where runrunbear3.getConfigFilePath()
 * says (as the game would), starts the launcher activity, or -Dactivity (a class in this package), as
 * the Android host would, and prints what the screen shows and what was logged.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Streams every log call to standard output as it happens.
		ShadowLog.stream = System.out;
		String config = System.getProperty("config");
		if (config != null) {
			new runrunbear3();
			File target = new File(runrunbear3.getConfigFilePath());
			// Parent folders are created first and the copy replaces any file already there, so a
			// rerun with another config takes effect.
			target.getParentFile().mkdirs();
			Files.copy(new File(config).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String name = System.getProperty("activity");
		// Without -Dactivity the package's launcher intent is used; -Dactivity=runrunbear3 gives
		// com.beldabex.bear3.runrunbear3.
		Intent intent = name == null
				? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.beldabex.bear.yymm")
				: new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.beldabex.bear3." + name);
		// asSubclass throws ClassCastException when the named class is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		// Runs tasks already posted to the main looper, so the printed screen includes their
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Screen of " + cls.getSimpleName() + ":");
		print(activity.findViewById(android.R.id.content), "  ");
	}

	/**
	 * Prints depth-first, one line per view, with each level indented two spaces more than its
	 * parent.
	 */
	private static void print(View v, String indent) {
		String line = indent + v.getClass().getSimpleName();
		if (v.getId() > 0) line += " #" + v.getResources().getResourceEntryName(v.getId());
		if (v instanceof TextView) line += " \"" + ((TextView) v).getText() + "\"";
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			line += " items:";
			for (int i = 0; i < list.getAdapter().getCount(); i++) line += " [" + list.getAdapter().getItem(i) + "]";
		}
		System.out.println(line);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
