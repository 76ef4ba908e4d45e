/*
 * Runs without a layout. onCreate decodes the input picture, clears its green pixels with
 * removeChroma, writes the result and finishes at once. RESULT_OK is set only when every step
 * succeeded.
 */
package com.ixranix.utils.chroma;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.flowers1.R;

import java.io.FileOutputStream;

/**
 * Makes the chroma-key green of the picture at extra "image" transparent, writes the result as a
 * PNG to the file Uri in extra "output" and returns that Uri in "output".
 */
public class ChromaActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Uri output = getIntent().getParcelableExtra("output");
		// Because getPath is used, the output Uri must be a file Uri naming a writable path.
		try (FileOutputStream out = new FileOutputStream(output.getPath()))
		{
			removeChroma(BitmapFactory.decodeFile(getIntent().getStringExtra("image"))).compress(Bitmap.CompressFormat.PNG, 100, out);
			setResult(RESULT_OK, new Intent().putExtra("output", output));
		}
		catch (Exception e)
		{
			// Any failure, including a picture that cannot be decoded, shows the message and sets
			// no result, so the caller sees a cancelled result.
			Toast.makeText(this, R.string.eErrorCargarFichero, Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	/** A copy where each clearly green pixel is transparent. */
	static Bitmap removeChroma(Bitmap source)
	{
		// A mutable ARGB_8888 copy, so pixels can be changed and transparency is kept.
		Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
		int[] pixels = new int[result.getWidth() * result.getHeight()];
		result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
		for (int i = 0; i < pixels.length; i++)
		{
			int green = Color.green(pixels[i]);
			// Green must be above 100 and more than 1.4 times both red and blue. The pixel (60,
			// 200, 80) is cleared, since 2000 beats both 840 and 1120. The pixel (150, 180, 90)
			// stays, because 1800 is not above 2100.
			if (green > 100 && green * 10 > Color.red(pixels[i]) * 14 && green * 10 > Color.blue(pixels[i]) * 14)
			{
				pixels[i] = Color.TRANSPARENT;
			}
		}
		result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
		return result;
	}
}
