package com.ixranix.frames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * The README's start command, not a test: starts the app as the launcher does (MAIN/LAUNCHER),
 * taps the views named in -Dtaps (comma-separated id names or the words on them, an open
 * dialog's first) in turn, prints what each tap opened or toasted, and writes the screen to
 * target/screen.png. With -Dpicture=FILE, the gallery, camera app and crop answer with that picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		setUpPhone();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), 4096).requestedPermissions);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		report(activity, "start");

		for (String tap : System.getProperty("taps", "").split(","))
		{
			if (tap.isEmpty())
			{
				continue;
			}
			int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
			Dialog dialog = ShadowDialog.getLatestDialog();
			View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), tap) : null;
			view = view != null ? view : id != 0 ? activity.findViewById(id) : find(activity.getWindow().getDecorView(), tap);
			if (view == null)
			{
				throw new IllegalArgumentException("No view " + tap);
			}
			view.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			report(activity, tap);
			answerOutside(activity, System.getProperty("picture"));
		}

		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}

	/** Storage as on a phone: there, and holding the shared Pictures folder. */
	static void setUpPhone()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
		// FileProvider keeps the storage it saw first; each run has its own
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
	}

	static View find(View view, String word)
	{
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (view.isShown() && text != null && word.contentEquals(text))
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), word);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * Answers the screens of other apps (picker, camera app) and the crop that the app opened for a
	 * result, with the picture at path, uncropped.
	 */
	private static void answerOutside(Activity activity, String path)
	{
		IntentForResult asked;
		while (path != null && (asked = shadowOf(activity).peekNextStartedActivityForResult()) != null
				&& (asked.intent.getComponent() == null || asked.intent.getComponent().getClassName().startsWith("com.soundcloud")))
		{
			shadowOf(activity).getNextStartedActivityForResult();
			Uri picture = Uri.fromFile(new File(path));
			shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picture).putExtra(MediaStore.EXTRA_OUTPUT, picture));
			shadowOf(Looper.getMainLooper()).idle();
			report(activity, "answer");
		}
	}

	private static void report(Activity activity, String step)
	{
		Intent started;
		while ((started = shadowOf(activity).getNextStartedActivity()) != null)
		{
			System.out.println(step + ": opened " + started);
		}
		if (ShadowToast.getLatestToast() != null)
		{
			System.out.println(step + ": toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
			ShadowToast.reset();
		}
	}
}
