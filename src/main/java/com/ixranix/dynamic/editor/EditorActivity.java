/*
 * Renders the trimmed text from the editor field as white text with a black shadow into a bitmap
 * just large enough to hold it. The bitmap goes back to the caller wrapped in a SerialBitmap.
 * Empty text only shows a message and keeps the screen open.
 */
package com.ixranix.dynamic.editor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.SerialBitmap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.flowers1.R;

/**
 * The text editor module (dyn_editor): the written text comes back as a picture, a SerialBitmap in
 * extra com.ixranix.editor.SER_KEY.
 */
public class EditorActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
	}

	public void done(View v)
	{
		String text = ((EditText) findViewById(R.id.editor_text)).getText().toString().trim();
		// The text is trimmed first, so text made only of spaces counts as empty.
		if (text.isEmpty())
		{
			Toast.makeText(this, R.string.eTextoVacio, Toast.LENGTH_SHORT).show();
			return;
		}

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(96);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(4, 2, 2, Color.BLACK);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		// The width is the measured text plus 8 pixels on each side. The height is descent minus
		// ascent (the ascent is negative) plus 8 on each side; with ascent -89 and descent 23 the
		// bitmap is 128 pixels high.
		Bitmap bitmap = Bitmap.createBitmap((int) paint.measureText(text) + 16, metrics.descent - metrics.ascent + 16, Bitmap.Config.ARGB_8888);
		// Putting the baseline at 8 minus ascent places the top of the tallest glyphs 8 pixels
		// down; with ascent -89 the baseline is at y 97.
		new Canvas(bitmap).drawText(text, 8, 8 - metrics.ascent, paint);

		// SerialBitmap writes the picture as PNG, so the transparent background around the text
		// survives the trip.
		setResult(RESULT_OK, new Intent().putExtra("com.ixranix.editor.SER_KEY", new SerialBitmap(bitmap)));
		finish();
	}
}
