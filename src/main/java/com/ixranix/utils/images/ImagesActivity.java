/*
 * Base for the frame screens. onCreate sets up the toolbar and drawer, starts the shared image
 * loader once, counts the frame drawables and restores the current frame. onPostCreate then runs
 * initialize and fills the drawer from the screens that a subclass registered through the two
 * ScreenLinks helpers during its own onCreate. Frame navigation wraps around and shows the new
 * frame in the frame view. The ads are created once and reloaded after each use.
 */
package com.ixranix.utils.images;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.RewardedAd;
import com.ixranix.frames.flowers1.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Base screen of the frame apps: the main layout with its toolbar and drawer, the frames (drawables
 * named string prefijo_foto + number, from 1) with the current one in the frame view, the screens
 * that the options menu and the drawer open, and the ads. initialize() runs once, after onCreate
 * and onStart.
 */
public abstract class ImagesActivity extends AppCompatActivity
{
	/**
	 * Filled in place by updateDisplaySize, which initialize calls first so the subclass layout
	 * hooks can read it.
	 */
	protected Point displaySize = new Point();

	/**
	 * Frames are numbered from 1. The value is kept across recreation through onSaveInstanceState.
	 */
	private int currentFrame = 1;
	/**
	 * The count of consecutive frame drawables from 1. Navigation divides by it, so it must be at
	 * least 1.
	 */
	private int frameCount = 0;
	/**
	 * Screens added to the options menu as items with ids Menu.FIRST plus their index.
	 */
	private final ScreenLinks menuHelper = new ScreenLinks();
	/**
	 * Screens listed in the drawer, after the help screen.
	 */
	private final ScreenLinks drawerHelper = new ScreenLinks();
	/**
	 * Set through either helper. Both write this one field, so the last call wins.
	 */
	private Class<?> helpActivity;
	private InterstitialAd interstitialAd;
	private RewardedAd rewardedAd;

	/** The screens that the options menu or the drawer opens. */
	public class ScreenLinks
	{
		/**
		 * Read directly by the activity when the menu and the drawer are built.
		 */
		private final List<Class<?>> screens = new ArrayList<>();

		public void addActivity(Class<?> screen)
		{
			screens.add(screen);
		}

		/** The help screen, opened by the menu's help item and first in the drawer. */
		public void addHelpActivity(Class<?> screen)
		{
			helpActivity = screen;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.tOpenDrawer, R.string.tCloseDrawer);
		drawer.addDrawerListener(toggle);
		// syncState draws the toggle icon to match the drawer's current state.
		toggle.syncState();

		ImageLoader imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton, so only the first activity starts it. It is
		// given the application context rather than this activity.
		if (!imageLoader.isInited())
		{
			imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}

		// Counts frame 1, frame 2 and so on until getIdentifier returns 0, so a gap in the
		// numbering ends the count there.
		while (frameId(frameCount + 1) != 0)
		{
			frameCount++;
		}
		if (savedInstanceState != null)
		{
			// Restores the frame after recreation; a missing key gives 1.
			currentFrame = savedInstanceState.getInt("currentFrame", 1);
		}

		interstitialAd = new InterstitialAd(this);
		rewardedAd = new RewardedAd(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Runs after onStart, once the layout is attached; initialize comes before fillDrawer.
		initialize();
		fillDrawer();
	}

	protected void initialize()
	{
		// The display size comes first so the layout hooks see the current size.
		updateDisplaySize();
		updateLayout();
		updatePurchasedLayout();
		loadInterstitialAd();
		rewardedAd.loadAd();
	}

	/** Hook for the views of a subclass that depend on the orientation; the base views need none. */
	protected void updateLayout()
	{
	}

	/** Hook for the views of a subclass that change once the app is bought; the base has none. */
	protected void updatePurchasedLayout()
	{
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saved before the superclass saves the view state, and read back in onCreate.
		outState.putInt("currentFrame", currentFrame);
		super.onSaveInstanceState(outState);
	}

	protected void updateDisplaySize()
	{
		getWindowManager().getDefaultDisplay().getSize(displaySize);
	}

	//region Frames

	private int frameId(int number)
	{
		// The name is the prefijo_foto string followed by the number; getIdentifier gives 0 when
		// no such drawable exists.
		return getResources().getIdentifier(getString(R.string.prefijo_foto) + number, "drawable", getPackageName());
	}

	public int getCurrentFrame()
	{
		return currentFrame;
	}

	public void forward(View v)
	{
		// Wraps from the last frame to 1. With 5 frames, 3 goes to 4 and 5 goes to 1.
		currentFrame = currentFrame % frameCount + 1;
		resetPhotoSettings();
	}

	public void back(View v)
	{
		// Steps back and wraps from 1 to the last frame. With 5 frames, (1 + 5 - 2) % 5 + 1 = 5,
		// and 3 gives 2.
		currentFrame = (currentFrame + frameCount - 2) % frameCount + 1;
		resetPhotoSettings();
	}

	/** The frame view shows the current frame again, in place of any picture shown there. */
	protected void resetPhotoSettings()
	{
		((ImageView) findViewById(R.id.imagen)).setImageResource(frameId(currentFrame));
	}

	/** Frees the thumbnails that the image loader keeps in memory. */
	protected void disposeDrawables()
	{
		ImageLoader.getInstance().clearMemoryCache();
	}

	public abstract void wallpaper(View v);

	public abstract void send(View v);

	//endregion

	//region Menu and drawer

	public ScreenLinks getMenuHelper()
	{
		return menuHelper;
	}

	public ScreenLinks getDrawerHelper()
	{
		return drawerHelper;
	}

	private CharSequence label(Class<?> screen)
	{
		try
		{
			// The activity's declared label, loaded through the package manager.
			return getPackageManager().getActivityInfo(new ComponentName(this, screen), 0).loadLabel(getPackageManager());
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// An activity unknown to the package manager falls back to its class name.
			return screen.getSimpleName();
		}
	}

	private void fillDrawer()
	{
		// The help screen goes first, so drawer positions match this list.
		final List<Class<?>> screens = new ArrayList<>();
		if (helpActivity != null)
		{
			screens.add(helpActivity);
		}
		screens.addAll(drawerHelper.screens);
		List<CharSequence> labels = new ArrayList<>();
		for (Class<?> screen : screens)
		{
			labels.add(label(screen));
		}

		ListView list = (ListView) findViewById(R.id.drawer_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener((parent, view, position, id) ->
		{
			((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
			// The position indexes the same list that built the labels.
			startActivity(new Intent(this, screens.get(position)));
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		for (int i = 0; i < menuHelper.screens.size(); i++)
		{
			// onPrepareOptionsMenu runs before every showing, so existing items are kept and only
			// missing ones are added.
			if (menu.findItem(Menu.FIRST + i) == null)
			{
				menu.add(Menu.NONE, Menu.FIRST + i, Menu.NONE, label(menuHelper.screens.get(i)));
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int index = item.getItemId() - Menu.FIRST;
		Class<?> screen = null;
		// Help is checked first; any other id maps back to an index in the menu list.
		if (item.getItemId() == R.id.help)
		{
			screen = helpActivity;
		}
		else if (index >= 0 && index < menuHelper.screens.size())
		{
			screen = menuHelper.screens.get(index);
		}
		if (screen == null)
		{
			// Ids that belong to none of these screens go to the default handling.
			return super.onOptionsItemSelected(item);
		}
		startActivity(new Intent(this, screen));
		return true;
	}

	//endregion

	//region Ads

	protected void setInterstitialAdListener(AdListener listener)
	{
		interstitialAd.setAdListener(listener);
	}

	protected void loadInterstitialAd()
	{
		// Called by initialize. Call it again after an ad is shown so another one is ready.
		interstitialAd.loadAd();
	}

	/** Shows the interstitial if one is loaded; its listener hears when it closes. */
	protected boolean showInterstitialAd()
	{
		if (!interstitialAd.isLoaded())
		{
			return false;
		}
		interstitialAd.show();
		return true;
	}

	/**
	 * Shows a rewarded ad if one is loaded. Its reward unlocks the current frame: preference
	 * unlockImagen + number.
	 */
	protected boolean showRewardedAd()
	{
		if (!rewardedAd.isLoaded())
		{
			// When no ad is ready, this starts loading one so a later call can show it, and
			// reports false.
			rewardedAd.loadAd();
			return false;
		}
		// Copied now, so the reward unlocks the frame that was current when the ad started, even
		// if the user has moved on since. For frame 3 the key is unlockImagen3.
		final int frame = currentFrame;
		rewardedAd.show(() ->
		{
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("unlockImagen" + frame, true).apply();
			// Subclasses refresh what depends on the frame whenever back or forward shows one, so
			// the frame is shown again through them.
			back(null);
			forward(null);
		});
		// Starts loading the next ad right after this one is shown.
		rewardedAd.loadAd();
		return true;
	}

	//endregion
}
