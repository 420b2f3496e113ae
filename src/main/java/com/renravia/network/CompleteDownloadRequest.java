/*
 * Collects a whole download into one byte array instead of streaming it, then passes the result to
 * a handler. The constructor stores the cache flag and handler before start begins the transfer.
 * receivedHeaders sizes the buffer from the reported length, handleNewData appends each chunk and
 * grows the buffer when needed, and finished or error forward the outcome to the handler after the
 * base class handles it.
 */
package com.renravia.network;

import java.util.Arrays;

/**
 * This is the same as DownloadRequest except that rather than 
 * streaming, we just return the complete data as a 
 * byte array
 *
 */
public class CompleteDownloadRequest extends DownloadRequest
{
	private String resource;
	private byte[] completeData;
	/**
	 * Position of the next free byte, which is also the count of bytes received so far.
	 */
	private int indexIntoData;
	private CompleteDownloadRequestHandler requestHandler;
	
	public CompleteDownloadRequest(
		String resourceName, 
		CompleteDownloadRequestHandler requestHandler)
	{
		this(resourceName, requestHandler, false);
	}
	
	public CompleteDownloadRequest(
		String resourceName, 
		CompleteDownloadRequestHandler requestHandler,
		boolean disregardCache)
	{
		super();
		this.disregardCache = disregardCache;
		this.requestHandler = requestHandler;
		this.initialize(resourceName);
		this.resource = resourceName;
		this.start();
	}
	
	public String getResource()
	{
		return this.resource;
	}
	
	@Override
	public void receivedHeaders(
		String mimeType, int length, String resolvedUrl, long expirationDate)
	{
		// A negative length gives an empty buffer that handleNewData grows chunk by chunk.
		this.completeData = new byte[Math.max(length, 0)];
		super.receivedHeaders(mimeType, length, resolvedUrl, expirationDate);
	}
	
	@Override
	protected boolean handleNewData(byte[] newData)
	{
		// Grows to exactly the size needed, e.g. 10 bytes held in a 10-byte buffer plus a 4-byte
		// chunk gives a 14-byte buffer.
		if (this.indexIntoData + newData.length > this.completeData.length)
			this.completeData = Arrays.copyOf(this.completeData, this.indexIntoData + newData.length);
		System.arraycopy(
			newData, 0, this.completeData, this.indexIntoData, newData.length);
		this.indexIntoData += newData.length;
		return true;
	}
	
	@Override
	public void finished()
	{
		super.finished();
		this.requestHandler.receiveCompleteData(completeData);
	}
	
	@Override
	public void error(Throwable e)
	{
		super.error(e);
		// Only the exception message reaches the handler.
		this.requestHandler.receiveError(e.getMessage());
	}
	
	public interface CompleteDownloadRequestHandler
	{
		public abstract void receiveCompleteData(byte[] completeData);
		public abstract void receiveError(String description);
	}

	
}
