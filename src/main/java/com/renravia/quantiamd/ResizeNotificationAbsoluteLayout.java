/*
 * AbsoluteLayout that reports its new size to OnResizeNotificationHandler after a layout pass
 * changes width or height. The report runs on a new thread after a 200 ms sleep. Once a size with
 * height above half the width has been reported, later reports are skipped while the input method
 * manager is active.
 */
package com.renravia.quantiamd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;

public class ResizeNotificationAbsoluteLayout extends AbsoluteLayout
{
	/**
	 * The last size seen; both start at 0, so the first laid-out size is reported.
	 */
	private int width;
	private int height;
	private boolean hasSetSize;
	
	public interface OnResizeNotification
	{
		public void OnResize(int width, int height);
	}

	public OnResizeNotification OnResizeNotificationHandler;
	
	public ResizeNotificationAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ResizeNotificationAbsoluteLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeNotificationAbsoluteLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// The size is stored before the thread starts, so further layouts at the same size start
		// no more threads.
		if(OnResizeNotificationHandler != null && (getWidth() != width || getHeight() != height))
		{
			width = getWidth();
			height = getHeight();

			// The handler is called on this background thread, not on the UI thread.
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// short delay before notifying
						Thread.sleep(200);
					} catch (Exception e)
					{
					}

					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					boolean open = imm.isActive();

					// Until hasSetSize is set, every change is reported. A size of 800x1200 sets
					// it, since 1200 > 400, while 1200x500 does not, since 500 < 600.
					if (!open || hasSetSize == false)
					{
						OnResizeNotificationHandler.OnResize(width, height);
						if(height > width / 2)
							hasSetSize = true;
					}
				}
			});
			t.start();
		}
	}
}
