/*
 * Ring buffer of the last ten values: each call overwrites the oldest slot and returns the mean of
 * the filled slots.
 */
package com.ixsafen;

/**
 * smooths a stream of values: the mean of the most recent values over a fixed window
 */
public class DigitalAverage
{
	private static final int WINDOW = 10;
	private final float[] _values = new float[WINDOW];
	private int _count;
	private int _next;
	
	
	/**
	 * takes the newest value and returns the mean of the values in the window
	 */
	public float average( float value )
	{
		_values[_next] = value;
		_next = ( _next + 1 ) % WINDOW;
		if( _count < WINDOW )
			_count++;
		
		float sum = 0;
		// Slots fill from index 0 before wrapping, so indices below _count are exactly the filled
		// ones.
		for( int i = 0; i < _count; i++ )
			sum += _values[i];
		return sum / _count;
	}
}
