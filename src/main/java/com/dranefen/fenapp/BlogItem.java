/*
 * Holds one blog list entry: title, index and whether it is available offline.
 */
package com.dranefen.fenapp;

public class BlogItem{
	public String title;
	public int index;
	public boolean offline = false;
	@Override
	public String toString() {
		return String.valueOf(index)+"  "+title+"(off "+String.valueOf(offline)+")";
	}
	
}
