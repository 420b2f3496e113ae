/*
 * ArrayList whose contains, indexOf and lastIndexOf call equals on each stored element with the
 * searched object as argument, which is the reverse of the order ArrayList itself uses. A null
 * element makes a search throw NullPointerException when it is reached.
 */
package com.renravia.quantiamd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class QArrayList<E> extends ArrayList<E>
{
	private static final long serialVersionUID = -6615956257384310210L;

	public QArrayList(int capacity)
	{
		super(capacity);
	}
	
	public QArrayList()
	{
	}
	
	public QArrayList(Collection<? extends E> collection)
	{
		super(collection);
	}
	
	@Override
	public boolean contains(Object object)
	{
		// Stops at the first element whose equals accepts the object.
		Iterator<E> li = listIterator();
		while(li.hasNext())
		{
			if(li.next().equals(object))
				return true;
		}
		return false;
	}
	
	/*
	 * Compares using the equals method of the stored elements
	 */
	@Override
	public int indexOf(Object object)
	{
		int len = size();
		for (int i = 0; i < len; i++)
			if (get(i).equals(object))
				return i;
		return -1;
	}
	
	/*
	 * Search lastIndexOf in reverse
	 */
	@Override
	public int lastIndexOf(Object object)
	{
		int len = size();
		// Scans from the end, so in [a, b, a] searching for a returns 2.
		for (int i = len-1; i >= 0; i--)
			if (get(i).equals(object))
				return i;
		return -1;
	}
}
