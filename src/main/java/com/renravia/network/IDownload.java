package com.renravia.network;

/**
 * The download interface.
 * Defines the common functions that downloads must implement.
 * Downloaded data is handed to a DownloadRequest.
 */
public interface IDownload {

	/**
	 * Adds the given request.
	 * @param request The DownloadRequest to add.
	 * @return True if the request is added, false if it is not.
	 */
	boolean addDownloadRequest(DownloadRequest request);

	/**
	 * Removes the given download request.
	 * @param request The DownloadRequest to remove.
	 */
    void removeDownloadRequest(DownloadRequest request);
	
	/**
	 * Gets the download progress (in bytes).
	 * @return The download progress (in bytes).
	 */
    int getDownloadProgress();
	
	/**
	 * Sets the needed percent.
	 * This is how much of the download needs to be complete before clients can read the downloaded stream.
	 * @param neededPercent The (0-1) needed percent of the download for the client can read the stream.
	 */
    void setNeededPercent(float neededPercent);
	
	/**
	 * Gets the data at the given offset with the max size.
	 * @param offset The target read location.
	 * @param maxSize The max amount that could be read.
	 * @return The actual data available (located at the offset and size maxSize or less).
	 */
    Data getData(int offset, int maxSize);

	/**
	 * Whether clients can read this download's stream immediately.
	 * @return Whether clients can read this download's stream immediately.
	 */
	boolean allowThreadReader();
	
}
