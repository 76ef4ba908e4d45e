/*
 * Runs the app inside Robolectric the way a phone and its launcher would, driven by -Dtaps and
 * -Dpicture. start() prepares storage, cameras and permissions, then applies each tap to the top
 * screen and calls settle() after it. settle() advances the main looper and handles what the app
 * did: a screen of this package is pushed by open(), a request to another app is answered with the
 * picture, and a finishing screen is popped by close(). screens and starts are parallel stacks
 * that must always be pushed and popped together. The static photo is shared with the PhoneCamera
 * shadow.
 */
package com.ixranix.frames;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.ixranix.frames.flowers1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The README's start command, not a test: Android around the app. It starts the app as the
 * launcher does; a screen of the app that the app starts comes on top, and one that finishes
 * hands its result to the one beneath. It taps -Dtaps in turn on the top screen (an open dialog
 * first), prints the screen on top after each and what was opened or toasted, and writes the top
 * screen to target/screen.png. -Dpicture=FILE is the picture that the gallery, the camera app and
 * the phone's camera give.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.PhoneCamera.class)
public class StartApp
{
	/**
	 * Read once when the class loads; when -Dpicture is absent it stays null, and neither other
	 * apps nor the camera then give a picture.
	 */
	private static final String PICTURE = System.getProperty("picture");
	/**
	 * Static because PhoneCamera instances, which Robolectric creates, read it. It is set in
	 * start() before the first screen opens.
	 */
	private static byte[] photo;

	private final Application app = RuntimeEnvironment.getApplication();
	/** The app's screens, the top one last, each with the start that opened it. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * starts.get(i) is the start that opened screens.get(i). open() and close() push and pop both
	 * lists together, so they always have the same length.
	 */
	private final List<IntentForResult> starts = new ArrayList<>();

	@Test
	public void start() throws Exception
	{
		setUpPhone();
		// This must come before the loop, because the first screen is opened inside it.
		photo = PICTURE == null ? null : Files.readAllBytes(Paths.get(PICTURE));
		addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Every permission the manifest requests is granted up front, so the app never meets a
		// denial.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), 4096).requestedPermissions);
		// A missing property gives one empty entry, so the loop still runs once: it opens the app,
		// settles and then skips. For "a,,b" the blank middle entry is only skipped.
		for (String tap : System.getProperty("taps", "").split(","))
		{
			// This also restarts the app from the launcher intent when a previous step backed out
			// of its last screen.
			if (screens.isEmpty())
			{
				// The request code -1 marks a plain start, so close() hands no result back for it.
				open(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null));
				settle("start");
			}
			if (tap.isEmpty())
			{
				continue;
			}
			if (tap.equals("KEYCODE_BACK"))
			{
				top().onBackPressed();
			}
			else
			{
				tap(top(), tap);
			}
			settle(tap);
		}

		// When the last screen was closed, there is nothing to draw.
		if (screens.isEmpty())
		{
			return;
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			drawn(top().getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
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

	static void addCamera(int facing)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The id registered for each camera is its facing constant.
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(facing, info);
	}

	/** The shown view with this word on it (its text or its content description). */
	static View find(View view, String word)
	{
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		// A view counts only when it is shown and not wholly clipped or scrolled away. The search
		// is depth-first, so the first match in child order wins.
		if (view.isShown() && view.getGlobalVisibleRect(new Rect()) && text != null && word.contentEquals(text))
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

	/** Taps the view with this id or word, else the menu item with this word; NAME=words types. */
	static void tap(Activity screen, String tap)
	{
		String[] typed = tap.split("=", 2);
		// getIdentifier gives 0 when there is no such id. For "title=Hi", typed is ["title",
		// "Hi"], the id "title" is looked up, and "Hi" is typed below.
		int id = screen.getResources().getIdentifier(typed[0], "id", screen.getPackageName());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The open dialog is searched first, so its button wins over a view with the same word on
		// the screen beneath.
		View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), tap) : null;
		// An id match comes before a word match. findViewById can still give null, and then the
		// menu is tried.
		view = view != null ? view : id != 0 ? screen.findViewById(id) : find(screen.getWindow().getDecorView(), tap);
		View bar = screen.findViewById(R.id.toolbar);
		Menu menu = bar instanceof Toolbar ? ((Toolbar) bar).getMenu() : null;
		// Toolbar menu items are tried only when no view matched. performIdentifierAction runs the
		// item as if it had been chosen.
		for (int i = 0; view == null && menu != null && i < menu.size(); i++)
		{
			if (tap.contentEquals(menu.getItem(i).getTitle()))
			{
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				return;
			}
		}
		if (view == null)
		{
			throw new IllegalArgumentException("No view " + tap);
		}
		// Typing needs the view to be a TextView. The text is only set, and nothing is clicked.
		if (typed.length == 2)
		{
			((TextView) view).setText(typed[1]);
			return;
		}
		// the word may be on a part of what is tapped: a list item, a clickable frame
		while (!view.isClickable() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View)
		{
			view = (View) view.getParent();
		}
		if (view.getParent() instanceof AdapterView)
		{
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			list.performItemClick(view, list.getPositionForView(view), 0);
		}
		else
		{
			view.performClick();
		}
	}

	/**
	 * This throws on an empty stack, so callers check screens.isEmpty() first.
	 */
	private Activity top()
	{
		return screens.get(screens.size() - 1).get();
	}

	/** The view drawn as the display shows it; drawing also moves its animations on. */
	static Bitmap drawn(View view)
	{
		// The view must already be laid out, because createBitmap throws when the width or height
		// is 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Lets the app run for a while, opening and closing screens as Android would, then reports. */
	private void settle(String step) throws Exception
	{
		// There are at most 25 rounds of 50 ms of looper time, about 1.25 s of app time, and the
		// loop ends early once every screen has closed. Each round handles at most one start or
		// one close.
		for (int i = 0; i < 25 && !screens.isEmpty(); i++)
		{
			// background work (the crop, the image loader) and animations
			Thread.sleep(20);
			// The real sleep lets background threads run, and idleFor moves the looper's clock on
			// so that delayed posts run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The bitmap is thrown away; the call is made only for drawing's side effects.
			drawn(top().getWindow().getDecorView());
			// This takes the recorded start off the queue, so each start is handled once.
			IntentForResult start = shadowOf(top()).getNextStartedActivityForResult();
			if (start != null)
			{
				System.out.println(step + ": opened " + start.intent);
				// Implicit intents have no component and fall through to the other-app branch.
				if (start.intent.getComponent() != null && app.getPackageName().equals(start.intent.getComponent().getPackageName()))
				{
					open(start);
				}
				else if (start.requestCode >= 0 && photo != null)
				{
					// another app (the picker, the camera app) gives the picture, written where asked
					Uri output = start.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
					// Camera apps are given EXTRA_OUTPUT, so the bytes go there. Every answer also
					// carries the picture file's Uri as data, as a gallery pick does.
					if (output != null)
					{
						try (OutputStream out = app.getContentResolver().openOutputStream(output))
						{
							out.write(photo);
						}
					}
					shadowOf(top()).receiveResult(start.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(PICTURE))));
				}
			}
			else if (top().isFinishing())
			{
				close();
			}
		}
		System.out.println(step + ": on top " + (screens.isEmpty() ? "the launcher" : top().getClass().getSimpleName()));
		// Only the latest toast is reported, and the reset keeps the next step from printing it
		// again.
		if (ShadowToast.getLatestToast() != null)
		{
			System.out.println(step + ": toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
			ShadowToast.reset();
		}
	}

	private void open(IntentForResult start) throws Exception
	{
		// The order follows Android: the screen beneath pauses, the new one is created and resumed
		// by setup(), and then the one beneath stops.
		ActivityController<? extends Activity> beneath = screens.isEmpty() ? null : screens.get(screens.size() - 1);
		if (beneath != null)
		{
			beneath.pause();
		}
		screens.add(Robolectric.buildActivity(Class.forName(start.intent.getComponent().getClassName()).asSubclass(Activity.class), start.intent).setup());
		starts.add(start);
		if (beneath != null)
		{
			beneath.stop();
		}
	}

	private void close()
	{
		// The result is delivered after restart() and before resume() of the screen beneath, so
		// its onActivityResult runs before onResume, as on a phone.
		ActivityController<? extends Activity> closing = screens.remove(screens.size() - 1);
		IntentForResult start = starts.remove(starts.size() - 1);
		closing.pause();
		if (!screens.isEmpty())
		{
			screens.get(screens.size() - 1).restart();
			if (start.requestCode >= 0)
			{
				// This is the code and data the closing screen set with setResult.
				shadowOf(top()).receiveResult(start.intent, shadowOf(closing.get()).getResultCode(), shadowOf(closing.get()).getResultIntent());
			}
			screens.get(screens.size() - 1).resume();
		}
		closing.stop().destroy();
	}

	/** The phone's camera: it focuses, and with -Dpicture the picture it takes is that file. */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera
	{
		@RealObject
		private Camera camera;

		@Implementation
		@Override
		protected void autoFocus(Camera.AutoFocusCallback callback)
		{
			// The callback is posted rather than called, so it runs on a later looper turn, and
			// focus always succeeds.
			new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, camera));
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
		{
			// When a photo is given, the jpeg callback is kept from the ShadowCamera call, so the
			// only jpeg the app gets is the file's bytes.
			super.takePicture(shutter, raw, photo == null ? jpeg : null);
			if (photo != null)
			{
				jpeg.onPictureTaken(photo, camera);
			}
		}
	}
}
