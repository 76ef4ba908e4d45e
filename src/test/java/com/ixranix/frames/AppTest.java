/*
 * Drives FrameActivity as a user would, in Robolectric, for the step tests that extend it. Each
 * test starts on a phone prepared by StartApp.setUpPhone with the tutorial turned off. launch()
 * builds the activity through an ActivityController. Taps go by view id or by shown word, and
 * every tap runs the main looper so posted work is done before the test asserts. Screens opened
 * for a result are answered in the order the activity opened them. The to… helpers chain from one
 * to the next (Photo with a picture, Accessories, Rotate, Share), so a test can start at any later
 * step.
 */
package com.ixranix.frames;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.ixranix.frames.flowers1.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Drives the app as its user does: from the launcher, by taps, with other screens answering. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest
{
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by launch(), and every helper below reads activity, so launch must come first; a test
	 * that recreates the activity must take the new one from the controller itself.
	 */
	protected ActivityController<FrameActivity> controller;
	protected FrameActivity activity;

	/** A phone with storage whose user finished the tutorial once. */
	@Before
	public void setUpPhone()
	{
		StartApp.setUpPhone();
		// With the tutorial off, launch starts no TutorialActivity, so the first nextStarted() or
		// answer() meets the app's own screens.
		prefs().edit().putBoolean("tutorialEnabled", false).apply();
	}

	protected SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected FrameActivity launch(Intent intent)
	{
		// setup() takes the activity through create, start and resume, so the views exist and are
		// laid out before the first tap.
		controller = Robolectric.buildActivity(FrameActivity.class, intent).setup();
		activity = controller.get();
		return activity;
	}

	protected FrameActivity launch()
	{
		// The launcher's intent for this package, so the app starts as it does from the home
		// screen.
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	protected void grant(String... permissions)
	{
		// Granted on the application's shadow; a later permission check by the activity already
		// sees them, so no request is made.
		shadowOf(app).grantPermissions(permissions);
	}

	protected void tap(int id)
	{
		activity.findViewById(id).performClick();
		// Runs what the click posted to the main looper before the test looks at the result.
		idle();
	}

	/** Taps what shows this word, as the start command does. */
	protected void tap(String word)
	{
		StartApp.tap(activity, word);
		idle();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Intent nextStarted()
	{
		// Each call takes one entry off the shadow's queue of started activities, so two calls
		// return two different starts.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The screen opened last for a result answers with data. */
	protected void answer(Intent data)
	{
		// Takes the oldest request made for a result and sends RESULT_OK back with the intent it
		// was started with, so the shadow finds its request code. Answers must therefore follow
		// the order the app made its requests.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		idle();
	}

	protected boolean shown(int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** Writes a one-colour JPEG. */
	protected static Uri jpeg(File file, int width, int height, int color) throws IOException
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// Quality 95 on a single colour, so the decoded pixels stay close to that colour.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return Uri.fromFile(file);
	}

	/** Whether the view draws anything that is not transparent. */
	protected static boolean showsPicture(View view)
	{
		Bitmap bitmap = StartApp.drawn(view);
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int pixel : pixels)
		{
			// The top byte is alpha: 0x000000FF counts as transparent, while 0xFF0000FF counts as
			// a picture.
			if (pixel >>> 24 != 0)
			{
				return true;
			}
		}
		return false;
	}

	/** The crop screen answers with the picture cropped to a JPEG. */
	protected void answerCrop(int color) throws IOException
	{
		// 600x800 written to the cache and returned as EXTRA_OUTPUT, the way the crop screen hands
		// back its file.
		answer(new Intent().putExtra(MediaStore.EXTRA_OUTPUT, jpeg(new File(app.getCacheDir(), "cropped"), 600, 800, color)));
	}

	/** The Photo step with a blue picture from the gallery in the preview. */
	protected void toPhotoWithPicture() throws IOException
	{
		launch();
		tap(R.id.bOK1);
		// Granted before the tap, so the gallery opens without a permission request. The first
		// answer is the gallery pick; the second is the crop opened on that pick.
		grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		tap(R.id.bSelectGallery);
		answer(new Intent().setData(jpeg(new File(app.getCacheDir(), "picked.jpg"), 600, 800, 0xFF0000FF)));
		answerCrop(0xFF0000FF);
	}

	protected void toAccessories() throws IOException
	{
		toPhotoWithPicture();
		tap(R.id.bOK2);
	}

	protected void toRotate() throws IOException
	{
		toAccessories();
		tap("OK");
	}

	protected void toShare() throws IOException
	{
		toRotate();
		// Granted before Save, which would otherwise ask for the permission and stay on the Rotate
		// step.
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap("Save");
	}
}
