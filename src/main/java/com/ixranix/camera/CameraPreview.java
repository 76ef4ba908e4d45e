/*
 * Attaches a camera handed in by the caller to this surface. surfaceCreated points the preview at
 * the holder and starts it, and surfaceChanged stops the preview and restarts it the same way, so
 * the preview follows changes of size or format.
 */
package com.ixranix.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface that shows the live preview of a camera opened by the activity. The activity also
 * releases the camera, so surfaceDestroyed does nothing.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "CameraPreview";

	private final Camera camera;

	public CameraPreview(Context context, Camera camera)
	{
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try
		{
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch (IOException e)
		{
			// A failure is only logged, and the surface then stays blank.
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// There is nothing to attach while the holder has no surface.
		if (holder.getSurface() == null)
		{
			return;
		}

		try
		{
			// The preview is stopped before its display is set again.
			camera.stopPreview();
		}
		catch (Exception e)
		{
			// The preview was not running.
		}

		// Reuses surfaceCreated so both paths attach and start the preview the same way.
		surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
