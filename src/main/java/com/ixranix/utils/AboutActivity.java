/*
 * Shows the app name, a blank line and the about text in one padded TextView built in code.
 */
package com.ixranix.utils;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.flowers1.R;

/** Tells what the app is. */
public class AboutActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// The padding is in pixels, not density-independent units.
		text.setPadding(48, 48, 48, 48);
		text.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.tAbout));
		setContentView(text);
	}
}
