/*
 * Index-based iterator over an element's content snapshot, shared with comment handlers so they
 * consume following siblings; remove only nulls the slot.
 */
package com.lanvezo.pas.content.commons.util.webservice.inputHandling;

import java.util.Iterator;

class ArrayIterator implements Iterator {
	Object[] source;
	int count;
	
	public ArrayIterator (Object[] in)
	{
		this.source = in;
		this.count = -1;
	}
	
	public Object next() {
		count++;
		return source[count];
	}

	public void remove() {
		source[count] = null;
	}

	public boolean hasNext() {
		return (count + 1) < source.length;
	}
}
