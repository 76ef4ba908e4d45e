/*
 * Runs a photo-framing flow: the user picks a frame, brings in a photo from the built-in camera,
 * an external camera app, the gallery or an image shared by another app, positions it and optional
 * stickers or text over the frame, turns the composed result, saves it as a JPEG and then shares
 * it. A stateless4j machine walks Frame, Photo, Accessories, Rotate and Share in that order; each
 * state's entry action shows one of the button bars b0 to b4, and Reset returns to Frame. Button
 * handlers check the current state and the navigationEnabled flag before acting, and disable
 * navigation while camera, crop, editor, module or ad work is pending. currentBitmap carries the
 * image from step to step, and onSaveInstanceState writes it to a cache file that onCreate reads
 * back when the activity is recreated.
 */
package com.ixranix.frames;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SerialBitmap;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.collage.CollageFingerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.ixranix.camera.CameraPreview;
import com.ixranix.frames.flowers1.R;
import com.ixranix.utils.AboutActivity;
import com.ixranix.utils.Analytics;
import com.ixranix.utils.AppUtils;
import com.ixranix.utils.AttrUtils;
import com.ixranix.utils.CameraUtils;
import com.ixranix.utils.DynamicModuleManager;
import com.ixranix.utils.ImageUtils;
import com.ixranix.utils.MediaFileFactory;
import com.ixranix.utils.ModuleInstallListener;
import com.ixranix.utils.ScreenUtils;
import com.ixranix.utils.ShareUtils;
import com.ixranix.utils.ThemeUtils;
import com.ixranix.utils.chroma.ChromaActivity;
import com.ixranix.utils.gallery.GalleryActivity;
import com.ixranix.utils.imageeffect.ImageEffectActivity;
import com.ixranix.utils.images.ImagesActivity;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.google.android.gms.ads.AdListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Listens for clicks in the unlock dialog, for the three legacy Camera callbacks that photo()
 * triggers, and for results of on-demand module installs. displaySize, getCurrentFrame, the ad
 * helpers and the menu and drawer helpers are not defined here and come from ImagesActivity.
 */
public class FrameActivity extends ImagesActivity implements DialogInterface.OnClickListener,
		Camera.AutoFocusCallback, Camera.PictureCallback, Camera.ShutterCallback, ModuleInstallListener
{
    /**
     * Triggers for the state machine. Each Ready event moves exactly one step forward, and Reset
     * is permitted from every state except Frame.
     */
    private enum FrameEvent
	{
		FrameReady,
		PhotoReady,
		AccessoriesReady,
		RotateReady,
		Reset
	}

	/**
	 * Steps of the flow, in order, matched one to one with the button bars b0 to b4. The current
	 * value is put into the saved-instance bundle under photoStatus as a Serializable.
	 */
	private enum FrameState
	{
		Frame,
		Photo,
		Accessories,
		Rotate,
		Share
	}

	//Camera
	private Camera camera;
	private CameraPreview cameraPreview;
	private FrameLayout cameraContainer;
	/**
	 * Facing id passed to CameraUtils.openCamera. selectCamera resets it to the back camera,
	 * rotateCamera sets the front one, and initCamera forces the back camera when the device has
	 * no front camera.
	 */
	private int selectedCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
	//1 -> Galeria o camara externa, 2 -> Camara interna
	private int photoSource = 1;
	/**
	 * Set by the first onAutoFocus callback and cleared by photo(), so each shutter press issues
	 * at most one takePicture even if the focus callback arrives twice.
	 */
	private boolean focusRequested = false;
	//Imagen recibida de otra app
	private Uri incomingUri = null;
	/**
	 * Working image passed between steps. It holds the composed snapshot from
	 * preparePictureBitmap, is turned by rotateLeft and rotateRight, is written by savePicture,
	 * and is decoded again in onCreate after recreation.
	 */
	private Bitmap currentBitmap = null;

	//Files
	private File externalPhotoFile;
	/**
	 * pictureFile is the saved result used by every Share action, and externalPhotoFile is the
	 * capture target of the external camera. Both are stored in the bundle so that a recreated
	 * activity still finds them.
	 */
	private File pictureFile;

	//Navigation
	private boolean navigationEnabled = true;
	/**
	 * Taken only from the bundle in onCreate. onSaveInstanceState marks it true there when it
	 * manages to write tmpfile, and it decides whether the restored bitmap is decoded and shown.
	 */
	private boolean imageLoaded = false;
	/**
	 * Built anew in every onStart, registered in onResume and unregistered in onPause.
	 */
	private DynamicModuleManager dynamicModules;
	/**
	 * Kept so that onClick can hide the unlock dialog after any button.
	 */
	private AlertDialog dialog;

	//State
	private StateMachine<FrameState, FrameEvent> stateMachine;

    //Image rotation
	private int orientation = 0;
	/**
	 * orientation and rotationAngle are cached by getFrameImageLayout. initCamera,
	 * preparePictureBitmap and onSaveInstanceState read these cached values rather than asking
	 * ScreenUtils again, so they reflect the last layout computation.
	 */
	private int rotationAngle = 0;

    /**
     * Entry actions bound to the enable methods. stateless4j runs the matching one whenever a
     * fired event enters that state.
     */
    private Action frameAction = () -> FrameActivity.this.enableFrameState();
    private Action photoAction = () -> FrameActivity.this.enablePhotoState();
    private Action accessoriesAction = () -> FrameActivity.this.enableAccessoriesState();
    private Action rotateAction = () -> FrameActivity.this.enableRotateState();
    private Action shareAction = () -> FrameActivity.this.enableShareState();

    /**
     * Builds the transition table and starts the machine in initialState, which is Frame for a
     * fresh activity and the saved state after recreation. Events not listed for a state are
     * refused with an IllegalStateException, which callers catch. Because Frame has no Reset
     * entry, pressing start while already in Frame ends in that catch.
     */
    private void configureStateMachine(FrameState initialState)
	{
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "configureFSM");

        StateMachineConfig<FrameState, FrameEvent> maquina = new StateMachineConfig<>();

        maquina.configure(FrameState.Frame)
            .onEntry(frameAction)
            .permit(FrameEvent.FrameReady, FrameState.Photo);

        maquina.configure(FrameState.Photo)
            .onEntry(photoAction)
            .permit(FrameEvent.PhotoReady, FrameState.Accessories)
            .permit(FrameEvent.Reset, FrameState.Frame);

        maquina.configure(FrameState.Accessories)
            .onEntry(accessoriesAction)
            .permit(FrameEvent.AccessoriesReady, FrameState.Rotate)
            .permit(FrameEvent.Reset, FrameState.Frame);

        maquina.configure(FrameState.Rotate)
            .onEntry(rotateAction)
            .permit(FrameEvent.RotateReady, FrameState.Share)
            .permit(FrameEvent.Reset, FrameState.Frame);

        maquina.configure(FrameState.Share)
            .onEntry(shareAction)
            .permit(FrameEvent.Reset, FrameState.Frame);

		// Constructing the machine puts it in initialState without running its entry action, so
		// initialize dispatches on getState and calls the matching enable method itself.
		stateMachine = new StateMachine<>(initialState, maquina);
	}

	/**
	 * Returns the screen to frame selection. It shows b0 and the favourites, releases the camera,
	 * clears previews and drawables, and resizes gallery_layout to the fitted size of the current
	 * frame. It runs on entry to Frame and also directly from initialize.
	 */
	private void enableFrameState()
	{
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "enableFrame");

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		//----------------
		//Show gallery
		//----------------
		ImageView ivShowGallery = (ImageView) findViewById(R.id.bShowGallery);
		// The gallery shortcut appears only after savePicture has stored at least one image,
		// because savePicture is what sets bImageSaved.
		if (settings.getBoolean("bImageSaved", false))
		{
			ivShowGallery.setVisibility(View.VISIBLE);
		}
		else
		{
			ivShowGallery.setVisibility(View.INVISIBLE);
		}

		//----------------
		//Transition back to the first button bar
		//----------------
		LinearLayout blprincipal = (LinearLayout) findViewById(R.id.b0);
		// A hidden b0 means the flow is coming back from a later step. The first bar among b1 to
		// b3 that is not invisible is animated back into b0, and b4 is used when b1 to b3 are all
		// invisible.
		if (blprincipal.getVisibility() == View.INVISIBLE)
		{
			LinearLayout nextLayout = (LinearLayout) findViewById(R.id.b1);
			if(nextLayout.getVisibility()== View.INVISIBLE)
			{
				nextLayout = (LinearLayout) findViewById(R.id.b2);
				if(nextLayout.getVisibility()== View.INVISIBLE)
				{
					nextLayout = (LinearLayout) findViewById(R.id.b3);
					if(nextLayout.getVisibility()== View.INVISIBLE)
					{
						nextLayout = (LinearLayout) findViewById(R.id.b4);
					}
				}
			}

			// Orientation 0 slides horizontally and orientation 1 vertically. The forward steps in
			// the other enable methods use the opposite directions, LeftRight and UpDown.
			if (ScreenUtils.getOrientation(this) == 0)
			{
				ScreenUtils.animateTransition(this,nextLayout,blprincipal, ScreenUtils.Transition.RightLeft);
			}
			else
			{
				ScreenUtils.animateTransition(this,nextLayout,blprincipal, ScreenUtils.Transition.DownUp);
			}
		}

		LinearLayout favoritos = (LinearLayout) findViewById(R.id.lFav);
		favoritos.setVisibility(View.VISIBLE);

		// After the animation starts, every bar is set explicitly, so b0 ends visible and b1 to b4
		// hidden whatever state was left.
		LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
		b0.setVisibility(View.VISIBLE);
		LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
		b1.setVisibility(View.INVISIBLE);
		LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
		b2.setVisibility(View.INVISIBLE);
		LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
		b3.setVisibility(View.INVISIBLE);
		LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
		b4.setVisibility(View.INVISIBLE);

		// ----------------------------------------------
		// Previews
		// ----------------------------------------------
		cleanPreviews();

		// ----------------------------------------------
		// Toolbar
		// ----------------------------------------------
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.VISIBLE);

		//----------------
		//Unlock
		//----------------
		updateUnlockButton();

		//----------------
		//Pinch
		//----------------
		ImageView ivPinch = (ImageView) findViewById(R.id.iPinch);
		ivPinch.setVisibility(View.INVISIBLE);

		//----------------
		//state
		//----------------
		//Release camera
		releaseCamera();
		//Reset Photo Settings
		resetPhotoSettings();
		//Dispose Drawables
		disposeDrawables();

		// getFrameImageLayout also refreshes the cached orientation and rotationAngle as a side
		// effect of sizing gallery_layout.
		RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.gallery_layout);
		rlContainer.setLayoutParams(getFrameImageLayout());

		// When the transparentBackground resource is true, gallery_layout gets the
		// background_transparent drawable. Otherwise its background stays as an earlier step left
		// it.
		if(getResources().getBoolean(R.bool.transparentBackground))
		{
			rlContainer.setBackgroundResource(R.drawable.background_transparent);
		}

		// gallery_layout_2 goes back to transparent, dropping the colour set on entry to Photo or
		// picked through frameColor.
		RelativeLayout rlContainer2 = (RelativeLayout) findViewById(R.id.gallery_layout_2);
		rlContainer2.setBackgroundColor(Color.TRANSPARENT);

		// ----------------------------------------------
		//Habilitar botones
		// ----------------------------------------------

		enableNavigation();
	}

	/**
	 * Shows bar b1 with the photo-source buttons. The screen starts on the gallery and
	 * external-camera source, with bOK2 visible and the shutter button hidden, and both layouts
	 * get the theme's colorPrimaryMedium background.
	 */
	private void enablePhotoState()
	{
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "enablePhoto");

		LinearLayout favoritos = (LinearLayout) findViewById(R.id.lFav);
		favoritos.setVisibility(View.GONE);

		LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
		LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);

		if (ScreenUtils.getOrientation(this) == 0)
		{
			ScreenUtils.animateTransition(this,b0,b1, ScreenUtils.Transition.LeftRight);
		}
		else
		{
			ScreenUtils.animateTransition(this,b0,b1, ScreenUtils.Transition.UpDown);
		}

		LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
		b2.setVisibility(View.INVISIBLE);
		LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
		b3.setVisibility(View.INVISIBLE);
		LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
		b4.setVisibility(View.INVISIBLE);

		//Buttons
		ImageButton bSelectCamera = (ImageButton) findViewById(R.id.bSelectCamera);
		bSelectCamera.setVisibility(View.VISIBLE);
		ImageButton bRotateCamera = (ImageButton) findViewById(R.id.bRotateCamera);
		bRotateCamera.setVisibility(View.GONE);
		ImageButton bOK2 = (ImageButton) findViewById(R.id.bOK2);
		bOK2.setVisibility(View.VISIBLE);
		ImageButton bPhoto = (ImageButton) findViewById(R.id.bPhoto);
		bPhoto.setVisibility(View.GONE);

		// Entering Photo always starts from source 1, so onPause and onResume leave the camera
		// alone until selectCamera sets source 2.
		photoSource = 1;

		//Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.GONE);

		RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.gallery_layout);
		//Reset Photo Settings
		resetPhotoSettings();
		// updateDisplaySize must run before getFrameImageLayout, because the fit reads
		// displaySize.
		updateDisplaySize();
		rlContainer.setLayoutParams(getFrameImageLayout());
		rlContainer.setBackgroundColor(AttrUtils.resolveColor(this,R.attr.colorPrimaryMedium));

		RelativeLayout rlContainer2 = (RelativeLayout) findViewById(R.id.gallery_layout_2);
		rlContainer2.setBackgroundColor(AttrUtils.resolveColor(this,R.attr.colorPrimaryMedium));

		//Imagen externa
		if (incomingUri != null)
		{
			File outputDir = getCacheDir();
			File cropFile = new File(outputDir, "cropped");
			Uri outputUri = Uri.fromFile(cropFile);
			Crop.of(incomingUri, outputUri).withMaxSize(4000, 4000).start(FrameActivity.this);
			incomingUri = null;
		}
		else
		{
			enableNavigation();
		}
	}

	/**
	 * Moves to bar b2 and freezes the positioned photo. The gallery_preview finger view is
	 * captured through its drawing cache into imagenGalleries and then cleared, so the photo stays
	 * fixed while stickers and text are placed on accessory_preview.
	 */
	private void enableAccessoriesState()
	{
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "enableAccessories");

		LinearLayout favoritos = (LinearLayout) findViewById(R.id.lFav);
		favoritos.setVisibility(View.GONE);

		LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
		b0.setVisibility(View.INVISIBLE);

		LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
		LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);

		if (ScreenUtils.getOrientation(this) == 0)
		{
			ScreenUtils.animateTransition(this,b1,b2, ScreenUtils.Transition.LeftRight);
		}
		else
		{
			ScreenUtils.animateTransition(this,b1,b2, ScreenUtils.Transition.UpDown);
		}

		LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
		b3.setVisibility(View.INVISIBLE);
		LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
		b4.setVisibility(View.INVISIBLE);

		//Copy the gallery preview into the image view
		try
		{
			CollageFingerView galleryPreview = (CollageFingerView) findViewById(R.id.gallery_preview);
			// loadGalleryPreview leaves this view at alpha 0.5 while the photo is positioned;
			// alpha is set back to 1 before the capture.
			galleryPreview.setAlpha(1F);
			galleryPreview.setDrawingCacheEnabled(true);
			Bitmap bitmap = galleryPreview.getDrawingCache();
			if(bitmap != null)
			{
				ImageView iv = (ImageView) findViewById(R.id.imagenGalleries);
				ImageUtils.releaseBitmap(iv);
				// In orientation 1 the capture is turned by the negative display angle, the same
				// correction initialize applies to a restored Photo bitmap.
				if(ScreenUtils.getOrientation(this) == 1)
				{
					Matrix matrix = new Matrix();
					matrix.postRotate(-ScreenUtils.getRotationAngle(this));
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

				}
				// The bitmap built by createBitmap is set instead of the cache bitmap itself,
				// because the cache belongs to galleryPreview and is disabled right after.
				iv.setImageBitmap(Bitmap.createBitmap(bitmap));
			}
			galleryPreview.setDrawingCacheEnabled(false);
			galleryPreview.clear();
		}
		catch (Exception E)
		{
			// A failure is logged and shown with the eMemoria toast, and the step still continues
			// without the capture.
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "enableAccessories: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
		}

		//Pinch
		ImageView ivPinch = (ImageView) findViewById(R.id.iPinch);
		ivPinch.setVisibility(View.INVISIBLE);

		//Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.GONE);

		enableNavigation();
	}

	/**
	 * Moves to bar b3, where the composed image can be turned and saved. Only bar visibility, the
	 * pinch hint and the toolbar change here.
	 */
	private void enableRotateState()
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "enableRotate");

		LinearLayout favoritos = (LinearLayout) findViewById(R.id.lFav);
		favoritos.setVisibility(View.GONE);

		LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
		b0.setVisibility(View.INVISIBLE);
		LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
		b1.setVisibility(View.INVISIBLE);

		LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
		LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);

		if (ScreenUtils.getOrientation(this) == 0)
		{
			ScreenUtils.animateTransition(this,b2,b3, ScreenUtils.Transition.LeftRight);
		}
		else
		{
			ScreenUtils.animateTransition(this,b2,b3, ScreenUtils.Transition.UpDown);
		}

		LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
		b4.setVisibility(View.INVISIBLE);

		//Pinch
		ImageView ivPinch = (ImageView) findViewById(R.id.iPinch);
		ivPinch.setVisibility(View.INVISIBLE);

		//Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.GONE);

		enableNavigation();
	}

	/**
	 * Moves to bar b4. Its actions use pictureFile, which savePicture wrote just before save fired
	 * RotateReady.
	 */
	private void enableShareState()
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "enableShare");

		LinearLayout favoritos = (LinearLayout) findViewById(R.id.lFav);
		favoritos.setVisibility(View.GONE);

		LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
		b0.setVisibility(View.INVISIBLE);
		LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
		b1.setVisibility(View.INVISIBLE);
		LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
		b2.setVisibility(View.INVISIBLE);

		LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
		LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);

		if (ScreenUtils.getOrientation(this) == 0)
		{
			ScreenUtils.animateTransition(this,b3,b4, ScreenUtils.Transition.LeftRight);
		}
		else
		{
			ScreenUtils.animateTransition(this,b3,b4, ScreenUtils.Transition.UpDown);
		}

		//Pinch
		ImageView ivPinch = (ImageView) findViewById(R.id.iPinch);
		ivPinch.setVisibility(View.INVISIBLE);

		//Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setVisibility(View.GONE);

		enableNavigation();
	}

	/**
	 * Returns layout params that fit the current frame drawable inside displaySize while keeping
	 * its aspect ratio; only the drawable's bounds are decoded. Example: an 800x1200 frame on a
	 * 1080x1920 display gives 1920/1200 = 1.6 > 1080/800 = 1.35, so the width fits and the result
	 * is 1080 x (1080*1200/800) = 1080x1620.
	 */
	private RelativeLayout.LayoutParams getFrameImageLayout()
	{
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "getFrameImageLayout");

		// Only the frame's dimensions are needed
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;

		String name = getResources().getString(R.string.prefijo_foto) + getCurrentFrame();
		// The frame drawable is found by its name, which is the prefijo_foto string followed by
		// the current frame number.
		int id = getResources().getIdentifier(name, "drawable", getPackageName());

		BitmapFactory.decodeResource(getResources(), id, bmOptions);

		// These two writes set the cached values that initCamera, preparePictureBitmap and
		// onSaveInstanceState read later.
		orientation = ScreenUtils.getOrientation(this);
		rotationAngle = ScreenUtils.getRotationAngle(this);

		int bmWidth = 0;
		int bmHeight = 0;
		// In orientation 1 the frame's width and height are swapped before fitting.
		// preparePictureBitmap repeats the same swap.
		if(orientation == 1)
		{
			bmWidth = bmOptions.outHeight;
			bmHeight = bmOptions.outWidth;
		}
		else
		{
			bmWidth = bmOptions.outWidth;
			bmHeight = bmOptions.outHeight;
		}

		//Encajamos
		int scaleFactor = 1;
		// The side with the smaller display-to-frame ratio is fitted exactly, and the other side
		// is scaled by integer multiply-then-divide, which truncates.
		if((float)displaySize.y / bmHeight > (float)displaySize.x / bmWidth)
		{
			//Encaja el ancho
			scaleFactor = displaySize.x;
			bmHeight = scaleFactor * bmHeight / bmWidth;
			bmWidth = scaleFactor;
		}
		else
		{
			//Encaja el alto
			scaleFactor = displaySize.y;
			bmWidth = scaleFactor * bmWidth / bmHeight;
			bmHeight = scaleFactor;
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bmWidth, bmHeight);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "getFrameImageLayout: " + "width: " + Integer.toString(bmWidth));
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "getFrameImageLayout: " + "height: " + Integer.toString(bmHeight));

		return layoutParams;
	}

	/**
	 * Shows the tutorial when it is enabled, runs the superclass initialize, and then enters the
	 * current state by hand, putting back any bitmap that onCreate restored. Afterwards
	 * AboutActivity is added to the menu and the drawer, and TutorialActivity becomes the drawer's
	 * help entry.
	 */
	@Override
	protected void initialize()
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "start");

		//Tutorial
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The tutorial opens only while the tutorialEnabled preference (true by default) and the
		// bInitTutorial resource are both true. This screen keeps setting up underneath it.
		if(settings.getBoolean("tutorialEnabled", true) && getResources().getBoolean(R.bool.bInitTutorial))
		{
			Intent tutorialIntent = new Intent(this, TutorialActivity.class);
			startActivity(tutorialIntent);
		}

		super.initialize();

		if(stateMachine.getState() == FrameState.Frame)
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "start: State.Frame");

			Analytics.getInstance().logCustom(
					new CustomEvent("AppInit").putCustomAttribute("State", "Frame")
			);

			enableFrameState();
		}
		else if(stateMachine.getState() == FrameState.Photo)
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "start: State.Photo");

			Analytics.getInstance().logCustom(
					new CustomEvent("AppInit").putCustomAttribute("State", "Photo")
			);

			enablePhotoState();
			// currentBitmap was decoded from tmpfile in onCreate. In Photo it goes back into
			// imagenGalleries, after the orientation 1 correction below.
			if(imageLoaded)
			{
				ImageView iv = (ImageView) findViewById(R.id.imagenGalleries);
				ImageUtils.releaseBitmap(iv);
				if(ScreenUtils.getOrientation(this) == 1)
				{
					Matrix matrix = new Matrix();
					matrix.postRotate(-ScreenUtils.getRotationAngle(this));
					currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);
				}
				iv.setImageBitmap(currentBitmap);
			}
		}
		else if(stateMachine.getState() == FrameState.Accessories)
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "start: State.Accessories");

			Analytics.getInstance().logCustom(
					new CustomEvent("AppInit").putCustomAttribute("State", "Accessories")
			);

			enableAccessoriesState();

			// For Accessories and Rotate, the restored composite is shown on imagenAccesories, and
			// imagen is set to the transparent placeholder drawable.
			if(imageLoaded)
			{
				ImageView iv = (ImageView) findViewById(R.id.imagen);
				ImageUtils.releaseBitmap(iv);
				iv.setImageResource(R.drawable.custom_background_transparent);
				ImageView ivAccessories = (ImageView) findViewById(R.id.imagenAccesories);
				ImageUtils.releaseBitmap(ivAccessories);
				ivAccessories.setImageBitmap(currentBitmap);
			}
		}

		else if(stateMachine.getState() == FrameState.Rotate)
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "start: State.Rotate");

			Analytics.getInstance().logCustom(
					new CustomEvent("AppInit").putCustomAttribute("State", "Rotate")
			);

			enableRotateState();
			if(imageLoaded)
			{
				ImageView iv = (ImageView) findViewById(R.id.imagen);
				ImageUtils.releaseBitmap(iv);
				iv.setImageResource(R.drawable.custom_background_transparent);
				ImageView ivAccessories = (ImageView) findViewById(R.id.imagenAccesories);
				ImageUtils.releaseBitmap(ivAccessories);
				ivAccessories.setImageBitmap(currentBitmap);
			}
		}
		else if(stateMachine.getState() == FrameState.Share)
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "start: State.Share");

			Analytics.getInstance().logCustom(
					new CustomEvent("AppInit").putCustomAttribute("State", "Share")
			);

			// Share has no imageLoaded check, because its currentBitmap was decoded from
			// pictureFile in onCreate rather than from tmpfile.
			enableShareState();
			ImageView iv = (ImageView) findViewById(R.id.imagen);
			ImageUtils.releaseBitmap(iv);
			iv.setImageResource(R.drawable.custom_background_transparent);
			ImageView ivAccessories = (ImageView) findViewById(R.id.imagenAccesories);
			ImageUtils.releaseBitmap(ivAccessories);
			ivAccessories.setImageBitmap(currentBitmap);
		}

		getMenuHelper().addActivity(AboutActivity.class);
		getDrawerHelper().addActivity(AboutActivity.class);

		getDrawerHelper().addHelpActivity(TutorialActivity.class);
	}

	//region Lifecycle

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onCreate");

		//Called from other app? (Share image) A recreated activity keeps it only until it is cropped.
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (savedInstanceState == null && Intent.ACTION_SEND.equals(action) && type != null)
		{
			if (type.startsWith("image/"))
			{
				// Only shares whose type starts with image/ are taken. The stream URI waits here
				// until enablePhotoState crops it.
				incomingUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
		}

		// This listener fires Reset when an interstitial is closed, which completes start(View)
		// after an ad.
		setInterstitialAdListener(new InterstitialAdListener());

		if (savedInstanceState == null)
		{
			//Beginning with just created Activity
			configureStateMachine(FrameState.Frame);
		}
		else
		{
			//Being recreated, use last State
			configureStateMachine((FrameState) savedInstanceState.getSerializable("photoStatus"));
			// Files and the loaded flag are read back from the keys that onSaveInstanceState
			// wrote.
			externalPhotoFile = (File) savedInstanceState.getSerializable("externalPhotoFile");
			pictureFile = (File) savedInstanceState.getSerializable("pictureFile");
			imageLoaded = savedInstanceState.getBoolean("imageLoaded");
			incomingUri = savedInstanceState.getParcelable("incomingUri");

			// Photo, Accessories and Rotate reload the cache file tmpfile, which exists only if
			// onSaveInstanceState wrote it. Share reloads the saved JPEG from pictureFile instead.
			if (stateMachine.getState() == FrameState.Photo || stateMachine.getState() == FrameState.Accessories || stateMachine.getState() == FrameState.Rotate)
			{
				if (imageLoaded)
				{
					Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onCreate: loading Image");
					File file = new File(getCacheDir(), "tmpfile");
					String path = file.getPath();
					currentBitmap = BitmapFactory.decodeFile(path);
				}
			}
			else if (stateMachine.getState() == FrameState.Share)
			{
				currentBitmap = BitmapFactory.decodeFile(pictureFile.getPath());
			}
		}

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// lockedImages is decided once, on the first launch that finds the key missing, from
		// AppUtils.shouldLockImages. Later launches keep that value, which updateUnlockButton
		// reads.
		if(!settings.contains("lockedImages"))
		{
			SharedPreferences.Editor editor = settings.edit();
			if(AppUtils.shouldLockImages(this))
			{
				editor.putBoolean("lockedImages", true);
			}
			else
			{
				editor.putBoolean("lockedImages", false);
			}

			editor.apply();
		}
	}

	/**
	 * Opens GalleryActivity on fragment index 1. The call is ignored outside Frame.
	 */
	public void showGallery(View v)
	{
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "showGallery");

		if(!stateMachine.isInState(FrameState.Frame))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "showGallery: " + "estado incorrecto");
			return;
		}

		Analytics.getInstance().logCustom(
				new CustomEvent("Show Gallery")
		);

		Intent gallerytIntent = new Intent(this, GalleryActivity.class);
		gallerytIntent.putExtra(
				"com.ixranix.gallery.FRAGMENT_INDEX",
				1
		);
		startActivity(gallerytIntent);
	}

	/**
	 * A frame is locked when its number is a multiple of iUnlockInterval, lockedImages is true,
	 * and its unlockImagen<n> flag is not set; a locked frame shows bUnlock instead of bOK1.
	 * Example with an interval of 5: frame 10 stays locked until unlockImagen10 is true, while
	 * frame 11 never is.
	 */
	private void updateUnlockButton()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		int number = getCurrentFrame();
		if(
		(
			number % getResources().getInteger(R.integer.iUnlockInterval) == 0
		)
		&& settings.getBoolean("lockedImages", false)
		&& !settings.getBoolean("unlockImagen" + Integer.toString(getCurrentFrame()), false)
		)
		{
			findViewById(R.id.bOK1).setVisibility(View.GONE);
			findViewById(R.id.bUnlock).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.bOK1).setVisibility(View.VISIBLE);
			findViewById(R.id.bUnlock).setVisibility(View.GONE);
		}
	}

	/**
	 * Paging between frames happens in the superclass. The unlock button is refreshed afterwards
	 * for the newly shown frame, and back does the same.
	 */
	@Override
	public void forward(View v)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "forward");
		super.forward(v);
		updateUnlockButton();
	}

	@Override
	public void back(View v)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "forward");
		super.back(v);
		updateUnlockButton();
	}

	/**
	 * Accepting a frame fires FrameReady, whose entry action enablePhotoState shows the
	 * photo-source bar.
	 */
	public void ok1(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "ok1");

		if(!stateMachine.isInState(FrameState.Frame))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "ok1: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		try
		{
			stateMachine.fire(FrameEvent.FrameReady);
		}
		catch (IllegalStateException E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "ok1: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
		}
	}

	/**
	 * Opens a dialog that offers a rewarded ad for the locked frame. This activity is the click
	 * listener for its buttons, which are handled in onClick.
	 */
	public void unlock(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "unlock");

		if(!stateMachine.isInState(FrameState.Frame))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "ok1: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this, ThemeUtils.getDialogTheme(this));
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogLayout = inflater.inflate(R.layout.review_dialog, null);
		String titleText =  getResources().getString(R.string.tRewardedAdText);
		((TextView)dialogLayout.findViewById(R.id.text_content)).setText(titleText);

		builder.setView(dialogLayout)
				.setTitle(getResources().getString(R.string.tRewardedAdTitle))
				.setIcon(R.drawable.ic_lock_open_white_24dp)
						.setNeutralButton(getResources().getString(R.string.tReviewYesBNeu), this)
						.setPositiveButton(getResources().getString(R.string.tReviewBYes), this);

		dialog = builder.create();
		dialog.show();
	}

	/**
	 * The positive button asks the superclass to show the rewarded ad and shows the eRewardedAd
	 * toast when none can be shown. After any button the stored dialog is hidden.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			Analytics.getInstance().logCustom(
					new CustomEvent("RewardedAd")
							.putCustomAttribute("Accept", "Yes")
			);

			if(!showRewardedAd())
			{
				Toast.makeText(this, getResources().getString(R.string.eRewardedAd), Toast.LENGTH_SHORT).show();
			}
		}
		else if (which == DialogInterface.BUTTON_NEGATIVE)
		{
			Analytics.getInstance().logCustom(
					new CustomEvent("RewardedAd")
							.putCustomAttribute("Accept", "No")
			);
		}

		this.dialog.hide();
	}

	/**
	 * Switches Photo to the built-in camera. Without the CAMERA permission it asks with request
	 * code 1, and onRequestPermissionsResult calls back here once the permission is granted.
	 * Otherwise it sets source 2, swaps bOK2 for the shutter button bPhoto, offers bRotateCamera
	 * when a front camera exists, and opens the back camera.
	 */
	public void selectCamera(View b)
	{
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "selectCamera");

		if(!stateMachine.isInState(FrameState.Photo))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "selectCamera: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		if (ContextCompat.checkSelfPermission(FrameActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(FrameActivity.this, new String[]{Manifest.permission.CAMERA},1);
			enableNavigation();
			return;
		}

		photoSource = 2;

		Analytics.getInstance().logCustom(
				new CustomEvent("Load Image")
						.putCustomAttribute("Source", "Internal Camera")
		);

		disableNavigation();

		findViewById(R.id.bOK2).setVisibility(View.GONE);
		findViewById(R.id.bPhoto).setVisibility(View.VISIBLE);

		if (CameraUtils.hasFrontCamera())
		{
			findViewById(R.id.bSelectCamera).setVisibility(View.GONE);
			findViewById(R.id.bRotateCamera).setVisibility(View.VISIBLE);
		}

		// Previews of an earlier pick are cleared and the pinch hint is hidden before the camera
		// opens.
		cleanPreviews();
		findViewById(R.id.iPinch).setVisibility(View.INVISIBLE);

		selectedCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
		// releaseCamera comes first so that a camera already open is freed before initCamera opens
		// another one.
		releaseCamera();
		initCamera();

		enableNavigation();
	}

	/**
	 * Switches to the front camera and shows bSelectCamera again as the way back to the rear one.
	 * The camera is closed and reopened with the new facing.
	 */
	public void rotateCamera(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "rotateCamera");

		if(!stateMachine.isInState(FrameState.Photo))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "rotateCamera: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		disableNavigation();

		findViewById(R.id.bSelectCamera).setVisibility(View.VISIBLE);
		findViewById(R.id.bRotateCamera).setVisibility(View.GONE);

		selectedCamera = Camera.CameraInfo.CAMERA_FACING_FRONT;
		releaseCamera();
		initCamera();

		enableNavigation();
	}

	/**
	 * Asks for READ_EXTERNAL_STORAGE with request code 4 when it is missing, then opens a content
	 * picker with request code 101. onActivityResult crops the pick and re-enables navigation,
	 * including after a cancel.
	 */
	public void selectGallery(View b)
	{
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "selectGallery");

		if(!stateMachine.isInState(FrameState.Photo))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "selectGallery: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		if (ContextCompat.checkSelfPermission(FrameActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(FrameActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},4);
			enableNavigation();
			return;
		}

		Analytics.getInstance().logCustom(
				new CustomEvent("Load Image")
						.putCustomAttribute("Source", "Gallery")
		);

		disableNavigation();

		findViewById(R.id.bOK2).setVisibility(View.VISIBLE);
		findViewById(R.id.bPhoto).setVisibility(View.GONE);
		findViewById(R.id.bSelectCamera).setVisibility(View.VISIBLE);
		findViewById(R.id.bRotateCamera).setVisibility(View.GONE);

		// Source 1 tells onPause and onResume not to manage the camera, which is released just
		// below.
		photoSource = 1;

		releaseCamera();

		Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
		pickPhoto.setType("image/*");

		startActivityForResult(pickPhoto, 101);
	}


	/**
	 * Hands the capture to another camera app, which writes to a new media file, with request code
	 * 100. WRITE_EXTERNAL_STORAGE and CAMERA are both required before the app is launched.
	 */
	public void selectExternalCamera(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "selectExternalCamera");

		if(!stateMachine.isInState(FrameState.Photo))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "selectGallery: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		if (ContextCompat.checkSelfPermission(FrameActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
		|| ContextCompat.checkSelfPermission(FrameActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			// Request code 3 covers both permissions; both grant results are checked when the
			// request comes back.
			ActivityCompat.requestPermissions(FrameActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 3);
			enableNavigation();
			return;
		}

		Analytics.getInstance().logCustom(
				new CustomEvent("Load Image")
						.putCustomAttribute("Source", "External Camera")
		);

		disableNavigation();

		findViewById(R.id.bOK2).setVisibility(View.VISIBLE);
		findViewById(R.id.bPhoto).setVisibility(View.GONE);
		findViewById(R.id.bSelectCamera).setVisibility(View.VISIBLE);
		findViewById(R.id.bRotateCamera).setVisibility(View.GONE);

		photoSource = 1;

		releaseCamera();

		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The file of an earlier capture is forgotten first, so a failure below cannot delete it.
		externalPhotoFile = null;
		try
		{
			// The target file comes from MediaFileFactory; a failure here shows the eSDCard toast
			// and aborts.
			externalPhotoFile = MediaFileFactory.getOutputMediaFile("Original", null);
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "selectExternalCamera: " + "externalPhotoFile: " + externalPhotoFile.getPath());
		}
		catch (Exception E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "selectExternalCamera: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			Toast.makeText(this, getResources().getString(R.string.eSDCard), Toast.LENGTH_SHORT).show();
			enableNavigation();
			try {if (externalPhotoFile != null) {externalPhotoFile.delete();}} catch (Throwable t) {}
			return;
		}
		try
		{
			Uri outputFileUri;
			try
			{
				// When FileProvider cannot build a content URI under the package's .provider
				// authority, a plain file URI is used instead.
				outputFileUri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", externalPhotoFile);
			}
			catch (Exception E)
			{
                Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "selectExternalCamera: " + "exception: " + E.getMessage());
				Crashlytics.logException(E);
				outputFileUri = Uri.fromFile(externalPhotoFile);
			}
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

			// Up to Lollipop the output URI is also attached as ClipData with read and write grant
			// flags, so the grant travels with the intent to the camera app.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
			{
				captureIntent.setClipData(ClipData.newRawUri("", outputFileUri));
				captureIntent.addFlags(
						Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				);
			}

			// The result arrives in onActivityResult case 100, which crops externalPhotoFile.
			startActivityForResult(captureIntent, 100);
		}
		catch (Exception E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "selectExternalCamera: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			Toast.makeText(this, getResources().getString(R.string.eExtCamara), Toast.LENGTH_SHORT).show();
			enableNavigation();
			try
			{
				if (externalPhotoFile != null) {externalPhotoFile.delete();}
			}
			catch (Throwable t)
			{
			}
			return;
		}
	}

	/**
	 * Shutter button. It starts autofocus, and onAutoFocus takes the picture. Any exception,
	 * including a null camera after a failed initCamera, shows a toast, logs an Init error event
	 * and restores navigation.
	 */
	public void photo(View b)
	{
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "photo");

		if(!stateMachine.isInState(FrameState.Photo))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "photo: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		disableNavigation();
		focusRequested = false;
		try
		{
			camera.autoFocus(this);
		}
		catch (Exception E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "photo: " + "exception" + E.getMessage());
			Crashlytics.logException(E);
			Toast.makeText(this, getResources().getString(R.string.eCamara2), Toast.LENGTH_SHORT).show();
			Analytics.getInstance().logCustom(
					new CustomEvent("Take photo")
							.putCustomAttribute("Result", "Init error")
			);
			enableNavigation();
		}
	}

	/**
	 * Passes the cropped file path to ChromaActivity along with a file URI for the cache file
	 * chroma as its output, and waits for the result with request code 300.
	 */
	private void applyChroma(Uri chroma)
	{
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "applyChroma");

		Intent intent = new Intent(this, ChromaActivity.class);
		intent.putExtra("image", chroma.getPath());
		File outputDir = getCacheDir();
		File cropFile = new File(outputDir, "chroma");
		Uri outputUri = Uri.fromFile(cropFile);
		intent.putExtra("output", outputUri);
		startActivityForResult(intent, 300);
	}

	/**
	 * Decodes the image at a power-of-two sample size, halving while half of either side still
	 * exceeds the display. Example: a 4000x3000 image on a 1080x1920 display halves once to
	 * 2000x1500 (1000 <= 1080 and 750 <= 1920), so scale is 2. When the bounds cannot be read,
	 * BitmapFactory reports -1, the loop stops at scale 1, and the final decode most likely
	 * returns null.
	 */
	private Bitmap decodeUri(Uri uri) throws IOException
	{
		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "decodeUri");

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The stream is opened twice because the bounds pass consumes it; try-with-resources
		// closes each stream.
		try (InputStream in = getContentResolver().openInputStream(uri))
		{
			BitmapFactory.decodeStream(in, null, options);
		}

		int width_tmp = options.outWidth;
		int height_tmp = options.outHeight;
		int scale = 1;

		updateDisplaySize();
		while (true) {
			if (width_tmp / 2 <= displaySize.x && height_tmp / 2 <= displaySize.y)
			{
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "decodeUri: " + "scale: " + Integer.toString(scale));

		// decode with inSampleSize
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		// RGB_565 uses two bytes per pixel and keeps no alpha channel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		try (InputStream in = getContentResolver().openInputStream(uri))
		{
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	/**
	 * Dispatches results by request code. Every image source ends in a crop to the cache file
	 * cropped, and the crop result, optionally passed through ChromaActivity, is loaded into
	 * gallery_preview for positioning. Only a RESULT_OK with code 1001 returns before the final
	 * enableNavigation; every other result, including cancels, re-enables navigation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult");

		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK)
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "RESULT_OK");

			switch (requestCode)
			{
				//REQUEST_CAPTURE
				case 100:
					Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "SELECT_PHOTO");
					try
					{
						File outputDir = getCacheDir();
						File cropFile = new File(outputDir, "cropped");
						Uri outputUri = Uri.fromFile(cropFile);
						// All sources crop into the same cache file cropped, so each new crop
						// replaces the last. The 4000 limit caps the crop output, and decodeUri
						// later scales it down further to the display.
						Crop.of(Uri.fromFile(externalPhotoFile), outputUri).withMaxSize(4000, 4000).start(FrameActivity.this);
					}
					catch (Throwable E)
					{
                        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "exception: " + E.getMessage());
						Crashlytics.logException(E);
						Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
						break;
					}
					break;

				//REQUEST_GET_IMAGE
				case 101:
					Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "SELECT_GALLERY");
					try
					{
						File outputDir = getCacheDir();
						File cropFile = new File(outputDir, "cropped");
						Uri outputUri = Uri.fromFile(cropFile);
						Crop.of(intent.getData(), outputUri).withMaxSize(4000, 4000).start(FrameActivity.this);
					}
					catch (Throwable E)
					{
                        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "exception: " + E.getMessage());
						Crashlytics.logException(E);
						Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
						break;
					}
					break;

				//REQUEST_TEXT_EDITOR
				case 200:
					Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "INSERT_TEXT");
					try
					{
						// The editor returns its rendered text as a SerialBitmap extra, which is
						// placed on accessory_preview.
						SerialBitmap serializable = (SerialBitmap) intent.getSerializableExtra("com.ixranix.editor.SER_KEY");
						loadAccessoryPreview(serializable.bitmap,1F);
					}
					catch (Throwable E)
					{
                        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "exception: " + E.getMessage());
						Crashlytics.logException(E);
						Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
					}
					break;

				//REQUEST_STICKERS
				case 201:
					Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "INSERT_ACCESSORY");
					try
					{
						// Sticker results carry a drawable resource id, decoded through ImageUtils
						// with 256x256 requested and passed with 0.25.
						int accesoryId = intent.getIntExtra("com.ixranix.accessories.SER_KEY", 0);
						Bitmap bitmap = ImageUtils.decodeSampledBitmapFromResource(getResources(), accesoryId, 256, 256);
						loadAccessoryPreview(bitmap, 0.25F);
					}
					catch (Throwable E)
					{
                        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "exception: " + E.getMessage());
						Crashlytics.logException(E);
						Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
					}
					break;
				//APPLY_CHROMA
				case 300:
					Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "APPLY_CHROMA");
					try
					{
						// ChromaActivity returns the output URI it was given, and the bitmap read
						// from that URI becomes the gallery preview.
						Uri output = intent.getParcelableExtra("output");
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), output);
						loadGalleryPreview(bitmap);
					}
					catch (Throwable E)
					{
                        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "exception: " + E.getMessage());
						Crashlytics.logException(E);
						Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
					}
					break;

				case Crop.REQUEST_PICK:
					Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "REQUEST_PICK");

					//Destino
					File outputDir = getCacheDir();
					File cropFile = new File(outputDir, "cropped");
					Uri outputUri = Uri.fromFile(cropFile);

					// An image picked through Crop's own picker is cropped with a 1000 limit
					// instead of 4000.
					Crop.of(intent.getData(), outputUri).withMaxSize(1000, 1000).start(FrameActivity.this);
					break;

				case Crop.REQUEST_CROP:
					Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "REQUEST_CROP");
					Uri croppedUri = null;
					try
					{
						// With the bChroma resource true, the crop goes through applyChroma and
						// reaches the preview through case 300. Otherwise it is decoded at display
						// scale and previewed directly.
						if(getResources().getBoolean(R.bool.bChroma))
						{
							croppedUri = Crop.getOutput(intent);
							applyChroma(croppedUri);
						}
						else
						{
							Bitmap bitmap = decodeUri(Crop.getOutput(intent));
							loadGalleryPreview(bitmap);
						}
					}
					catch (Throwable E)
					{
                        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onActivityResult: " + "exception: " + E.getMessage());
						Crashlytics.logException(E);
						Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
						break;
					}
					break;
				case 1001:
					return;
			}
		}

		enableNavigation();
	}

	/**
	 * Opens the selected camera, chooses picture and preview sizes that suit the frame layout,
	 * sizes camera_preview to the picture's aspect ratio within the display, and attaches a new
	 * CameraPreview. Any failure shows a toast, releases the camera and rebuilds the Photo screen
	 * through enablePhotoState.
	 */
	private void initCamera()
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "initCamera");

		if(!CameraUtils.hasFrontCamera())
		{
			selectedCamera = Camera.CameraInfo.CAMERA_FACING_BACK;
		}

		int rotation = FrameActivity.this.getWindowManager().getDefaultDisplay().getRotation();
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "initCamera: " + "Rotation: " + Integer.toString(rotation));
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "initCamera: " + "selectedCamera: " + Integer.toString(selectedCamera));

		try
		{
			camera = CameraUtils.openCamera(selectedCamera, rotation);
			Camera.Parameters p = camera.getParameters();

			List<String> supportedFocusModes = p.getSupportedFocusModes();
			// Auto focus and auto flash are set only when the device lists them as supported.
			if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			{
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			List<String> supportedFlashModes = p.getSupportedFlashModes();
			if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
			{
				p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			}

			Camera.Size bestPreview, realPreview;

			RelativeLayout.LayoutParams rlParams = getFrameImageLayout();
			// In orientation 0 the frame layout's width and height are passed swapped when asking
			// for a picture size, and the same swap is used for the preview size below.
			if(ScreenUtils.getOrientation(this) == 0)
			{
				bestPreview = CameraUtils.getBestPictureSize(rlParams.height, rlParams.width,p);
			}
			else
			{
				bestPreview = CameraUtils.getBestPictureSize(rlParams.width, rlParams.height,p);
			}

			// When no size matches, the camera's current picture size is kept and used for the
			// aspect-ratio fit.
			if (bestPreview != null)
			{
				p.setPictureSize(bestPreview.width, bestPreview.height);
			}
			else
			{
				bestPreview = p.getPictureSize();
			}

			float widthScale = 0;
			float heightScale = 0;
			// This reads the orientation field that getFrameImageLayout refreshed a few lines
			// above, so that call must stay before this block. Example with orientation 0, a
			// 1080x1920 display and a 1600x1200 picture size: widthScale = 1080/1200 = 0.9,
			// heightScale = 1920/1600 = 1.2, min = 0.9. The preview becomes 1080 x (1920*0.9/1.2) =
			// 1080x1440, which is the 3:4 shape of the rotated picture fitted inside the display.
			if(orientation == 0)
			{
				widthScale = (float)displaySize.x / bestPreview.height;
				heightScale = (float)displaySize.y / bestPreview.width;
			}
			else
			{
				widthScale = (float)displaySize.x / bestPreview.width;
				heightScale = (float)displaySize.y / bestPreview.height;
			}

			float minValue = Math.min(widthScale, heightScale);
			int previewWidth = (int) (displaySize.x * minValue / widthScale);
			int previewHeight = (int) (displaySize.y * minValue / heightScale);

			//Create preview
			cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);

			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
			parms.addRule(RelativeLayout.CENTER_IN_PARENT);
			cameraContainer.setLayoutParams(parms);

			if(ScreenUtils.getOrientation(this) == 0)
			{
				// The preview size is chosen for the container just sized, so the live image keeps
				// the picture's shape.
				realPreview = CameraUtils.getBestPreviewSize(previewHeight, previewWidth, p);
			}
			else
			{
				realPreview = CameraUtils.getBestPreviewSize(previewWidth, previewHeight, p);
			}

			if (realPreview != null)
			{
				p.setPreviewSize(realPreview.width, realPreview.height);
			}

			// A rejected parameter set is only logged; the camera keeps its previous parameters
			// and the preview is still attached.
			try
			{
				camera.setParameters(p);
			}
			catch (Exception E)
			{
                Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "initCamera: " + "exception: " + E.getMessage());
				Crashlytics.logException(E);
			}

			cameraPreview = new CameraPreview(this, camera);
			cameraContainer.addView(cameraPreview);
		}
		catch (Exception E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "initCamera: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			Toast.makeText(this, getResources().getString(R.string.eCamara), Toast.LENGTH_SHORT).show();
			releaseCamera();
			enablePhotoState();
		}
	}

	/**
	 * Takes the picture after focus succeeds, passing this as the shutter and JPEG callback and no
	 * raw callback. A focus failure only re-enables navigation, so the user can press the shutter
	 * again.
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onAutoFocus");

		if(focusRequested)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onAutoFocus. Segunda llamada. Saliendo para evitar error");
			return;
		}
		else
		{
			focusRequested = true;
		}

		try
		{
			if (success)
			{
				camera.takePicture(this, null, this);
			}
			else
			{
				enableNavigation();
				Analytics.getInstance().logCustom(
						new CustomEvent("Take photo")
								.putCustomAttribute("Result", "No focus")
				);
			}
		}
		catch (RuntimeException E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onAutoFocus: " + "exception: " + E.getMessage());
			enableNavigation();
			Crashlytics.logException(E);
			Analytics.getInstance().logCustom(
					new CustomEvent("Take photo")
							.putCustomAttribute("Result", "Focus error")
			);
			Toast.makeText(this, getResources().getString(R.string.eCamara2), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Decodes the JPEG at a power-of-two reduction close to the frame size, mirrors front-camera
	 * shots, turns the image, shows it in imagenCamera and fires PhotoReady directly, so camera
	 * shots skip ok2. Any Throwable shows a toast, releases the camera and rebuilds the Photo
	 * screen.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onPictureTaken");

		try
		{
			BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
			bitmapFatoryOptions.inJustDecodeBounds = true;
			bitmapFatoryOptions.inPurgeable = true;
			bitmapFatoryOptions.inInputShareable = true;

			//Obtenemos medidas fichero original
			String frameName = getResources().getString(R.string.prefijo_foto) + getCurrentFrame();
			int frameId = getResources().getIdentifier(frameName, "drawable", getPackageName());

			Matrix matrix = new Matrix();
			// Only bounds are decoded, first for the frame drawable and then, with the same
			// options, for the JPEG.
			BitmapFactory.decodeResource(getResources(), frameId, bitmapFatoryOptions);
			int nWidth = bitmapFatoryOptions.outWidth;
			int nHeight = bitmapFatoryOptions.outHeight;

			//Optenemos medidas imagen de cámara, más grandes
			BitmapFactory.decodeByteArray(data, 0, data.length, bitmapFatoryOptions);

			int finalInSampleSize = 1;

			//Calculamos inSampleSize
			if (bitmapFatoryOptions.outWidth > nHeight || bitmapFatoryOptions.outHeight > nWidth)
			{
				double dFinalHeight = Math.max(nWidth, nHeight);
				double dFinalWidth = Math.max(bitmapFatoryOptions.outHeight, bitmapFatoryOptions.outWidth);

				double dScale = dFinalHeight / dFinalWidth;

				int n0 = (int) Math.round(Math.log(dScale) / Math.log(0.5));
				int n1 = (int) Math.pow(2D, n0);
				int finalScale = n1 / 2;
				if (finalScale >= 1)
				{
					finalInSampleSize = finalScale;
				}
			}

            bitmapFatoryOptions.inSampleSize = finalInSampleSize;
			bitmapFatoryOptions.inJustDecodeBounds = false;

			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapFatoryOptions);
			if(CameraUtils.isFrontCamera(selectedCamera))
			{
				matrix.postScale(-1, 1);	// horizontal mirror
			}
			// The mirror is applied first and the turn after it; the turn is 90 minus the display
			// angle, for example 90 at angle 0 and 0 at angle 90.
			matrix.postRotate(90 - ScreenUtils.getRotationAngle(this));

			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			//Disable Camera
			releaseCamera();

			ImageView iv = (ImageView) findViewById(R.id.imagenCamera);
			ImageUtils.releaseBitmap(iv);
			iv.setImageBitmap(rotatedBitmap);

			stateMachine.fire(FrameEvent.PhotoReady);
			// photoSource returns to 1 after the transition, so onPause and onResume leave the now
			// released camera closed.
			photoSource = 1;

			Analytics.getInstance().logCustom(
					new CustomEvent("Take photo")
							.putCustomAttribute("Result", "OK")
			);
			enableNavigation();

		}
		catch (Throwable E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onPictureTaken: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			Toast.makeText(this, getResources().getString(R.string.eCamara2), Toast.LENGTH_SHORT).show();
			releaseCamera();
			Analytics.getInstance().logCustom(
					new CustomEvent("Take photo")
							.putCustomAttribute("Result", "Final error")
			);
			// After a failure the Photo screen is rebuilt, which puts the buttons back on the
			// gallery source.
			enablePhotoState();
			enableNavigation();
		}
	}

	/**
	 * Loads the chosen photo into gallery_preview, unlocked for dragging and at alpha 0.5, and
	 * shows the pinch hint. enableAccessoriesState later captures this view at full alpha.
	 */
	private void loadGalleryPreview(Bitmap bt)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "cargaGaleria");

		try
		{
			CollageFingerView imageView = (CollageFingerView) findViewById(R.id.gallery_preview);
			imageView.setLocked(false);
			imageView.loadBitmap(bt);
			imageView.setAlpha(.5F);
			imageView.setTouchMode(3);
			findViewById(R.id.iPinch).setVisibility(View.VISIBLE);
		}
		catch (Throwable E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "cargaAccesorio: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads a sticker or text bitmap into accessory_preview, unlocked and with the same touch mode
	 * as the gallery preview.
	 */
	private void loadAccessoryPreview(Bitmap bt, float transparency)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "cargaAccesorio");

		try
		{
			CollageFingerView imageView = (CollageFingerView) findViewById(R.id.accessory_preview);
			imageView.setLocked(false);
			imageView.loadBitmap(bt);
			imageView.setTouchMode(3);
		}
		catch (Throwable E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "cargaAccesorio: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			Toast.makeText(this, getResources().getString(R.string.eMemoria), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Accepts the positioned photo. PhotoReady enters Accessories, whose entry action captures
	 * gallery_preview.
	 */
	public void ok2(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "ok2");

		if(!stateMachine.isInState(FrameState.Photo))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "ok2: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		disableNavigation();
		ImageView iPulsador = (ImageView) findViewById(R.id.imagen);
		iPulsador.requestFocus();

		try
		{
			stateMachine.fire(FrameEvent.PhotoReady);
		}
		catch (IllegalStateException E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "ok2: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			enableNavigation();
		}
	}

	/**
	 * Opens the on-demand editor module with request code 200 when it is installed. Otherwise it
	 * installs the module with id 2, and installModuleFinishedOK starts the editor afterwards.
	 * Navigation stays disabled until a result or an install callback re-enables it.
	 */
	public void textEditor(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "textEditor");

		if(!stateMachine.isInState(FrameState.Accessories))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "textEditor: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		disableNavigation();

		Analytics.getInstance().logCustom(
				new CustomEvent("TextEditor")
		);

		if(dynamicModules.getInstalledModules().contains("dyn_editor"))
		{
			Intent intent = new Intent();
            intent.setClassName(
            		"com.ixranix.frames.flowers1",
					"com.ixranix.dynamic.editor.EditorActivity"
            );
            startActivityForResult(intent, 200);
		}
		else
		{
			dynamicModules.installModule("dyn_editor", 2);
		}
	}

	/**
	 * Same pattern as textEditor for the sticker module: request code 201 when installed, install
	 * id 1 otherwise.
	 */
	public void accessories(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "accessories");

		if(!stateMachine.isInState(FrameState.Accessories))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "accessories: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		disableNavigation();

		if(dynamicModules.getInstalledModules().contains("dyn_stickers"))
		{
			Intent intent = new Intent();
			intent.setClassName(
					"com.ixranix.frames.flowers1",
					"com.ixranix.dynamic.stickers.AccessoriesActivity"
			);
			startActivityForResult(intent, 201);
		}
		else
		{
			dynamicModules.installModule("dyn_stickers", 1);
		}
	}

	/**
	 * Freezes the composition. preparePictureBitmap crops the gallery_layout capture into
	 * currentBitmap, and only then is AccessoriesReady fired; if it fails, the user stays in
	 * Accessories with navigation restored.
	 */
	public void ok3(View button)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "ok3");

		if(!stateMachine.isInState(FrameState.Accessories))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "ok3: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		disableNavigation();
		ImageView iv = (ImageView) findViewById(R.id.imagen);
		iv.requestFocus();

		try
		{
			if (preparePictureBitmap(R.id.gallery_layout))
			{
				stateMachine.fire(FrameEvent.AccessoriesReady);
			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
				Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "ok3: " + "bitmap no preparado");
				enableNavigation();
			}
		}
		catch (IllegalStateException E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "ok3: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			enableNavigation();
		}
	}

	/**
	 * Replaces currentBitmap with a copy turned 90 degrees counterclockwise, so the saved JPEG
	 * includes the turn, and shows it in imagen after clearing the preview views. Width and height
	 * swap with each turn.
	 */
	public void rotateLeft(View button)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "rotateLeft");

		if(!stateMachine.isInState(FrameState.Rotate))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "rotateLeft: " + "estado incorrecto");
			return;
		}

		Matrix matrix = new Matrix();

		matrix.postRotate(-90);

		currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);

		//Ocultamos otras imagenes de preview
		cleanPreviews();

		ImageView iv = (ImageView) findViewById(R.id.imagen);
		ImageUtils.releaseBitmap(iv);
		iv.setImageBitmap(currentBitmap);
	}

	/**
	 * Mirror of rotateLeft, turning 90 degrees clockwise.
	 */
	public void rotateRight(View button)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "rotateRight");

		if(!stateMachine.isInState(FrameState.Rotate))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "rotateRight: " + "estado incorrecto");
			return;
		}

		Matrix matrix = new Matrix();

		matrix.postRotate(90);

		currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);

		//Ocultamos otras imagenes de preview
		cleanPreviews();

		ImageView iv = (ImageView) findViewById(R.id.imagen);
		ImageUtils.releaseBitmap(iv);
		iv.setImageBitmap(currentBitmap);
	}

	/**
	 * Captures the given layout through its drawing cache and center-crops it to the frame's
	 * aspect ratio, keeping the result in currentBitmap. Example: an 800x1200 frame and a
	 * 1080x1700 capture give height ratio 1.417 > width ratio 1.35, so the crop is 1080 x
	 * floor(1.35*1200) = 1080x1620 at offset (0, 40). Returns false when the cache is null or
	 * anything throws.
	 */
	private boolean preparePictureBitmap(int gallery_layout)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "preparePictureBitmap");

		try
		{
			RelativeLayout rlPicture = (RelativeLayout) findViewById(gallery_layout);
			rlPicture.setDrawingCacheEnabled(true);
			// currentBitmap holds the cache bitmap only until the createBitmap below replaces it
			// with the crop, and the cache is disabled afterwards.
			currentBitmap = rlPicture.getDrawingCache();

			if(currentBitmap == null)
			{
                Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "preparePictureBitmap: " + "bitmap is null");
				rlPicture.setDrawingCacheEnabled(false);
				return false;
			}

			//Calculamos dimensiones acabadas
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;

			String name = getResources().getString(R.string.prefijo_foto) + getCurrentFrame();
			int id = getResources().getIdentifier(name, "drawable", getPackageName());
			BitmapFactory.decodeResource(getResources(), id, bmOptions);

			int bmWidth = 0;
			int bmHeight = 0;
			// Uses the orientation cached by getFrameImageLayout to swap frame width and height,
			// as that method does.
			if(orientation == 1)
			{
				bmWidth = bmOptions.outHeight;
				bmHeight = bmOptions.outWidth;
			}
			else
			{
				bmWidth = bmOptions.outWidth;
				bmHeight = bmOptions.outHeight;
			}

			float htA = bmHeight;
			float wdA = bmWidth;

			float htB = currentBitmap.getHeight();
			float wdB = currentBitmap.getWidth();

			float htRatio = htB / htA;
			float wdRatio = wdB / wdA;
			int xx, yy, newWidth, newHeight;

			// The side with the larger ratio is trimmed, and the trim is split evenly between both
			// edges.
			if (htRatio > wdRatio)
			{
				//Ancho
				newWidth = currentBitmap.getWidth();
				newHeight = (int) Math.floor(wdRatio * htA);
			}
			else
			{
				newHeight = currentBitmap.getHeight();
				newWidth = (int) Math.floor(htRatio * wdA);
			}

			//Recortamos el sobrante del bitmap
			xx = (currentBitmap.getWidth() - newWidth) / 2;
			yy = (currentBitmap.getHeight() - newHeight) / 2;

			Matrix matrix = new Matrix();

			currentBitmap = Bitmap.createBitmap(currentBitmap, xx, yy, newWidth, newHeight, matrix, true);

			rlPicture.setDrawingCacheEnabled(false);

			return true;
		}
		catch (Throwable E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "preparePictureBitmap: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			Toast.makeText(this, getResources().getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Saves only in Rotate. When WRITE_EXTERNAL_STORAGE is missing it asks with request code 2,
	 * and RotateReady is fired only after savePicture succeeds.
	 */
	public void save(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "save");

		if(!stateMachine.isInState(FrameState.Rotate))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "save: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		disableNavigation();

		try
		{
			if (ContextCompat.checkSelfPermission(FrameActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(FrameActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
				enableNavigation();
				return;
			}

			if (savePicture())
			{
				stateMachine.fire(FrameEvent.RotateReady);
			}
			else
			{
				enableNavigation();
			}
		}
		catch (IllegalStateException E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "save: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			enableNavigation();
		}
	}

	/**
	 * Writes currentBitmap as a JPEG at quality 90 to a new media file for the tRoute location and
	 * broadcasts a media scan for it. It then sets bImageSaved, so enableFrameState shows the
	 * gallery shortcut. On any failure the partly written file is deleted and false is returned.
	 */
	private boolean savePicture()
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "savePicture");
		try
		{
			// Cleared first so that a failure in getOutputMediaFile cannot delete the previously
			// saved picture in the catch block.
			pictureFile = null;

			pictureFile = MediaFileFactory.getOutputMediaFile(getResources().getString(R.string.tRoute), null);

			try (FileOutputStream out = new FileOutputStream(pictureFile))
			{
				currentBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

				out.flush();
			}

			Uri uri = Uri.fromFile(pictureFile);
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			sendBroadcast(mediaScanIntent);

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("bImageSaved", true);
			editor.apply();

			Toast.makeText(this, getResources().getString(R.string.tGuardar), Toast.LENGTH_SHORT).show();

			Analytics.getInstance().logCustom(
					new CustomEvent("Save photo")
							.putCustomAttribute("Frame", "Frame " + Integer.toString(getCurrentFrame()))
							.putCustomAttribute("Result", "OK")
			);
			return true;
		}
		catch (Throwable E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "savePicture: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
			Toast.makeText(this, getResources().getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
			Analytics.getInstance().logCustom(
					new CustomEvent("Save photo")
							.putCustomAttribute("Result", "Failed")
			);
			try
			{
				if (pictureFile != null) {pictureFile.delete();}
			}
			catch (Throwable ET)
			{
                Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "savePicture: " + "exception: " + ET.getMessage());
				Crashlytics.logException(ET);
			}
			return false;
		}
	}

	/**
	 * Opens ImageEffectActivity on the saved file. Navigation stays disabled until onResume
	 * re-enables it when the user returns.
	 */
	public void imageEffect(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "imageEffect");

		if(!stateMachine.isInState(FrameState.Share))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "imageEffect: " + "estado incorrecto");
			return;
		}

		if(!navigationEnabled)
		{
			return;
		}

		disableNavigation();

		Intent filterActivityIntent = new Intent(this, ImageEffectActivity.class);
		filterActivityIntent.putExtra("image", pictureFile.getPath());
		startActivity(filterActivityIntent);
	}

	@Override
	public void wallpaper(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "wallpaper");

		if(!stateMachine.isInState(FrameState.Share))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "wallpaper: " + "estado incorrecto");
			return;
		}

		// No navigation check here; the saved file's path is handed to ImageUtils.
		ImageUtils.setWallpaper(this, pictureFile.getPath());
	}

	@Override
	public void send(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "send");

		if(!stateMachine.isInState(FrameState.Share))
		{
			Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "send: " + "estado incorrecto");
			return;
		}

		// Works like wallpaper, sharing the saved file through ShareUtils.
		ShareUtils.shareImage(this, pictureFile.getPath());
	}

	public void publishFacebook(View b)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "publishFacebook");

		if(!navigationEnabled)
		{
			return;
		}

		disableNavigation();

		// No state check; this works in any step while navigation is enabled.
		ShareUtils.publishFacebook(this);

		enableNavigation();
	}

	/**
	 * Restart button. When an interstitial is shown, Reset waits until
	 * InterstitialAdListener.onAdClosed; otherwise it fires at once.
	 */
	public void start(View button)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "start(View)");

		if(!navigationEnabled)
		{
			return;
		}

		disableNavigation();

		if(!showInterstitialAd())
		{
			try
			{
				stateMachine.fire(FrameEvent.Reset);
			}
			catch (IllegalStateException E)
			{
                Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "start(View): " + "exception: " + E.getMessage());
				Crashlytics.logException(E);
				enableNavigation();
			}
		}
	}

	public void hidePinch(View v)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "hidePinch");

		findViewById(R.id.iPinch).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onPause()
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onPause");
		try
		{
			// The module listener is unregistered on every pause and registered again in onResume;
			// an IllegalArgumentException there is only logged.
			dynamicModules.unregister();
		}
		catch (IllegalArgumentException e)
		{
			Crashlytics.logException(e);
		}
		super.onPause();

		// Only the built-in camera, source 2 in Photo, is held open, so only that case is released
		// here.
		if(stateMachine.isInState(FrameState.Photo) && photoSource == 2)
		{
			releaseCamera();
		}
	}

	@Override
	protected void onResume()
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onResume");
		try
		{
			dynamicModules.register();
		}
		catch (IllegalArgumentException e)
		{
			Crashlytics.logException(e);
		}
		super.onResume();

		if(stateMachine.isInState(FrameState.Photo) && photoSource == 2)
		{
			//Reiniciamos la cámara si el usuario la ha estado usando
			releaseCamera();
			// Any leftover camera is released before reopening. The enableNavigation below also
			// ends the disabled period left by imageEffect.
			initCamera();
		}

		enableNavigation();
	}

	//endregion

	private void enableNavigation()
	{
        // Re-enables the five photo-source buttons and sets navigationEnabled, which almost every
        // handler checks before acting.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "habilitaNavegacion");

		//Habilitar navegación
		findViewById(R.id.bPhoto).setEnabled(true);
		findViewById(R.id.bSelectGallery).setEnabled(true);
		findViewById(R.id.bSelectExternalCamera).setEnabled(true);
		findViewById(R.id.bSelectCamera).setEnabled(true);
		findViewById(R.id.bRotateCamera).setEnabled(true);

		navigationEnabled = true;
	}

	private void disableNavigation()
	{
        // Clears the flag and greys out the same five buttons that enableNavigation turns back on.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "deshabilitaNavegacion");

		navigationEnabled = false;
		//Deshabilitar navegación
		findViewById(R.id.bPhoto).setEnabled(false);
		findViewById(R.id.bSelectGallery).setEnabled(false);
		findViewById(R.id.bSelectExternalCamera).setEnabled(false);
		findViewById(R.id.bSelectCamera).setEnabled(false);
		findViewById(R.id.bRotateCamera).setEnabled(false);
	}

	private void releaseCamera()
	{
        // Called on entry to Frame, before opening a camera, on pause, and after a picture is
        // taken or fails.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "releaseCamera");
		if (camera != null)
		{
			// The preview is stopped and the surface callback removed before release, so surface
			// events do not reach a released camera. Both fields are nulled afterwards, which
			// makes a second call a no-op. A camera whose setup failed has no preview yet.
			camera.stopPreview();
			camera.setPreviewCallback(null);
			if (cameraPreview != null)
			{
				cameraPreview.getHolder().removeCallback(cameraPreview);
			}
			camera.release();
			if (cameraPreview != null)
			{
				cameraContainer.removeAllViews();
			}
			cameraPreview = null;
			camera = null;
		}
	}

	//region "Camera overrides"

	@Override
	public void onShutter()
	{
        // Shutter callback from takePicture. It plays the key-click sound effect through
        // AudioManager.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onShutter");
		//Play shutter click
		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mgr.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}

	//endregion

	//region "Activity overrides"

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onOptionsItemSelected");
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
        // Pending ImageLoader work is stopped before the default back handling.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onBackPressed");
		ImageLoader.getInstance().stop();
		super.onBackPressed();
	}

	//endregion

	private void cleanPreviews()
	{
        // Releases the bitmaps of the three result image views and clears both finger views. It
        // runs on entry to Frame, when the built-in camera opens, and on each turn in Rotate.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "cleanPreviews");

		ImageView pictureGalleries = (ImageView) findViewById(R.id.imagenGalleries);
		ImageUtils.releaseBitmap(pictureGalleries);
		pictureGalleries.setImageBitmap(null);
		ImageView pictureCamera = (ImageView) findViewById(R.id.imagenCamera);
		ImageUtils.releaseBitmap(pictureCamera);
		pictureCamera.setImageBitmap(null);
		ImageView pictureAccesories = (ImageView) findViewById(R.id.imagenAccesories);
		ImageUtils.releaseBitmap(pictureAccesories);
		pictureAccesories.setImageBitmap(null);
		((CollageFingerView) findViewById(R.id.gallery_preview)).clear();
		((CollageFingerView) findViewById(R.id.accessory_preview)).clear();
	}

	@Override
	protected void onDestroy()
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onDestroy");

		try
		{
			// The content view is swapped for an empty View before destruction, so the inflated
			// layout is detached; any exception from the swap is ignored.
			setContentView(new View(this));
		}
		catch (Exception e)
		{
		}

		super.onDestroy();
	}

	//region Permissions

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
        // Retries the action that asked for the permission: code 1 selectCamera, 2 save, 3
        // selectExternalCamera and 4 selectGallery. Each retry passes a null view, which those
        // handlers never read, and goes through their state and navigation checks again. Code 3
        // needs both grants; unknown codes go to the superclass.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onRequestPermissionsResult");

		switch (requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					selectCamera(null);
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.eCamara), Toast.LENGTH_SHORT).show();
				}
				break;

			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					save(null);
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
				}
				break;

			case 3:
				if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
						&& grantResults[1] == PackageManager.PERMISSION_GRANTED)
				{
					selectExternalCamera(null);
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.eErrorFichero), Toast.LENGTH_SHORT).show();
				}
				break;

			case 4:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					selectGallery(null);
				}
				else
				{
					Toast.makeText(this, getResources().getString(R.string.eErrorCargarFichero), Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	//endregion

	//region Instance State
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
        // Stores the state, files and flags. For Photo and Accessories it captures the matching
        // layout into currentBitmap (gallery_layout_2 for Photo, gallery_layout for Accessories),
        // while Rotate reuses currentBitmap unchanged. Frame and Share write no tmpfile.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onSaveInstanceState");

		savedInstanceState.putSerializable("photoStatus", stateMachine.getState());
		savedInstanceState.putSerializable("externalPhotoFile", externalPhotoFile);
		savedInstanceState.putSerializable("pictureFile", pictureFile);
		savedInstanceState.putBoolean("imageLoaded", imageLoaded);
		savedInstanceState.putParcelable("incomingUri", incomingUri);

		boolean bSave = false;

		if(stateMachine.isInState(FrameState.Photo))
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onSaveInstanceState: " + "State.Photo");
			bSave = preparePictureBitmap(R.id.gallery_layout_2);
		}
		else if(stateMachine.isInState(FrameState.Accessories))
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onSaveInstanceState: " + "State.Accessories");
			bSave = preparePictureBitmap(R.id.gallery_layout);
		}
		else if(stateMachine.isInState(FrameState.Rotate))
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onSaveInstanceState: " + "State.Rotate");
			bSave = true;
		}

		try
		{
			if(bSave)
			{
				if(currentBitmap != null)
				{
					// In orientation 1 the bitmap is rotated by the display angle before it is
					// stored, while currentBitmap stays as shown. The Photo-state restore in
					// initialize rotates it back by the negative angle.
					Bitmap stored = currentBitmap;
					if (orientation == 1)
					{
						Matrix matrix = new Matrix();
						matrix.postRotate(rotationAngle);
						stored = Bitmap.createBitmap(currentBitmap, 0, 0, currentBitmap.getWidth(), currentBitmap.getHeight(), matrix, true);
					}

                    Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onSaveInstanceState: " + "saving tmpfile");
					File tmpFile = new File(getCacheDir(), "tmpfile");
					try (FileOutputStream out = new FileOutputStream(tmpFile))
					{
						stored.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.flush();
					}

					// Only a written tmpfile turns imageLoaded on in the bundle; an IOException
					// leaves the earlier value.
					savedInstanceState.putBoolean("imageLoaded", true);
				}
			}
		}
		catch (IOException E)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onSaveInstanceState: " + "exception: " + E.getMessage());
			Crashlytics.logException(E);
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        // Restoration happens in onCreate; this method only logs and delegates.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	//endregion

	//region "DynamicModules overrides"

	@Override
	public void installModuleFinishedError()
	{
        // After onDestroy swaps in an empty View, the bPhoto lookup returns null and this callback
        // does nothing.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "installModuleFinishedError");

		if(findViewById(R.id.bPhoto) != null)
		{
			enableNavigation();
		}
	}

	@Override
	public void installModuleFinishedOK(int id)
	{
        // Continues the action that triggered the install: id 1 opens stickers with request code
        // 201, and id 2 opens the editor with 200, matching the ids passed by accessories and
        // textEditor. The activity class is looked up by name, and a ClassNotFoundException
        // re-enables navigation.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "installModuleFinishedOK");

		Intent intent;
		switch (id)
		{
			//Stickers
			case 1:

				try
				{
					intent = new Intent(this, Class.forName("com.ixranix.dynamic.stickers.AccessoriesActivity"));
					startActivityForResult(intent, 201);
				}
				catch (ClassNotFoundException e)
				{
					enableNavigation();
					Crashlytics.logException(e);
				}

				break;

			//Editor
			case 2:
				try
				{
					intent = new Intent(this, Class.forName("com.ixranix.dynamic.editor.EditorActivity"));
					startActivityForResult(intent, 200);
				}
				catch (ClassNotFoundException e)
				{
					enableNavigation();
					Crashlytics.logException(e);
				}
				break;
		}
	}

	//endregion

	@Override
	protected void onStart()
	{
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onStart");

		// A new DynamicModuleManager is made on each start, with this activity as context and
		// listener plus the progress bar; it must exist before onResume registers it. The theme is
		// applied before super.onStart.
		dynamicModules = new DynamicModuleManager(this,this,(ProgressBar) findViewById(R.id.progressBar));
		ThemeUtils.applyTheme(this);
		super.onStart();
	}

	/**
	 * Ad callbacks that log analytics events. Only onAdClosed changes the flow.
	 */
	private class InterstitialAdListener extends AdListener
	{
		@Override
		public void onAdLoaded()
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onAdLoaded");
			Analytics.getInstance().logCustom(
				new CustomEvent("InterstitialAdLoaded")
						.putCustomAttribute("Loaded", "Yes")
			);
		}

		@Override
		public void onAdFailedToLoad(int errorCode)
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onAdFailedToLoad");
			Analytics.getInstance().logCustom(
				new CustomEvent("InterstitialAdLoaded")
						.putCustomAttribute("Loaded", "No")
			);
		}

		@Override
		public void onAdOpened()
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onAdOpened");
			Analytics.getInstance().logCustom(
				new CustomEvent("InterstitialAdOpened")
			);
		}

		@Override
		public void onAdClosed()
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onAdClosed");
			Analytics.getInstance().logCustom(
				new CustomEvent("InterstitialAdClosed")
					.putCustomAttribute("Mode", "Closed")
			);
			// The next interstitial is requested before Reset, so that a later start(View) can
			// show one.
			FrameActivity.this.loadInterstitialAd();
			try
			{
				stateMachine.fire(FrameEvent.Reset);
			}
			catch (IllegalStateException E)
			{
                Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onAdClosed: " + "exception: " + E.getMessage());
				Crashlytics.logException(E);
				enableNavigation();
			}
		}

		@Override
		public void onAdLeftApplication()
		{
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "onAdLeftApplication");
			Analytics.getInstance().logCustom(
				new CustomEvent("InterstitialAdAdClosed")
					.putCustomAttribute("Mode", "Left")
			);
		}
	}

	//region Color functions

	public void frameColor(View v)
    {
        // Accessories only. It disables navigation and opens the picker built by the chain below;
        // its two callbacks, setBackgroundFromPicker and resetBackground, each re-enable
        // navigation.
        Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "frameColor");

        if(!stateMachine.isInState(FrameState.Accessories))
        {
            Crashlytics.log(Log.DEBUG, "com.ixranix.frames.flowers1", "accessories: " + "estado incorrecto");
            return;
        }

        if(!navigationEnabled)
        {
            return;
        }

        disableNavigation();

		com.b.a.a.b.a(this)
				.a("Choose color")
				.a(com.b.a.c_2.a.FLOWER)
				.a(12)
				.a()
                .a("ok",
                        (dialog, which, allColors) ->
                                setBackgroundFromPicker(dialog, which, allColors))
                .a("cancel", (dialog, which) ->
                        resetBackground(dialog, which))
                .b().show();
    }

	/**
	 * Uses its second argument as the colour for gallery_layout_2's background.
	 */
	private void setBackgroundFromPicker(DialogInterface dialog, int selectedColor, Integer[] allColors)
	{
		RelativeLayout rlPicture = (RelativeLayout) findViewById(R.id.gallery_layout_2);
		rlPicture.setBackgroundColor(selectedColor);
		enableNavigation();
	}

	/**
	 * Cancel path: gallery_layout_2 goes back to transparent.
	 */
	private void resetBackground(DialogInterface dialog, int which)
	{
		RelativeLayout rlPicture = (RelativeLayout) findViewById(R.id.gallery_layout_2);
		rlPicture.setBackgroundColor(Color.TRANSPARENT);

		enableNavigation();
	}
	//endregion

	@Override
	protected void updateLayout()
	{
		// In orientation 0, all five bars are pinned to the parent's bottom after the superclass
		// layout pass.
		super.updateLayout();
		if (ScreenUtils.getOrientation(this) == 0)
		{
			LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
			RelativeLayout.LayoutParams b0Params = (RelativeLayout.LayoutParams) b0.getLayoutParams();
			b0Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			b0.setLayoutParams(b0Params);

			LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
			RelativeLayout.LayoutParams b1Params = (RelativeLayout.LayoutParams) b1.getLayoutParams();
			b1Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			b1.setLayoutParams(b1Params);

			LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
			RelativeLayout.LayoutParams b2Params = (RelativeLayout.LayoutParams) b2.getLayoutParams();
			b2Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			b2.setLayoutParams(b2Params);

			LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
			RelativeLayout.LayoutParams b3Params = (RelativeLayout.LayoutParams) b3.getLayoutParams();
			b3Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			b3.setLayoutParams(b3Params);

			LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
			RelativeLayout.LayoutParams b4Params = (RelativeLayout.LayoutParams) b4.getLayoutParams();
			b4Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			b4.setLayoutParams(b4Params);
		}

	}

	@Override
	protected void updatePurchasedLayout()
	{
		// Repeats the bottom pinning after the superclass update, but only while the bAppComprada
		// preference is true.
		super.updatePurchasedLayout();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (settings.getBoolean("bAppComprada", false))
		{
			if (ScreenUtils.getOrientation(this) == 0)
			{
				LinearLayout b0 = (LinearLayout) findViewById(R.id.b0);
				RelativeLayout.LayoutParams b0Params = (RelativeLayout.LayoutParams) b0.getLayoutParams();
				b0Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				b0.setLayoutParams(b0Params);

				LinearLayout b1 = (LinearLayout) findViewById(R.id.b1);
				RelativeLayout.LayoutParams b1Params = (RelativeLayout.LayoutParams) b1.getLayoutParams();
				b1Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				b1.setLayoutParams(b1Params);

				LinearLayout b2 = (LinearLayout) findViewById(R.id.b2);
				RelativeLayout.LayoutParams b2Params = (RelativeLayout.LayoutParams) b2.getLayoutParams();
				b2Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				b2.setLayoutParams(b2Params);

				LinearLayout b3 = (LinearLayout) findViewById(R.id.b3);
				RelativeLayout.LayoutParams b3Params = (RelativeLayout.LayoutParams) b3.getLayoutParams();
				b3Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				b3.setLayoutParams(b3Params);

				LinearLayout b4 = (LinearLayout) findViewById(R.id.b4);
				RelativeLayout.LayoutParams b4Params = (RelativeLayout.LayoutParams) b4.getLayoutParams();
				b4Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				b4.setLayoutParams(b4Params);
			}
		}
	}
}
