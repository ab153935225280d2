package com.evdelio.android.entities.xml;

/**
 * Shared by items that list screens show by id and name.
 */
public interface IListItem
{
	/**
	 * Returns the Id
	 */
	public String getId();

	/**
	 * Returns the Name
	 */
	public String getName();
}
