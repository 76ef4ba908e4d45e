/*
 * Wraps a Bitmap so it can be Java-serialized. Default serialization skips the bitmap itself, and
 * the private writeObject and readObject hooks carry it instead as one PNG byte array, written and
 * read in the same order.
 */
package android.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A bitmap that can travel in an Intent as a Serializable extra; it is written as PNG. */
public class SerialBitmap implements Serializable
{
	/**
	 * Transient, so only the PNG bytes from writeObject travel. After readObject it holds the
	 * decoded copy, or null if decoding fails.
	 */
	public transient Bitmap bitmap;

	public SerialBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		out.writeObject(png.toByteArray());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		byte[] png = (byte[]) in.readObject();
		bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
	}
}
