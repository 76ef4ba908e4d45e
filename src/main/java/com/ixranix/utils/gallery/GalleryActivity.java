/*
 * Lists every file in the app's pictures folder as a file Uri. The files appear in a three-column
 * grid of square, centre-cropped thumbnails that the image loader fills in as cells appear.
 */
package com.ixranix.utils.gallery;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixranix.frames.flowers1.R;
import com.ixranix.utils.MediaFileFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved pictures, as thumbnails loaded by the image loader. Its page, extra
 * com.ixranix.gallery.FRAGMENT_INDEX, is 1, the saved pictures: the only page this app opens.
 */
public class GalleryActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		List<String> pictures = new ArrayList<>();
		File[] files = MediaFileFactory.getMediaFolder(getString(R.string.tRoute)).listFiles();
		// listFiles gives null when the folder does not exist, which leaves the grid empty.
		if (files != null)
		{
			for (File file : files)
			{
				// The image loader takes Uris, so each path gets the file scheme.
				pictures.add("file://" + file.getPath());
			}
		}

		// A third of the screen width, so three square cells fill a row.
		final int size = getResources().getDisplayMetrics().widthPixels / 3;
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		// Resource id 0 is never inflated, because getView builds the cells itself.
		grid.setAdapter(new ArrayAdapter<String>(this, 0, pictures)
		{
			@Override
			public View getView(int position, View view, ViewGroup parent)
			{
				// Recycled cells are reused and given the image for the new position.
				ImageView thumbnail = view != null ? (ImageView) view : new ImageView(getContext());
				thumbnail.setLayoutParams(new AbsListView.LayoutParams(size, size));
				thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageLoader.getInstance().displayImage(getItem(position), thumbnail);
				return thumbnail;
			}
		});
		setContentView(grid);
	}
}
