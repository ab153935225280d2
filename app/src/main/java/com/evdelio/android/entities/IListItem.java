/*
 * Id-and-name pair implemented by both Artist and GenreCategory.
 */
package com.evdelio.android.entities;

public interface IListItem {
	
	public String getId();

	public String getName();
	
}
