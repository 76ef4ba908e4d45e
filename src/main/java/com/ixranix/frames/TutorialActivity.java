/*
 * Shows the tutorial layout. Its finish button turns the tutorialEnabled preference off and closes
 * the screen.
 */
package com.ixranix.frames;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.flowers1.R;

/** Explains the five steps. Once finished, it no longer opens at start (preference tutorialEnabled). */
public class TutorialActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
	}

	public void finishTutorial(View v)
	{
		// apply saves in the background, but the in-memory preferences change at once, so a read
		// right after this sees false.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("tutorialEnabled", false).apply();
		finish();
	}
}
