package com.raldedex.ag.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raldedex.ag.model.Constants.ChatHeadsColors;
import com.raldedex.ag.receivers.GetLocationBroadcastReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

/**
 * Static helpers shared by screens, adapters, services and receivers.
 */
public class GeneralUtils {

	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/** Chat head colors, in the order of ChatHeadsColors. */
	private static final int[] CHAT_HEAD_COLORS = { 0xFF3B8ED8, 0xFF5B2C6F, 0xFF4CAF50, 0xFFF06292,
			0xFFD81B60, 0xFF9C27B0, 0xFFFF9800 };

	public static boolean isAppInForeground(Context aContext) {
		ActivityManager activityManager = (ActivityManager) aContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = aContext.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& process.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether newLocation is better than currentBestLocation: much newer wins, much older loses,
	 * otherwise the more accurate one wins (a less accurate one only when newer and from the same
	 * provider, within 200 m).
	 */
	public static boolean isBetterLocation(Location newLocation, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		boolean isFromSameProvider = newLocation.getProvider() == null ? currentBestLocation.getProvider() == null
				: newLocation.getProvider().equals(currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/** Age in whole years of someone born on the given date (month is 0-based). */
	public static int getAge(int year, int month, int day) {
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - year;
		if (today.get(Calendar.MONTH) < month
				|| (today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
			age--;
		}
		return age;
	}

	/** Month name in the default locale; month is 0-based. */
	public static String ConvertMonthNumberToString(int month) {
		return new DateFormatSymbols().getMonths()[month];
	}

	public static int convertDpToPixel(Context aContext, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				aContext.getResources().getDisplayMetrics());
	}

	/** Enables or disables the group and every view inside it. */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
		viewGroup.setEnabled(enabled);
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View view = viewGroup.getChildAt(i);
			view.setEnabled(enabled);
			if (view instanceof ViewGroup) {
				enableDisableViewGroup((ViewGroup) view, enabled);
			}
		}
	}

	/**
	 * Writes the bytes to a file in the app's private files folder.
	 * 
	 * @return the file's absolute path, or null on failure
	 */
	public static String saveToInternalStorage(Context aContext, String fileName, byte[] data) {
		File file = new File(aContext.getFilesDir(), fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			LoggingUtils.getSingletonObject().logE("Failed saving " + fileName + ": " + e);
			return null;
		}
		return file.getAbsolutePath();
	}

	/** The file's bytes, or null when it cannot be read. */
	public static byte[] loadImageFromStorage(String path) {
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				int read = 0;
				while (read < data.length) {
					int n = in.read(data, read, data.length - read);
					if (n < 0) {
						break;
					}
					read += n;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LoggingUtils.getSingletonObject().logE("Failed loading " + path + ": " + e);
			return null;
		}
		return data;
	}

	public static void deleteImage(String path) {
		new File(path).delete();
	}

	/** Rotates the bitmap as the photo file's EXIF orientation says. */
	public static Bitmap rotateImageIfNecessary(String photoPath, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int orientation;
		try {
			orientation = new ExifInterface(photoPath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			LoggingUtils.getSingletonObject().logW("No EXIF data in " + photoPath);
			return bitmap;
		}

		int degrees = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			degrees = 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			degrees = 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			degrees = 270;
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Tints the chat head's background (or sets it, when it has none) with the given color. */
	public static void setColorForSenderImage(Context aContext, ImageView aImageView, ChatHeadsColors aColor) {
		int color = CHAT_HEAD_COLORS[aColor.ordinal()];
		Drawable background = aImageView.getBackground();
		if (background != null) {
			background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		} else {
			aImageView.setBackgroundColor(color);
		}
	}

	/**
	 * Schedules a repeating broadcast to GetLocationBroadcastReceiver, which starts the location
	 * service. Scheduling again replaces the earlier alarm.
	 */
	public static void startTakeUserLocation(Context aContext) {
		Intent intent = new Intent(aContext, GetLocationBroadcastReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(aContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
	}
}
