/*
 * Collects genre categories from an XML response and carries them across a Parcel. Each
 * genre_category start tag appends a fresh GenreCategory and makes it current. Later id and name
 * end tags write the buffered text into that current one.
 */
package com.evdelio.android.entities.xml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GenreCategories extends XmlResponse implements Parcelable
{
	public ArrayList<GenreCategory> CategoriesList;
	
	public GenreCategories()
	{
		CategoriesList = new ArrayList<GenreCategory>();
	}
	
	public GenreCategories(Parcel in)
	{
		readFromParcel(in);
	}
	
	public int describeContents()
	{
		return 0;
	}

	public void readFromParcel(Parcel in)
	{
		CategoriesList = new ArrayList<GenreCategory>();
		// readList appends into the given list, so a new one is created first; the class loader
		// lets it rebuild the GenreCategory elements.
		in.readList(CategoriesList, getClass().getClassLoader());
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeList(CategoriesList);
	}

	public static final Parcelable.Creator<GenreCategories> CREATOR
			= new Parcelable.Creator<GenreCategories>()
			{
				public GenreCategories createFromParcel(Parcel in)
				{
					return new GenreCategories(in);
				}

				public GenreCategories[] newArray(int size)
				{
					return new GenreCategories[size];
				}
			};

	/**
	 * Parser-only state, not written to the Parcel; it stays null until the first genre_category
	 * start tag.
	 */
	private GenreCategory currentCategory;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException
	{
		contents.reset();
		
        if (localName.equals("genre_category"))
        {
        	currentCategory = new GenreCategory();
        	CategoriesList.add(currentCategory);
        }
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
        // Every id or name end tag must come after a genre_category start tag, because
        // currentCategory is null until then. A second id within one category overwrites the
        // first.
        if (localName.equals("id"))
        	currentCategory.Id = contents.toString();
	    
        if (localName.equals("name"))
        	currentCategory.Name = contents.toString();
	}
}
