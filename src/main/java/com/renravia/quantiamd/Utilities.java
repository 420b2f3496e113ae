/*
 * Static helpers for the app: opening this app's system details screen, building messages from
 * exceptions, making log tags, checking storage and the current thread, releasing view drawables
 * on destroy and checking resource strings. The private constructor keeps the class from being
 * instantiated.
 */
package com.renravia.quantiamd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

public class Utilities
{
	
	private Utilities()
	{
	}
	
	public static void openApplicationSetting(Context context)
	{
		final Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		final Uri uri = Uri.fromParts("package",
				context.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}
	
	/**
	 * Result is msg, a space, then the first non-null of the localized message, the message or the
	 * class. For msg "Load failed" and an IOException without a message it gives "Load failed
	 * class java.io.IOException"; a null msg leaves a leading space.
	 */
	public static String generateMessageFromException(String msg, Throwable e)
	{
		StringBuilder sb = new StringBuilder();
		if(msg != null)
			sb.append(msg);
		
		String s = e.getLocalizedMessage();
		if(s == null) s = e.getMessage();
		if(s == null) s = e.getClass().toString();
		sb.append(" ");
		sb.append(s);
		return sb.toString();
	}
	
	/**
	 * The tag is cut to 23 characters, the limit for Log tags on older Android releases.
	 * PdfBrowser gives "QMD:PdfBrowser", and ResizeNotificationAbsoluteLayout gives
	 * "QMD:ResizeNotificationA".
	 */
	public static String makeLogTag(Class<?> cls)
	{
		String tag = "QMD:" + cls.getSimpleName();
		if (tag.length() > 23)
		{
			tag = tag.substring(0, 23);
		}
		return tag;
	}
	
	public static boolean isMediaMounted()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static void cleanupOnDestroy(Activity activity, int rootLayoutID)
	{
		// If no view has that id, unbindDrawables gets null and does nothing.
		View v = activity.findViewById(rootLayoutID);
		Utilities.unbindDrawables(v);
	}
	
	/**
	 * Works depth first: it detaches each background's callback, recurses into the children, then
	 * removes them. An exception, such as removeAllViews on an AdapterView, is ignored and ends
	 * the work on that view.
	 */
	private static void unbindDrawables(View view)
	{
		if (view != null)
		{
			try
			{
				if (view.getBackground() != null)
				{
					view.getBackground().setCallback(null);
				}
				if (view instanceof ViewGroup)
				{
					for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					{
						unbindDrawables(((ViewGroup) view).getChildAt(i));
					}
					((ViewGroup) view).removeAllViews();
				}
			}
			catch (Exception e)
			{}
		}
	}
	
	/**
	 * The body is empty, so calls log nothing.
	 */
	public static void LOGd(String logkey, String s)
	{
	}
	
	public static boolean isUIThread()
	{
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
	
	/**
	 * A resource is valid when it is non-null, non-empty and does not end in "/null". For example,
	 * "img/NULL" is rejected.
	 */
	public static boolean isValidResource(String resource)
	{
		return resource != null && !resource.isEmpty() && !resourceEndsWithNull(resource);
	}
	
	private static boolean resourceEndsWithNull(String resource)
	{
		// Strings shorter than 5 characters, such as "null" itself, cannot end in "/null" and
		// pass.
		int index = resource.length() - 5;
		if (index < 0)
			return false;
		return resource.substring(index).trim().equalsIgnoreCase("/null");
	}
}
