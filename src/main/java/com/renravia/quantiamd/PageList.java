/*
 * Shows a page list as rows of labelled, clickable items in three containers: high-priority
 * groups, other groups, and a fixed preferences group. The groups come from a PageListManager. The
 * host calls load to hand over the activity, then display with the current size. The first display
 * starts a fetch and registers this view as listener, and PageListLoad reruns display once the
 * groups arrive. Each rebuild maps icon URLs to the image views that need them and asks the
 * ImageDownloader for each URL once; OnImageReady then fills every view waiting on that URL, and
 * all callbacks post their view work onto the view's message queue.
 */
package com.renravia.quantiamd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class PageList extends LinearLayout 
implements PageListManager.OnPageListLoadListener, ImageDownloader.ImageDownloaderHandler {
    private static final String LOGKEY = Utilities.makeLogTag(PageList.class);
    protected HomeBrowser homeActivity;
    /**
     * Size passed to the last display call; a different size forces a rebuild, and cancelPreLoad
     * zeroes the width to get the same effect.
     */
    private int _lastWidth = 0;
    private int _lastHeight = 0;
    /**
     * Wall-clock time of the last reload, compared against the manager's group time to tell
     * whether newer groups have arrived since.
     */
    private long _lastDisplayTime = 0;
    private LinearLayout pageListTable;
    private LinearLayout pageListTableHigh;
    private LinearLayout pageListTableTools;
    /**
     * Icon URL to every image view showing that icon, so one download fills all of them; cleared
     * and refilled on each loadList.
     */
    private Hashtable<String, ArrayList<ImageView>> imageRequests = new Hashtable<String, ArrayList<ImageView>>();
    /**
     * Row tapped in the start page dialog; -1 until the user taps one.
     */
    private int lastSelectedIndex = 0;
    
    private LayoutInflater layoutInflater;
    
    private PageListManager pageListManager = new PageListManager();
    private ImageDownloader imageDownloader = new ImageDownloader(this);
    
    public PageList(Context context) {
    	super(context);
    	this.layoutInflater = LayoutInflater.from(context);
    }
    
    public PageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.layoutInflater = LayoutInflater.from(context);
    }
    
    /**
     * Layout that display inflates into this view; it must contain the three tables that loadList
     * looks up by id.
     */
    protected int getLayout() {
    	return R.layout.page_list;
    }
    
    protected View mainBody() {
    	return this;
    }
    
    protected boolean isShowing() {
    	return false;
    }
    
    /**
     * Must run before any item is clicked, because the click handlers and the start page dialog
     * use homeActivity.
     */
    public void load(HomeBrowser homeActivity)
    {
    	this.homeActivity = homeActivity;
    }
    
    /**
     * Rebuilds only when the size changed or the manager holds groups newer than the last reload.
     * Example: the first display(480, 800) finds no groups, so it posts loadList, registers as
     * listener, starts the fetch and inflates. When groups arrive, their time exceeds a
     * _lastDisplayTime of 0, so the display(480, 800) posted by PageListLoad inflates again and
     * reloads.
     */
    public void display(int width, int height) {
    	boolean shouldRedisplay = false;

		if (width != _lastWidth || height != _lastHeight) {
			shouldRedisplay = true;
		}

		_lastWidth = width;
		_lastHeight = height;

		// Redisplay if the page groups changed since the last display
		if (pageListManager.getLastPageGroupTime() > _lastDisplayTime) {
			shouldRedisplay = true;
		}

		if (pageListManager.getPageGroups() == null) {
			// loadList only posts its work, so it runs after the inflate below and finds the
			// freshly inflated tables.
			loadList();
			pageListManager.SetOnPageLoadListener(this);
			pageListManager.update();

			// A display before the first load ends has inflated the layout already.
			this.removeAllViews();
            this.layoutInflater.inflate(this.getLayout(), this, true);
		} else if (shouldRedisplay) {
			this.removeAllViews();
            this.layoutInflater.inflate(this.getLayout(), this, true);
			this.reload();
		}
	}
    
    /**
     * Starts fetching without registering a listener; the groups are picked up by a later display
     * through the newer group time.
     */
    public void preLoad() {
    	pageListManager.update();
    }
    
    /**
     * In this class isShowing is always false, so the fetch is always cancelled. When cancelAll
     * reports true, the next display call sees a changed width and rebuilds.
     */
    public void cancelPreLoad() {
		if (!isShowing()) {
			pageListManager.cancelUpdate();
			if (imageDownloader.cancelAll()) {
				_lastWidth = 0; // Force a redisplay on the next display call
			}
		}
	}
    
    /**
     * Stamping the time here means display rebuilds again only for groups loaded after this point
     * or for a size change.
     */
    public void reload() {
    	loadList();
		// Reset the last display time
		_lastDisplayTime = (new Date()).getTime();

		// We're done waiting for the PageLoad callback to work.
		pageListManager.SetOnPageLoadListener(null);
	}
    
    /**
     * Clears the icon map, empties the three tables and refills them from the current groups, with
     * the tools group added last; with no groups only the tools group appears.
     */
    private void loadList() {
		post(new Runnable() {
			public void run() {
				imageRequests.clear();
				
				pageListTable = (LinearLayout) findViewById(R.id.pageListTable);
				pageListTableHigh = (LinearLayout) findViewById(R.id.pageListTableHigh);
				pageListTableTools = (LinearLayout) findViewById(R.id.pageListTableTools);

				pageListTable.removeAllViews();
				pageListTableHigh.removeAllViews();
				pageListTableTools.removeAllViews();
				
				ArrayList<PageListManager.PageGroup> groups = pageListManager.getPageGroups();

				if (groups != null) {
					for (int i = 0; i < groups.size(); i++) {
						loadGroup(groups.get(i));
					}
				}

				loadToolsGroup();
				
				// Downloads are posted one step later, after the rebuild, so each URL is requested
				// once, with all of its image views already registered.
				post(new Runnable() {
					public void run() {
						for (String url : imageRequests.keySet()) {
							imageDownloader.getImage(url);
						}
					}
				});
			}
		});
	}
    
    /**
     * Builds a fixed group whose icons come from resources rather than downloads: one item opens
     * the Tools activity, the other opens the start page dialog.
     */
    private void loadToolsGroup() {
    	ViewGroup group = (ViewGroup) layoutInflater.inflate(R.layout.page_group, null, false);
		TextView label = (TextView) group.findViewById(R.id.groupLabel);
		label.setText(R.string.your_preferences);
		LinearLayout groupContents = (LinearLayout) group.findViewById(R.id.page_group_contents);
		pageListTableTools.addView(group);

		ViewGroup connectionItem = (ViewGroup) layoutInflater.inflate(R.layout.page_list_item, null, false);
		connectionItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PageList.this.homeActivity.startActivity(new Intent(PageList.this.homeActivity, Tools.class));
			}
		});
		label = (TextView) connectionItem.findViewById(R.id.label);
		label.setText(R.string.connection);
		groupContents.addView(connectionItem);
		ImageView icon = (ImageView) connectionItem.findViewById(R.id.icon);
		icon.setBackgroundResource(R.drawable.tools);
		
		ViewGroup homepageItem = (ViewGroup) layoutInflater.inflate(R.layout.page_list_item, null, false);
		homepageItem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSetStartPage();
			}
		});
		label = (TextView) homepageItem.findViewById(R.id.label);
		label.setText(R.string.setStartPage);
		groupContents.addView(homepageItem);
		icon = (ImageView) homepageItem.findViewById(R.id.icon);
		icon.setBackgroundResource(R.drawable.set_start_page);
	}
    
	private void loadGroup(PageListManager.PageGroup pageGroup) {
		ViewGroup group = (ViewGroup) layoutInflater.inflate(R.layout.page_group, null, false);
		TextView label = (TextView) group.findViewById(R.id.groupLabel);
		label.setText(pageGroup.getTitle());
		LinearLayout groupContents = (LinearLayout) group.findViewById(R.id.page_group_contents);
		// Any priority other than HIGH goes to the main table.
		if (pageGroup.getPriority() == PageListManager.PageGroupPriority.HIGH) {
			pageListTableHigh.addView(group);
		} else {
			pageListTable.addView(group);
		}

		PageListManager.PageItem[] items = pageGroup.getPageItems();

		for (int i = 0; i < items.length; i++) {
			final PageListManager.PageItem item = items[i];
			ViewGroup page = (ViewGroup) layoutInflater.inflate(R.layout.page_list_item, null, false);
			page.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					requestPage(item.getUrl());
				}
			});
			label = (TextView) page.findViewById(R.id.label);
			label.setText(item.getTitle());
			groupContents.addView(page);
			String image = item.getImage();
			// Items without an icon URL keep the layout's default icon, and items sharing a URL
			// share one map entry.
			if (image != null) {
				ArrayList<ImageView> imageViews = imageRequests.get(image);
				if (imageViews == null) {
					imageViews = new ArrayList<ImageView>();
					imageRequests.put(image, imageViews);
				}
				
			    ImageView icon = (ImageView) page.findViewById(R.id.icon);
				imageViews.add(icon);
			}
		}
	}

	/**
	 * Intercepts touch-up events that occur left of the page list table.
	 * 
	 * @return true for a touch-up left of the page list table, otherwise the
	 *         default handling
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			int[] viewLeftTop = new int[2];
			// getLocationInWindow fills x then y, so index 0 is the table's left edge in window
			// coordinates.
			pageListTable.getLocationInWindow(viewLeftTop);
			if (ev.getX() < viewLeftTop[0]) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	protected void requestPage(String resource) {
		homeActivity.navigateToPage(resource, true);
	}

	/**
	 * Shows the dialog that allows the user to set their start page
	 */
	public void showSetStartPage() {
		// A new table is built on each call, so adding the home entry below changes no manager
		// state; a page titled like the home entry is replaced by it.
		final Hashtable<String, String> availablePages = pageListManager.getAvailablePages();
		final String[] sValues;

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		this.lastSelectedIndex = -1;

		// Add the homepage to the pages hash
		availablePages.put(homeActivity.getString(R.string.homePageName), "/");
		

		// Sort the strings in the values
		String[] values = availablePages
				.keySet()
				.toArray(new String[availablePages.size()]);
		Arrays.sort(values);

		List<String> valueSet = new ArrayList<String>(Arrays.asList(values));
		// Move home page to top of list
		valueSet.remove(homeActivity.getString(R.string.homePageName));
		// Example: titles B and A plus the home entry sort to [A, B, Home] and become [Home, A,
		// B]; if the saved start page is B's URL, the loop below yields [B, Home, A].
		valueSet.add(0, homeActivity.getString(R.string.homePageName));
		
		

		// Get the settings from Preferences
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		String selectedPage = preferences.getString("startPage", "/");
		// Moves the saved start page to index 0, the row setSingleChoiceItems checks first.
		// Breaking right after the remove keeps the for-each from stepping through a modified
		// list.
		for (String value : valueSet) {
			String url = availablePages.get(value);
			if (url != null && url.equals(selectedPage)) {
				// Move page to top
				valueSet.remove(value);
				valueSet.add(0, value);
				break;
			}
		}
		
		sValues = valueSet.toArray(new String[valueSet.size()]);

		DialogInterface.OnClickListener saveSetting = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
				// If OK is pressed without a tap, the index is still -1 and nothing new is stored.
				if (sValues.length > lastSelectedIndex && lastSelectedIndex >= 0) {
					editor.putString("startPage", 
							availablePages.get(sValues[lastSelectedIndex]));
				}
				editor.commit();
			}
		};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this.getContext(), android.R.layout.simple_spinner_dropdown_item, sValues);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		builder.setTitle(R.string.setStartPage);
		builder.setPositiveButton(android.R.string.ok, saveSetting);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				lastSelectedIndex = which;
			}
		});
		
		builder.show();
	}

	/**
	 * The unchanged size still triggers a rebuild, because the new group time is later than the
	 * last reload.
	 */
	public void PageListLoad(ArrayList<PageListManager.PageGroup> pageGroups) {
		post(new Runnable() {
				public void run() {
					display(_lastWidth, _lastHeight);
				}
			});
	}

	/**
	 * At the time the posted run executes, sets the drawable as background on every view
	 * registered for that URL; URLs no longer in the map are ignored.
	 */
	public void OnImageReady(String url, Drawable image) {
		final String readyUrl = url;
		final Drawable readyImage = image;
		post(new Runnable() {
				public void run() {
					ArrayList<ImageView> imageViews = imageRequests.get(readyUrl);

					if (imageViews != null) {
						for (int i = 0; i < imageViews.size(); i++) {
							imageViews.get(i).setBackgroundDrawable(readyImage);
						}
					}
				}
			});
	}
}
