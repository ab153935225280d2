/*
 * Holds one genre category's id and name, as filled in by GenreCategories during parsing, and
 * exposes them through IListItem.
 */
package com.evdelio.android.entities.xml;

import android.os.Parcel;
import android.os.Parcelable;

public class GenreCategory implements Parcelable, IListItem
{
	public String Id;
	public String Name;
	
	public GenreCategory() {}
	
	public GenreCategory(String id, String name)
	{
		Id = id;
		Name = name;
	}
	
	public GenreCategory(Parcel in)
	{
		readFromParcel(in);
	}
	
	public String getId()
	{
		return Id;
	}

	public String getName()
	{
		return Name;
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * Must read Id then Name, the order writeToParcel writes them; swapping either side swaps the
	 * two values.
	 */
	public void readFromParcel(Parcel in)
	{
		Id = in.readString();
		Name = in.readString();
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(Id);
		out.writeString(Name);
	}

	public static final Parcelable.Creator<GenreCategory> CREATOR
			= new Parcelable.Creator<GenreCategory>()
			{
				public GenreCategory createFromParcel(Parcel in)
				{
					return new GenreCategory(in);
				}

				public GenreCategory[] newArray(int size)
				{
					return new GenreCategory[size];
					
				}
			};
}
