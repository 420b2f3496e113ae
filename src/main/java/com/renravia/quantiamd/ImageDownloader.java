/*
 * Keeps an in-memory map from URL to decoded Drawable and at most one outstanding
 * CompleteDownloadRequest per URL, reporting images through a single handler. getImage answers
 * from the map at once, ignores a URL already in flight, or adds a request whose completion
 * callback decodes, caches, notifies and then removes the request; errors only remove it. Every
 * access to the map and list is synchronized on the downloader.
 */
package com.renravia.quantiamd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renravia.network.CompleteDownloadRequest;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

// This class downloads and stores images, contacing the interested caller when the image is ready
// It can also do cancels of outstanding requests
public class ImageDownloader {
	
	public static interface ImageDownloaderHandler {
		public void OnImageReady(String imageName, Drawable image);
	}
	
	/**
	 * A Hashtable, so neither the URL key nor the image may be null.
	 */
	private Dictionary<String, Drawable> images = new Hashtable<String, Drawable>();
	/**
	 * In-flight requests, searched by getResource() to avoid downloading the same URL twice.
	 */
	private ArrayList<CompleteDownloadRequest> downloadRequests = new ArrayList<CompleteDownloadRequest>();
	
	private ImageDownloaderHandler imageDownloadHandler;

	public ImageDownloader(ImageDownloaderHandler imageDownloadHandler){
		this.imageDownloadHandler = imageDownloadHandler;
	}


	/**
	 * Returns true only if at least one request was outstanding.
	 */
	public synchronized boolean cancelAll() {
		boolean didCancel = false;
		for (int i=0; i<downloadRequests.size(); i++) {
			downloadRequests.get(i).cancel();
			didCancel = true;
		}
		downloadRequests.clear();
		return didCancel;
	}


	/**
	 * For a cached URL the handler is called synchronously, while this lock is held; a second
	 * request for a URL in flight gets no separate callback, only the one OnImageReady when the
	 * download ends.
	 */
	public synchronized void getImage(final String url) {

		// Intercept in the dictionary
		if (images.get(url) != null) {
			imageDownloadHandler.OnImageReady(url, images.get(url));
			return;
		}
		
		// If we're already busy downloading
		for (int i=0; i<downloadRequests.size(); i++) {
			if (url.equals(downloadRequests.get(i).getResource())) {
				// Already downloading, just return
				return;
			}
		}

		downloadRequests.add(new CompleteDownloadRequest(url, new CompleteDownloadRequest.CompleteDownloadRequestHandler() {

			public void receiveCompleteData(byte[] data) {
				synchronized (ImageDownloader.this) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					Drawable drawable = new BitmapDrawable(bitmap);
					images.put(url, drawable);
					imageDownloadHandler.OnImageReady(url, drawable);
					for (int i=0; i< downloadRequests.size(); i++) {
						if (url.equals(downloadRequests.get(i).getResource())) {
							downloadRequests.remove(i);
							// Stepping back one index re-checks the slot the removal shifted into;
							// with [A, A], removing index 0 moves the second A there.
							i--;
						}
					}
				}
			}

			// No handler call on error, and the request is removed, so a later getImage for that
			// URL starts a new download.
			public void receiveError(String error) {
				synchronized (ImageDownloader.this) {
					for (int i=0; i<downloadRequests.size(); i++) {
						if (url.equals(downloadRequests.get(i).getResource())) {
							downloadRequests.remove(i);
							i--;
						}
					}
				}
			}
		}));
	}

}
