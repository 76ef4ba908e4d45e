/*
 * Builds a single row of image buttons, one for each drawable listed in the stickers array
 * resource. Tapping a button finishes the screen with that drawable's resource id as the result.
 */
package com.ixranix.dynamic.stickers;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.flowers1.R;

/**
 * The stickers module (dyn_stickers): the chosen sticker's drawable id comes back in extra
 * com.ixranix.accessories.SER_KEY.
 */
public class AccessoriesActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LinearLayout stickers = new LinearLayout(this);
		TypedArray ids = getResources().obtainTypedArray(R.array.stickers);
		for (int i = 0; i < ids.length(); i++)
		{
			// Final, so each click listener keeps its own button's id; an entry that is not a
			// resource gives 0.
			final int sticker = ids.getResourceId(i, 0);
			ImageButton button = new ImageButton(this);
			button.setImageResource(sticker);
			// The resource entry name gives each button a spoken label.
			button.setContentDescription(getResources().getResourceEntryName(sticker));
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			button.setAdjustViewBounds(true);
			button.setOnClickListener(v ->
			{
				setResult(RESULT_OK, new Intent().putExtra("com.ixranix.accessories.SER_KEY", sticker));
				finish();
			});
			// A width of zero with weight 1 splits the row's width equally among all buttons.
			stickers.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		// The typed array is released once every id has been read.
		ids.recycle();
		setContentView(stickers);
	}
}
