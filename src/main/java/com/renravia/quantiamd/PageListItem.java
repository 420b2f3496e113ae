/*
 * Immutable holder of a label, an int picture value and a URL for one entry.
 */
package com.renravia.quantiamd;

public class PageListItem {
	public final String label;
	public final int picture;
	public final String url;

	PageListItem(String label, int picture, String url) {
		this.label = label;
		this.picture = picture;
		this.url = url;
	}
	
};
