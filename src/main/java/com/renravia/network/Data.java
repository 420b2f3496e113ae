package com.renravia.network;

public class Data
{
	public static final Data Empty = new Data();

	private byte[] data;
	private int startOffset;
	private int length;

	Data() { }

	public Data(int length)
	{
		this.length = length;
	}

	Data(byte[] data)
	{
		this.data = data;
		this.length = data.length;
	}

	Data(byte[] data, int startOffset, int length)
	{
		this.data = data;
		this.startOffset = startOffset;
		this.length = length;
	}

	synchronized public byte[] getBytes()
	{
		if (data == null) data = new byte[length];
		if (length == 0)
		{
			return new byte[0];
		} else if (startOffset == 0 && length == data.length)
		{
			// If someone asks for an entire array, return the whole array instead of copying.
			return data;
		}

		byte[] dst = new byte[length];
		System.arraycopy(data, startOffset, dst, 0, length);

		// Keep the new array to avoid copying again for successive calls.
		data = dst;
		startOffset = 0;
		return data;
	}
	
	synchronized public byte[] getBytes(int startOffset, int length)
	{
		if (data == null) data = new byte[this.length];
		byte[] dst = new byte[length];
		System.arraycopy(data, this.startOffset + startOffset, dst, 0, length);
		return dst;
	}

	public int length()
	{
		return length;
	}
}
