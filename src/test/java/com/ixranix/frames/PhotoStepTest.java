/*
 * Tests the photo step. A picture comes from the gallery, a camera app, the built-in camera or a
 * share into the app; it is cropped, optionally keyed by the chroma screen, and placed half
 * transparent in a preview that moves with a finger. Permission requests are checked and answered
 * by hand with the request codes the activity uses (1 camera, 3 camera app, 4 gallery). Answers to
 * screens go in the order the requests were made. The last tests cover refusals, missing storage
 * or camera, downscaling of large crops, and choosing camera sizes.
 */
package com.ixranix.frames;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixranix.camera.CameraPreview;
import com.ixranix.frames.flowers1.R;
import com.ixranix.utils.CameraUtils;
import com.ixranix.utils.chroma.ChromaActivity;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class PhotoStepTest extends AppTest
{
	private void toPhoto()
	{
		launch();
		tap(R.id.bOK1);
	}

	/** Checks the last permission request and answers it as the system would. */
	private PermissionsRequest answerPermission(int code, int[] results, String... permissions)
	{
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(code, request.requestCode);
		assertArrayEquals(permissions, request.requestedPermissions);
		// Clears the framework's pending-request flag, so the next requestPermissions is not taken
		// as one still in progress.
		ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
		activity.onRequestPermissionsResult(code, permissions, results);
		return request;
	}

	/** The screen opened for this result, left to answer(). */
	private Intent opened(int requestCode)
	{
		// Peeks without removing, so answer() can still take the same request.
		IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode);
		return next.intent;
	}

	/** The crop opened on the picture; its answer is shown half transparent. */
	private void cropsIntoPreview(Uri picture) throws Exception
	{
		// Request code 6709 for the crop screen, opened on the picture's own Uri.
		Intent crop = opened(6709);
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(picture, crop.getData());
		answerCrop(Color.BLUE);
		View preview = activity.findViewById(R.id.gallery_preview);
		assertTrue(showsPicture(preview));
		// Placed at half alpha, with the pinch hint shown.
		assertEquals(0.5F, preview.getAlpha(), 0);
		assertTrue(shown(R.id.iPinch));
	}

	private File cached(String name)
	{
		return new File(app.getCacheDir(), name);
	}

	private static File original()
	{
		// The camera-app flow creates exactly one file under Pictures/Original before the capture
		// starts.
		File[] only = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Original").listFiles();
		assertEquals(1, only.length);
		return only[0];
	}

	@Test
	public void galleryPictureIsCroppedIntoPreview() throws Exception
	{
		toPhoto();
		tap(R.id.bSelectGallery);
		grant(READ_EXTERNAL_STORAGE);
		answerPermission(4, new int[]{PERMISSION_GRANTED}, READ_EXTERNAL_STORAGE);
		Intent pick = opened(101);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picked = jpeg(cached("picked.jpg"), 600, 800, Color.RED);
		answer(new Intent().setData(picked));
		cropsIntoPreview(picked);
	}

	@Test
	public void cameraAppPhotoIsCroppedIntoPreview() throws Exception
	{
		toPhoto();
		tap(R.id.bSelectExternalCamera);
		grant(WRITE_EXTERNAL_STORAGE, CAMERA);
		answerPermission(3, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED}, WRITE_EXTERNAL_STORAGE, CAMERA);
		Intent capture = opened(100);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File photo = original();
		// The output is a provider Uri that points at that same file under Original.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.ixranix.frames.flowers1.provider", output.getAuthority());
		assertTrue(output.getPath().endsWith("/Original/" + photo.getName()));
		Uri taken = jpeg(photo, 800, 600, Color.RED);
		// The camera app writes into the given file and returns no data, so the crop opens on that
		// file.
		answer(null);
		cropsIntoPreview(taken);
	}

	@Test
	public void builtInCameraPhotoIsTurnedUpright() throws Exception
	{
		StartApp.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		StartApp.addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		toPhoto();
		tap(R.id.bSelectCamera);
		grant(CAMERA);
		answerPermission(1, new int[]{PERMISSION_GRANTED}, CAMERA);
		ViewGroup container = activity.findViewById(R.id.camera_preview);
		assertTrue(container.getChildAt(0) instanceof CameraPreview);
		assertTrue(shown(R.id.bPhoto) && shown(R.id.bRotateCamera));
		// The rotate button switches to the second camera, id 1.
		tap(R.id.bRotateCamera);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		tap(R.id.bPhoto);
		Camera camera = ReflectionHelpers.getField(container.getChildAt(0), "camera");
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		File shot = cached("shot.jpg");
		jpeg(shot, 800, 600, Color.RED);
		// onPictureTaken is called directly with an 800x600 JPEG; the photo shown is 600x800,
		// turned upright.
		activity.onPictureTaken(Files.readAllBytes(shot.toPath()), camera);
		Bitmap photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imagenCamera)).getDrawable()).getBitmap();
		assertEquals(600, photo.getWidth());
		assertEquals(800, photo.getHeight());
		assertTrue(shown(R.id.b2));
	}

	@Test
	public void focusedPictureThatCannotBeReadOffersTheSourcesAgain()
	{
		StartApp.addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		// Granted before the tap, so the camera opens without a request.
		grant(CAMERA);
		toPhoto();
		tap(R.id.bSelectCamera);
		tap(R.id.bPhoto);
		Camera camera = ReflectionHelpers.getField(((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0), "camera");
		// Robolectric's camera takes an empty picture
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(app.getString(R.string.eCamara2), toast());
		assertTrue(shown(R.id.bSelectCamera) && shown(R.id.bOK2));
		assertFalse(shown(R.id.bPhoto));
	}

	@Test
	public void sharedImageIsCroppedOnEnteringPhoto() throws Exception
	{
		Uri shared = jpeg(cached("shared.jpg"), 600, 800, Color.RED);
		// Launched as an ACTION_SEND target with an image stream; OK on the first step then crops
		// that image.
		launch(new Intent(Intent.ACTION_SEND).setClass(app, FrameActivity.class).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared));
		tap(R.id.bOK1);
		cropsIntoPreview(shared);
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void chromaMakesGreenTransparent() throws Exception
	{
		toPhoto();
		grant(READ_EXTERNAL_STORAGE);
		tap(R.id.bSelectGallery);
		// An empty pick is enough, since the crop answer that follows is made up here.
		answer(new Intent().setData(Uri.EMPTY));
		int[] pixels = new int[10000];
		Arrays.fill(pixels, Color.GREEN);
		// 100x100 pixels: rows 0–49 green and rows 50–99 red. PNG keeps the colours exact.
		Arrays.fill(pixels, 5000, 10000, Color.RED);
		File cropped = cached("cropped");
		try (FileOutputStream out = new FileOutputStream(cropped))
		{
			Bitmap.createBitmap(pixels, 100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		answer(new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
		Intent chroma = opened(300);
		assertEquals(cropped.getPath(), chroma.getStringExtra("image"));
		Activity screen = Robolectric.buildActivity(ChromaActivity.class, chroma).setup().get();
		// The chroma screen finishes during setup with RESULT_OK and a file Uri in "output".
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		Bitmap keyed = BitmapFactory.decodeFile(((Uri) result.getParcelableExtra("output")).getPath());
		// (50, 10) lies in the green half and turns transparent; (50, 90) lies in the red half and
		// stays red.
		assertEquals(Color.TRANSPARENT, keyed.getPixel(50, 10));
		assertEquals(Color.RED, keyed.getPixel(50, 90));
		answer(result);
		// Robolectric's MediaStore getBitmap is blank: only the placing shows.
		assertEquals(0.5F, activity.findViewById(R.id.gallery_preview).getAlpha(), 0);
	}

	@Test
	public void okCopiesPositionedPhoto() throws Exception
	{
		toAccessories();
		assertTrue(shown(R.id.b2));
		assertTrue(showsPicture(activity.findViewById(R.id.imagenGalleries)));
	}

	@Test
	public void previewMovesWithOneFinger() throws Exception
	{
		toPhotoWithPicture();
		View preview = activity.findViewById(R.id.gallery_preview);
		// The preview is opaque at (10, 200) before the drag.
		assertNotEquals(0, StartApp.drawn(preview).getPixel(10, 200) >>> 24);
		for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 160}, {MotionEvent.ACTION_UP, 160}})
		{
			// Down at x 100, move and up at x 160, all at y 200: a one-finger drag of 60 px to the
			// right, after which (10, 200) is bare.
			preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 200, 0));
		}
		assertEquals(0, StartApp.drawn(preview).getPixel(10, 200) >>> 24);
	}

	@Test
	public void tappingPinchHintHidesIt() throws Exception
	{
		toPhotoWithPicture();
		tap(R.id.iPinch);
		assertFalse(shown(R.id.iPinch));
	}

	@Test
	public void refusedPermissionsToastAndOpenNothing()
	{
		toPhoto();
		tap(R.id.bSelectExternalCamera);
		grant(WRITE_EXTERNAL_STORAGE);
		// With camera denied, the camera app is not opened; assertSame shows no new request was
		// made.
		PermissionsRequest asked = answerPermission(3, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED}, WRITE_EXTERNAL_STORAGE, CAMERA);
		assertEquals(app.getString(R.string.eErrorFichero), toast());
		assertSame(asked, shadowOf(activity).getLastRequestedPermission());
		// No permissions granted, so each source asks and gets a denial with its own toast.
		tap(R.id.bSelectGallery);
		answerPermission(4, new int[]{PERMISSION_DENIED}, READ_EXTERNAL_STORAGE);
		assertEquals(app.getString(R.string.eErrorCargarFichero), toast());
		tap(R.id.bSelectCamera);
		answerPermission(1, new int[]{PERMISSION_DENIED}, CAMERA);
		assertEquals(app.getString(R.string.eCamara), toast());
		// Empties the queue of started-for-result screens; every entry must be a permission
		// request, so no source screen was opened.
		for (IntentForResult asks; (asks = shadowOf(activity).getNextStartedActivityForResult()) != null; )
		{
			assertTrue(asks.intent.getAction().endsWith("REQUEST_PERMISSIONS"));
		}
		assertFalse(shown(R.id.bPhoto));
	}

	@Test
	public void missingStorageOrCameraToastsAndKeepsEarlierPhoto() throws Exception
	{
		// No cameras, but both permissions granted: the first capture works and leaves a file
		// under Original.
		ShadowCamera.clearCameraInfo();
		grant(WRITE_EXTERNAL_STORAGE, CAMERA);
		toPhoto();
		tap(R.id.bSelectExternalCamera);
		File earlier = original();
		jpeg(earlier, 800, 600, Color.RED);
		answer(null);
		answerCrop(Color.BLUE);
		// With storage removed, the camera app is not started, and the earlier photo's file is
		// kept.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(R.id.bSelectExternalCamera);
		assertEquals(app.getString(R.string.eSDCard), toast());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(earlier.exists());
		// With no camera present, the built-in camera only toasts.
		tap(R.id.bSelectCamera);
		assertEquals(app.getString(R.string.eCamara), toast());
		assertFalse(shown(R.id.bPhoto));
	}

	@Test
	public void cropAnswerIsHalvedUntilAtMostTwiceTheDisplay() throws Exception
	{
		toPhotoWithPicture();
		View preview = activity.findViewById(R.id.gallery_preview);
		// The first 600-wide crop is kept at full size.
		assertEquals(600, ((Bitmap) ReflectionHelpers.getField(preview, "bitmap")).getWidth());
		tap(R.id.bSelectGallery);
		answer(new Intent().setData(Uri.EMPTY));
		// 4000x3000 is halved while larger than twice this display: 4000 → 2000 → 1000 → 500,
		// giving 500x375.
		answer(new Intent().putExtra(MediaStore.EXTRA_OUTPUT, jpeg(cached("cropped"), 4000, 3000, Color.RED)));
		Bitmap big = ReflectionHelpers.getField(preview, "bitmap");
		assertEquals(500, big.getWidth());
		assertEquals(375, big.getHeight());
	}

	@Test
	public void cameraSizesAreChosenFromSupportedOnes()
	{
		// A shadow camera with id 9, whose supported size lists are set by hand.
		Camera.Parameters sizes = Camera.open(9).getParameters();
		sizes.set("picture-size-values", "4000x3000,1600x1200,640x480");
		sizes.set("preview-size-values", "1280x960,640x480,320x240");
		// As these cases show, the picture size is the smallest one covering 1000x700 (1600x1200).
		// When none covers 5000x100, the largest is used.
		assertEquals(1600, CameraUtils.getBestPictureSize(1000, 700, sizes).width);
		assertEquals(4000, CameraUtils.getBestPictureSize(5000, 100, sizes).width);
		// The preview size is the largest one that fits within 1000x700 (640x480); nothing fits
		// within 200x200, so null is returned.
		assertEquals(640, CameraUtils.getBestPreviewSize(1000, 700, sizes).width);
		assertNull(CameraUtils.getBestPreviewSize(200, 200, sizes));
	}
}
