/*
 * Boots the app under Robolectric the way tapping its icon would. It registers the bound services,
 * starts a local UploadServer and writes its URL under UPLOAD_SERVER_URL, then asks the package
 * manager for the launcher activity instead of naming a class. After the activity is set up and
 * the main looper has run for a second, the decor view is drawn into a bitmap and saved.
 * printTexts then walks the view tree. The server must be started before getUrl is called, and the
 * preference is written before the activity is built so it is already in place when the activity
 * starts.
 */
package com.velveria.tdlink.tm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velveria.tdlink.tm.util.SharePreferencesUtils;
import com.velveria.tdlink.uploadserver.UploadServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would (README: mvn -B test -Dtest=Start): the manifest's launcher
 * activity, with the upload server stand-in on a loopback port. Saves target/start.png and prints
 * the texts of the first screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Registered before the activity is built, so any bindService it makes during setup is
		// answered with a binder from a service that already exists.
		TestSupport.registerServices();
		UploadServer server = new UploadServer();
		server.start();
		SharePreferencesUtils.setValueToSharedPreferences(app, "UPLOAD_SERVER_URL", server.getUrl());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first matching launcher activity; a manifest with none gives an empty list,
		// and get(0) then throws.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		// Makes the intent explicit, naming the resolved activity as a home screen launch would.
		launcher.setClassName(app, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
		// The paused main looper's clock moves on one second, running posted tasks and delayed
		// ones that fall due within it, so they show in the screenshot.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

		View root = activity.getWindow().getDecorView();
		// The sizes come from the layout done in setup(); a width or height of 0 would make
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path resolved against the working directory; if target does not exist,
		// FileOutputStream throws FileNotFoundException.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + info.activityInfo.name + "; screenshot " + png.getAbsolutePath());
		printTexts(root);
		server.stop();
	}

	/**
	 * Depth first over the tree, printing each shown TextView with text under its resource entry
	 * name. A TextView with no id and the text "Hello" prints "  text1: Hello", since NO_ID falls
	 * back to the name of android.R.id.text1.
	 */
	private static void printTexts(View view) {
		// isShown is true only when this view and every ancestor are visible and the view is
		// attached to a window.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getResources().getResourceEntryName(view.getId() == View.NO_ID ? android.R.id.text1 : view.getId())
					+ ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
