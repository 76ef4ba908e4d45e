/*
 * Tests the first step, where a frame is chosen, and the screens around it. It covers the tutorial
 * on a fresh start and browsing with Next and Back, which wrap over four frames. Frame 3 is locked
 * until a rewarded ad is watched, or stays open when the app was bought at first start. Also
 * covered are the gallery of saved pictures, the interstitial on starting over, the menu and
 * drawer, recreation and leaving with Back. The frame shown is read from pixel (5, 5) of
 * R.id.imagen's bitmap, and the current frame from getCurrentFrame.
 */
package com.ixranix.frames;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.RewardedAd;
import com.ixranix.frames.flowers1.R;
import com.ixranix.utils.AboutActivity;
import com.ixranix.utils.MediaFileFactory;
import com.ixranix.utils.gallery.GalleryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class FrameStepTest extends AppTest
{
	private String opened()
	{
		return nextStarted().getComponent().getClassName();
	}

	private int frameColor()
	{
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imagen)).getDrawable()).getBitmap().getPixel(5, 5);
	}

	@Test
	public void startShowsFrameStepAndTutorialUntilFinished()
	{
		// Removing the key makes this launch a first start, which opens the tutorial.
		prefs().edit().remove("tutorialEnabled").apply();
		launch();
		assertTrue(shown(R.id.b0) && shown(R.id.toolbar) && shown(R.id.lFav));
		assertFalse(shown(R.id.b1));
		// INVISIBLE rather than gone while nothing has been saved.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.bShowGallery).getVisibility());
		assertEquals(0xFFE91E63, frameColor());
		Intent tutorial = nextStarted();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

		TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
		screen.findViewById(R.id.bFinishTutorial).performClick();
		assertTrue(screen.isFinishing());
		// Once the tutorial has been finished, a new launch starts no other screen.
		launch();
		assertNull(nextStarted());
	}

	@Test
	public void forwardAndBackBrowseFramesAndEveryThirdIsLocked()
	{
		launch();
		tap("Next");
		assertEquals(0xFFFBC02D, frameColor());
		tap("Next");
		// Next twice from frame 1 reaches 3, which is locked: bUnlock replaces bOK1.
		assertEquals(3, activity.getCurrentFrame());
		assertTrue(shown(R.id.bUnlock));
		assertFalse(shown(R.id.bOK1));
		tap("Next");
		tap("Next");
		// Two more Next go 3 → 4 → 1, so there are four frames; Back from 1 wraps to 4.
		assertEquals(1, activity.getCurrentFrame());
		assertTrue(shown(R.id.bOK1));
		tap("Back");
		assertEquals(4, activity.getCurrentFrame());
	}

	@Test
	public void lockingIsDecidedOnceOnTheFirstStart()
	{
		prefs().edit().putBoolean("bAppComprada", true).apply();
		launch();
		// Clearing the purchase after the first start does not lock frame 3 again: Back twice goes
		// 1 → 4 → 3, and bOK1 shows there.
		prefs().edit().putBoolean("bAppComprada", false).apply();
		launch();
		tap("Back");
		tap("Back");
		assertEquals(3, activity.getCurrentFrame());
		assertTrue(shown(R.id.bOK1));
	}

	@Test
	public void rewardUnlocksTheFrame()
	{
		// A loaded test ad lets the reward arrive, which stores unlockImagen3 and closes the
		// dialog.
		RewardedAd.addTestAd();
		launch();
		tap("Back");
		tap("Back");
		tap(R.id.bUnlock);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs().getBoolean("unlockImagen3", false));
		assertEquals(3, activity.getCurrentFrame());
		assertTrue(shown(R.id.bOK1));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void unlockWithNoAdIsRefused()
	{
		launch();
		tap("Back");
		tap("Back");
		tap(R.id.bUnlock);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// With no ad loaded, the unlock is refused with a toast and the frame stays locked.
		assertEquals(app.getString(R.string.eRewardedAd), toast());
		assertTrue(shown(R.id.bUnlock));
	}

	@Test
	public void galleryShowsSavedPictures() throws Exception
	{
		// bImageSaved lets the gallery button open the gallery; the JPEG goes into the same tRoute
		// folder that saving uses.
		prefs().edit().putBoolean("bImageSaved", true).apply();
		jpeg(MediaFileFactory.getOutputMediaFile(app.getString(R.string.tRoute), null), 60, 80, 0xFFFF0000);
		launch();
		tap(R.id.bShowGallery);
		Intent intent = nextStarted();
		assertEquals(1, intent.getIntExtra("com.ixranix.gallery.FRAGMENT_INDEX", 0));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		GridView grid = (GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(1, grid.getAdapter().getCount());
		ImageView thumbnail = (ImageView) grid.getChildAt(0);
		// The thumbnail loads asynchronously. The loop polls up to 100 times at 20 ms, about two
		// seconds, and runs the looper each time so the result can be posted.
		for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++)
		{
			Thread.sleep(20);
			idle();
		}
		assertNotNull(thumbnail.getDrawable());
	}

	@Test
	public void okLeadsToPhotoStepAndNewBack()
	{
		launch();
		tap(R.id.bOK1);
		assertTrue(shown(R.id.b1));
		// The photo step hides the frame step's buttons, toolbar and favourites.
		assertFalse(shown(R.id.b0) || shown(R.id.toolbar) || shown(R.id.lFav));
		tap("New");
		assertTrue(shown(R.id.b0));
		assertFalse(shown(R.id.b1));
	}

	@Test
	public void startOverShowsLoadedInterstitialAndResetsWhenItCloses() throws Exception
	{
		InterstitialAd.addTestAd();
		toAccessories();
		tap("New");
		assertTrue(shown(R.id.b0));
		assertFalse(shown(R.id.b2));
		// Only the analytics log shows that the interstitial was shown and closed before the
		// reset.
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.startsWith("InterstitialAdClosed")));
	}

	@Test
	public void menuAndDrawerOpenHelpAndAbout()
	{
		launch();
		tap("Help");
		assertEquals(TutorialActivity.class.getName(), opened());
		tap("About");
		assertEquals(AboutActivity.class.getName(), opened());

		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		assertEquals("Help", drawer.getAdapter().getItem(0).toString());
		// Drawer position 0 is Help and 1 is About, the same screens as the menu.
		drawer.performItemClick(null, 0, 0);
		assertEquals(TutorialActivity.class.getName(), opened());
		drawer.performItemClick(null, 1, 1);
		assertEquals(AboutActivity.class.getName(), opened());
	}

	@Test
	public void recreationBringsBackStepAndPicture() throws Exception
	{
		toAccessories();
		controller.recreate();
		// recreate() replaces the activity, so the field must be read again.
		activity = controller.get();
		idle();
		assertTrue(shown(R.id.b2));
		assertFalse(shown(R.id.b0));
		assertTrue(showsPicture(activity.findViewById(R.id.imagenAccesories)));
	}

	@Test
	public void backLeaves()
	{
		launch();
		// Back on the first step leaves the app.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
