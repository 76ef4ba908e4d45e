// Stand-in for the colour picker dialog builder (obfuscated names kept for its caller):
// a grid of colour swatches spread around the hue circle, one of which the user selects.
package com.b.a.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

public class b
{
	public interface ColorListener
	{
		void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
	}

	private final Context context;
	private String title;
	private int density = 12;
	private String positiveText;
	private ColorListener positiveListener;
	private String negativeText;
	private DialogInterface.OnClickListener negativeListener;
	private int selected;

	private b(Context context)
	{
		this.context = context;
	}

	public static b a(Context context)
	{
		return new b(context);
	}

	public b a(String title)
	{
		this.title = title;
		return this;
	}

	// The wheel type: this stand-in lays its swatches out in a grid whatever the type.
	public b a(com.b.a.c_2.a wheelType)
	{
		return this;
	}

	public b a(int density)
	{
		this.density = Math.max(1, density);
		return this;
	}

	// "No sliders": this stand-in has none anyway.
	public b a()
	{
		return this;
	}

	public b a(String text, ColorListener listener)
	{
		positiveText = text;
		positiveListener = listener;
		return this;
	}

	public b a(String text, DialogInterface.OnClickListener listener)
	{
		negativeText = text;
		negativeListener = listener;
		return this;
	}

	public AlertDialog b()
	{
		final Integer[] colors = new Integer[density];
		final View[] swatches = new View[density];
		GridLayout grid = new GridLayout(context);
		grid.setColumnCount(6);
		int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < density; i++)
		{
			final int index = i;
			colors[i] = Color.HSVToColor(new float[] {360f * i / density, 1f, 1f});
			swatches[i] = new View(context);
			swatches[i].setBackgroundColor(colors[i]);
			swatches[i].setContentDescription(String.format("#%06X", colors[i] & 0xFFFFFF));
			swatches[i].setOnClickListener(v -> select(swatches, index));
			grid.addView(swatches[i], new GridLayout.LayoutParams(new ViewGroup.LayoutParams(size, size)));
		}
		select(swatches, 0);
		return new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(grid)
			.setPositiveButton(positiveText, (dialog, which) ->
			{
				if (positiveListener != null)
				{
					positiveListener.onClick(dialog, colors[selected], colors);
				}
			})
			.setNegativeButton(negativeText, negativeListener)
			.setCancelable(false)
			.create();
	}

	private void select(View[] swatches, int index)
	{
		selected = index;
		for (int i = 0; i < swatches.length; i++)
		{
			swatches[i].setSelected(i == index);
			swatches[i].setAlpha(i == index ? 1f : 0.4f);
		}
	}
}
