/*
 * Wraps camera queries of android.hardware.Camera. openCamera picks the first camera with the
 * wanted facing and sets its display orientation from the screen rotation. The two size helpers
 * share findSize, which picks among the supported picture and preview sizes by area.
 */
package com.ixranix.utils;

import android.hardware.Camera;

import java.util.List;

/**
 * Static helpers for the old android.hardware.Camera API: camera lookup, opening with the right
 * display orientation, and picture/preview size selection.
 */
public final class CameraUtils
{
	private CameraUtils()
	{
	}

	public static boolean hasFrontCamera()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				return true;
			}
		}
		return false;
	}

	public static Camera openCamera(int facing, int displayRotation)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Camera 0 is opened when no camera has the wanted facing.
		int cameraId = 0;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
			{
				cameraId = i;
				break;
			}
		}
		// Read again because, after a loop with no match, info still describes the last camera
		// checked, not camera 0.
		Camera.getCameraInfo(cameraId, info);

		int degrees = ScreenUtils.toDegrees(displayRotation);

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			// Front cameras are mirrored, so the angle is added and then negated. Orientation 270
			// with the screen at 90 gives 0, and (360 - 0) % 360 is 0.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		}
		else
		{
			// For a back camera, orientation 90 with the screen at 270 gives (90 - 270 + 360) %
			// 360 = 180.
			result = (info.orientation - degrees + 360) % 360;
		}

		Camera camera = Camera.open(cameraId);
		camera.setDisplayOrientation(result);
		return camera;
	}

	public static Camera.Size getBestPictureSize(int width, int height, Camera.Parameters parameters)
	{
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		Camera.Size best = findSize(sizes, width, height, false);
		// Fallback when no size is at least width x height: an unlimited bound makes every size
		// fit, so the largest one is returned.
		return best != null ? best : findSize(sizes, Integer.MAX_VALUE, Integer.MAX_VALUE, true);
	}

	public static Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters)
	{
		return findSize(parameters.getSupportedPreviewSizes(), width, height, true);
	}

	public static boolean isFrontCamera(int facing)
	{
		return facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * With fitInside, the largest size no bigger than width x height; otherwise the smallest size
	 * at least width x height. Null when none qualifies or the list is null or empty.
	 */
	private static Camera.Size findSize(List<Camera.Size> sizes, int width, int height, boolean fitInside)
	{
		if (sizes == null)
		{
			return null;
		}
		Camera.Size best = null;
		for (Camera.Size size : sizes)
		{
			boolean fits = fitInside
					? size.width <= width && size.height <= height
					: size.width >= width && size.height >= height;
			if (!fits)
			{
				continue;
			}
			// The area is computed as a long so large sizes cannot overflow an int.
			long area = (long) size.width * size.height;
			long bestArea = best == null ? 0 : (long) best.width * best.height;
			// The strict comparison keeps the first of several equally large sizes. With 640x480,
			// 1280x720 and 1920x1080 and a 1000x700 request, fitting inside picks 640x480 and
			// covering picks 1280x720.
			if (best == null || (fitInside ? area > bestArea : area < bestArea))
			{
				best = size;
			}
		}
		return best;
	}
}
