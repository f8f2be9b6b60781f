/*
 * Discards all written bytes and only counts them, so writing data through it measures the data's
 * length. addLength adds bytes counted elsewhere, and getSize returns the running total.
 */
package com.welrevia.android.bestshot.util;

import java.io.IOException;
import java.io.OutputStream;

public class DumyOutputStream extends OutputStream
{
	private long size = 0;
	
	@Override
	public void write(int oneByte) throws IOException 
	{
		size++;
	}
	
	@Override
	public void write(byte[] buffer) throws IOException 
	{
		// Counts the whole array at once; offset and count are used only by the three-argument
		// form.
		size += buffer.length;
	}
	
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException 
	{
		size += count;
	}
	
	public void addLength(long len)
	{
		size += len;
	}
	
	public long getSize()
	{
		return size;
	}
}
