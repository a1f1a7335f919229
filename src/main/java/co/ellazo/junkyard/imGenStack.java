/*
 * Last-in-first-out stack over an ArrayList whose end is the top; peek and pop return null instead
 * of throwing when empty.
 */
package co.ellazo.junkyard;

import java.util.ArrayList;

public class imGenStack<T>
{
	private ArrayList<T> items = new ArrayList<T>();
	
	public imGenStack()
	{
	}
	
	public imGenStack(imGenStack<T> thing)
	{
		this.copy(thing);
	}
	
	public int size()
	{
		return items.size();
	}
	
	public T peek()
	{
		T thing = null;
		int i = items.size()-1;
		if (i>=0)
		{
			thing = items.get(i);
		}
		return thing;			
	}
	
	public T pop()
	{
		T thing = null;
		int i = items.size()-1;
		if (i>=0)
		{
			thing = items.get(i);
			items.remove(i);
		}
		return thing;
	}
	
	public void push(T item)
	{
		items.add(item);	
	}
	
	public boolean contains(T item)
	{
		return items.contains(item);
	}
	
	public void clear()
	{
		items.clear();
	}
	
	/**
	 * Replaces the contents with the other stack's items in the same order, sharing the item
	 * objects rather than cloning them.
	 */
	public void copy(imGenStack<T> thing)
	{
		items.clear();
		for (int x=0;x<thing.size();x++)
		{
			items.add(thing.items.get(x));
		}
	}
}
