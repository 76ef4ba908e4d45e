/*
 * Simulates module installs. installModule shows the progress bar and posts the rest to the main
 * thread, where the bar is hidden and a known module name is added to the installedModules
 * preference set. The listener hears the outcome only while the manager is registered.
 * Registration is a single flag, so calls to register and unregister must alternate.
 */
package com.ixranix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import java.util.HashSet;
import java.util.Set;

/**
 * Installs the app's feature modules on first use. Here the modules are built into the app, so an
 * install of a known module records it as installed. The result reaches the listener while the
 * manager is registered.
 */
public class DynamicModuleManager
{
	/**
	 * Set.of gives an unmodifiable set of the module names that an install succeeds for.
	 */
	private static final Set<String> MODULES = Set.of("dyn_editor", "dyn_stickers");

	private final ModuleInstallListener listener;
	private final ProgressBar progressBar;
	private final SharedPreferences settings;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean registered = false;

	public DynamicModuleManager(Context context, ModuleInstallListener listener, ProgressBar progressBar)
	{
		this.listener = listener;
		this.progressBar = progressBar;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public Set<String> getInstalledModules()
	{
		// Copied, so callers can change the returned set without touching the one that preferences
		// returned.
		return new HashSet<>(settings.getStringSet("installedModules", new HashSet<>()));
	}

	/** Installs the module in the background; id comes back in installModuleFinishedOK. */
	public void installModule(String name, int id)
	{
		progressBar.setVisibility(View.VISIBLE);
		// Posting defers the result to a later turn of the main loop, so installModule returns
		// before the listener runs.
		handler.post(() ->
		{
			progressBar.setVisibility(View.GONE);
			boolean installed = MODULES.contains(name);
			if (installed)
			{
				// A new set is stored, and the install is recorded even when no listener is
				// registered.
				Set<String> modules = getInstalledModules();
				modules.add(name);
				settings.edit().putStringSet("installedModules", modules).apply();
			}
			if (registered)
			{
				if (installed)
				{
					listener.installModuleFinishedOK(id);
				}
				else
				{
					listener.installModuleFinishedError();
				}
			}
		});
	}

	public void register()
	{
		registered = true;
	}

	/** Throws IllegalArgumentException when the manager is not registered. */
	public void unregister()
	{
		if (!registered)
		{
			// Unregistering twice, or before registering, throws.
			throw new IllegalArgumentException("DynamicModuleManager is not registered");
		}
		registered = false;
	}
}
