/*
 * Keeps one working bitmap. onCreate decodes the file from extra image and shows it. applyEffect
 * replaces the bitmap with a greyscale copy. saveEffect writes the current bitmap as a JPEG to a
 * new dated file in the app's pictures folder and then finishes.
 */
package com.ixranix.utils.imageeffect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.flowers1.R;
import com.ixranix.utils.MediaFileFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Shows the saved picture at extra "image", turns it grey and saves the result as a new picture. */
public class ImageEffectActivity extends AppCompatActivity
{
	/**
	 * The picture as last shown. Each effect replaces it, so an effect builds on the earlier ones.
	 */
	private Bitmap picture;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_effect);
		picture = BitmapFactory.decodeFile(getIntent().getStringExtra("image"));
		((ImageView) findViewById(R.id.effect_image)).setImageBitmap(picture);
	}

	public void applyEffect(View v)
	{
		// The copy has the same size as the source and is drawn at 0,0.
		Bitmap grey = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 turns each pixel into its grey value, so applying it again changes nothing
		// further.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(grey).drawBitmap(picture, 0, 0, paint);
		picture = grey;
		((ImageView) findViewById(R.id.effect_image)).setImageBitmap(picture);
	}

	public void saveEffect(View v)
	{
		try
		{
			File file = MediaFileFactory.getOutputMediaFile(getString(R.string.tRoute), null);
			try (FileOutputStream out = new FileOutputStream(file))
			{
				// JPEG at quality 90 drops any transparency.
				picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// The media scanner broadcast makes the new file appear in galleries.
			sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
			Toast.makeText(this, R.string.tGuardar, Toast.LENGTH_SHORT).show();
			// The screen finishes only after a successful save; on failure it stays open and shows
			// an error message.
			finish();
		}
		catch (IOException e)
		{
			Toast.makeText(this, R.string.eErrorFichero, Toast.LENGTH_SHORT).show();
		}
	}
}
