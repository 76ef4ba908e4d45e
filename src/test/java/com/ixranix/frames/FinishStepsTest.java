/*
 * Tests the steps after the photo. On the accessories step these are a colour behind the photo,
 * plus text and stickers, which come from modules installed on demand. Then come the composed
 * picture, turned on the Rotate step and saved as a JPEG under Pictures, and the Share step's
 * effect, wallpaper, send and Facebook actions. Helpers read results straight from views: the
 * turned bitmap in R.id.imagen, navigation from bPhoto's enabled state, the background colour, and
 * the files in the save folder. Module screens are built by hand from the intent the app started,
 * and their result goes back through receiveResult.
 */
package com.ixranix.frames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixranix.dynamic.editor.EditorActivity;
import com.ixranix.dynamic.stickers.AccessoriesActivity;
import com.ixranix.frames.flowers1.R;
import com.ixranix.utils.DynamicModuleManager;
import com.ixranix.utils.imageeffect.ImageEffectActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

public class FinishStepsTest extends AppTest
{
	private static Bitmap picture(View view)
	{
		// Throws ClassCastException unless the ImageView holds a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
	}

	private Bitmap turned()
	{
		return picture(activity.findViewById(R.id.imagen));
	}

	private boolean navigation()
	{
		// bPhoto's enabled state stands for all step navigation in these tests.
		return activity.findViewById(R.id.bPhoto).isEnabled();
	}

	private int background()
	{
		return ((ColorDrawable) activity.findViewById(R.id.gallery_layout_2).getBackground()).getColor();
	}

	private File[] saved()
	{
		// listFiles gives null while the folder does not exist yet, so an empty array is returned
		// and "nothing saved" reads as length 0.
		File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.tRoute)).listFiles();
		return files == null ? new File[0] : files;
	}

	private static Bitmap decode(File file) throws IOException
	{
		try (FileInputStream in = new FileInputStream(file))
		{
			return BitmapFactory.decodeStream(in);
		}
	}

	private ShadowActivity.IntentForResult opened(Class<?> screen, int request)
	{
		// Takes the entry off the queue, then checks it names this app's package, the expected
		// screen class and the request code.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(app.getPackageName(), started.intent.getComponent().getPackageName());
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(request, started.requestCode);
		return started;
	}

	/** The screen's result, handed back to the app, shows in the accessory preview. */
	private void assertHandedBackIntoPreview(ShadowActivity.IntentForResult started, Activity screen)
	{
		// Hands back the result code and intent the screen itself set, as the system would after
		// the screen finishes.
		shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
		assertTrue(showsPicture(activity.findViewById(R.id.accessory_preview)));
	}

	private static void assertShape(int width, int height, Bitmap bitmap)
	{
		// Compares aspect ratios by cross-multiplying, with a tolerance of twice the longer side.
		// For 4:3 and an 801x600 bitmap: 4*600 = 2400 and 3*801 = 2403, a difference of 3, which
		// is within 8.
		assertEquals(width * bitmap.getHeight(), height * bitmap.getWidth(), Math.max(width, height) * 2);
	}

	@Test
	public void colourPaintsBehindThePhotoAndCancelClears() throws Exception
	{
		toAccessories();
		tap("Colour");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The fourth child of the picker's view is clicked as a swatch; its own background colour
		// is the colour expected behind the photo.
		View swatch = ((ViewGroup) shadowOf(picker).getView()).getChildAt(3);
		swatch.performClick();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(((ColorDrawable) swatch.getBackground()).getColor(), background());

		tap("Colour");
		// Cancel clears the background to 0, which is fully transparent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, background());
	}

	@Test
	public void textInstallsEditorAndShowsTheText() throws Exception
	{
		toAccessories();
		// Without idle, the module install is still running: the progress bar shows and no screen
		// has been opened yet.
		StartApp.tap(activity, "Text");
		assertTrue(shown(R.id.progressBar));
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		idle();
		ShadowActivity.IntentForResult started = opened(EditorActivity.class, 200);
		EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started.intent).setup().get();
		// An empty text only toasts, and the editor stays open.
		editor.findViewById(R.id.bDone).performClick();
		assertEquals(app.getString(R.string.eTextoVacio), toast());
		assertFalse(editor.isFinishing());
		((EditText) editor.findViewById(R.id.editor_text)).setText("Hello");
		editor.findViewById(R.id.bDone).performClick();
		Intent result = shadowOf(editor).getResultIntent();
		// The text comes back as a serializable extra; the preview must then show something.
		assertNotNull(result.getSerializableExtra("com.ixranix.editor.SER_KEY"));
		assertHandedBackIntoPreview(started, editor);
		// once installed, the module opens at once
		StartApp.tap(activity, "Text");
		assertFalse(shown(R.id.progressBar));
		opened(EditorActivity.class, 200);
	}

	@Test
	public void stickersInstallAndShowTheChosenSticker() throws Exception
	{
		toAccessories();
		tap("Stickers");
		// The install is recorded in the installedModules set before the sticker screen opens with
		// request 201.
		assertTrue(prefs().getStringSet("installedModules", Set.of()).contains("dyn_stickers"));
		ShadowActivity.IntentForResult started = opened(AccessoriesActivity.class, 201);
		AccessoriesActivity stickers = Robolectric.buildActivity(AccessoriesActivity.class, started.intent).setup().get();
		StartApp.tap(stickers, "sticker1");
		Intent result = shadowOf(stickers).getResultIntent();
		// The chosen sticker comes back as its drawable resource id.
		assertEquals(R.drawable.sticker1, result.getIntExtra("com.ixranix.accessories.SER_KEY", 0));
		assertHandedBackIntoPreview(started, stickers);
	}

	@Test
	public void okComposesThePictureAndMovesToRotate() throws Exception
	{
		toRotate();
		// b3 belongs to the Rotate step and b2 to the accessories step.
		assertTrue(shown(R.id.b3));
		assertFalse(shown(R.id.b2));
		// The composition is 3:4 like the cropped photo, so one quarter turn gives 4:3. Its centre
		// is still the picked blue.
		tap("Right");
		Bitmap composed = turned();
		assertShape(4, 3, composed);
		assertEquals(0xFF0000FF, composed.getPixel(composed.getWidth() / 2, composed.getHeight() / 2));
	}

	@Test
	public void leftAndRightTurnThePictureByAQuarter() throws Exception
	{
		toRotate();
		tap("Left");
		Bitmap left = turned();
		// Turning a 3:4 picture left makes it wider than tall; Right then swaps the sides back.
		assertTrue(left.getWidth() > left.getHeight());
		tap("Right");
		Bitmap upright = turned();
		assertEquals(left.getWidth(), upright.getHeight());
		assertEquals(left.getHeight(), upright.getWidth());
		// the saved picture keeps the turn
		tap("Left");
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap("Save");
		assertShape(4, 3, decode(saved()[0]));
	}

	@Test
	public void saveAsksPermissionWritesJpegAndMovesToShare() throws Exception
	{
		toRotate();
		// With no write permission granted, Save asks for it with request code 2. A denial toasts
		// and writes nothing.
		tap("Save");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(app.getString(R.string.eErrorFichero), toast());
		assertEquals(0, saved().length);

		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// After granting, the same answer is replayed as granted.
		activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		idle();
		File file = saved()[0];
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(Files.readAllBytes(file.toPath()), 2));
		assertShape(3, 4, decode(file));
		// The first broadcast carries the saved file's Uri.
		assertEquals(Uri.fromFile(file), shadowOf(app).getBroadcastIntents().get(0).getData());
		assertEquals(app.getString(R.string.tGuardar), toast());
		assertTrue(prefs().getBoolean("bImageSaved", false));
		// b4 belongs to the Share step.
		assertTrue(shown(R.id.b4));
	}

	@Test
	public void effectGreysTheSavedPictureIntoANewFile() throws Exception
	{
		toShare();
		tap("Effect");
		Intent intent = nextStarted();
		// The effect screen gets the saved file's path as its "image" extra.
		assertEquals(saved()[0].getPath(), intent.getStringExtra("image"));
		ImageEffectActivity effect = Robolectric.buildActivity(ImageEffectActivity.class, intent).setup().get();
		effect.findViewById(R.id.bApplyEffect).performClick();
		Bitmap grey = picture(effect.findViewById(R.id.effect_image));
		int centre = grey.getPixel(grey.getWidth() / 2, grey.getHeight() / 2);
		// A grey pixel has nearly equal channels, so the centre of the blue picture must have red
		// and blue within 2 of each other.
		assertEquals(Color.red(centre), Color.blue(centre), 2);
		effect.findViewById(R.id.bSaveEffect).performClick();
		// Saving the effect adds a second file and keeps the first.
		assertEquals(2, saved().length);
	}

	@Test
	public void wallpaperSetsTheSavedPicture() throws Exception
	{
		toShare();
		tap("Wallpaper");
		Bitmap picture = decode(saved()[0]);
		// The wallpaper shadow keeps the bitmap that was set for the system screen; its size must
		// match the saved file's.
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(picture.getWidth(), wallpaper.getWidth());
		assertEquals(picture.getHeight(), wallpaper.getHeight());
		assertEquals(app.getString(R.string.tWallpaper), toast());
	}

	@Test
	public void sendOffersThePictureThroughTheProvider() throws Exception
	{
		toShare();
		tap("Send");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a content Uri from the app's own provider, not a file Uri.
		assertEquals("content", stream.getScheme());
		assertEquals("com.ixranix.frames.flowers1.provider", stream.getAuthority());
	}

	@Test
	public void facebookOpensItsSharerWithTheStorePage() throws Exception
	{
		toShare();
		tap("Facebook");
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().startsWith("https://www.facebook.com/sharer/sharer.php"));
		// The u query parameter carries the app's store page.
		assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), view.getData().getQueryParameter("u"));
	}

	@Test
	public void installEndingWhilePausedOpensNothing() throws Exception
	{
		toAccessories();
		StartApp.tap(activity, "Text");
		// Pausing before the looper runs lets the install end while the activity is paused.
		controller.pause();
		idle();
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		assertFalse(navigation());
		// Navigation is enabled again only once the activity resumes.
		controller.resume();
		assertTrue(navigation());
	}

	@Test
	public void installErrorEnablesNavigation() throws Exception
	{
		toAccessories();
		// The open colour picker already disables navigation, so the next check can show the error
		// turning it back on.
		tap("Colour");
		assertFalse(navigation());
		DynamicModuleManager modules = new DynamicModuleManager(activity, activity, activity.findViewById(R.id.progressBar));
		modules.register();
		// A module name with no install behind it, request code 3; its error path must enable
		// navigation and hide the progress bar.
		modules.installModule("dyn_unknown", 3);
		idle();
		assertTrue(navigation());
		assertFalse(shown(R.id.progressBar));
	}

	@Test
	public void okCropsAShorterCompositionToTheFrame() throws Exception
	{
		toAccessories();
		// a status bar leaves less height than the frame fitted to the display
		((View) activity.findViewById(R.id.gallery_layout).getParent()).setPadding(0, 70, 0, 0);
		idle();
		tap("OK");
		tap("Right");
		assertShape(4, 3, turned());
	}

	@Test
	public void failedSaveLeavesNoFile() throws Exception
	{
		toRotate();
		tap("Right");
		// Recycling the turned bitmap makes Save fail. The result is a toast, no file, and the
		// Rotate step stays shown.
		turned().recycle();
		grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap("Save");
		assertEquals(app.getString(R.string.eErrorFichero), toast());
		assertEquals(0, saved().length);
		assertTrue(shown(R.id.b3));
	}
}
