package com.evdelio.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Jango - GenreCategories<p>
 * Holds a list of GenreCategory objects for easy parceling between activities.
 */
public class GenreCategories extends XmlResponse implements Parcelable {
	
	/** ArrayList of GenreCategory objects holding genre category data from the Jango web service */
	public ArrayList<GenreCategory> CategoriesList;

	/** Used for Parcels */
	public static final Parcelable.Creator<GenreCategories> CREATOR = new Parcelable.Creator<GenreCategories>() {
        @Override
        public GenreCategories createFromParcel(Parcel in) {
            return new GenreCategories(in);
        }
        @Override
        public GenreCategories[] newArray(int size) {
            return new GenreCategories[size];
        }
    };
    
	/**
	 * Default constructor.
	 */
	public GenreCategories() {
		// The parser adds to this list, so it must exist before parsing starts.
		CategoriesList = new ArrayList<GenreCategory>();
	}
    
    /**
	 * Constructor that takes a Parcel object.
	 * 
	 * @param in
	 */
	public GenreCategories(Parcel in) {
        readFromParcel(in);
    }

	@Override
	public int describeContents() { return 0; }
	
	@SuppressWarnings("unchecked")
	public void readFromParcel(Parcel in) {
		errorCode = in.readInt();
		errorMessage = in.readString();
		// A fresh list is made because readList appends into the list it is given.
		CategoriesList = new ArrayList<GenreCategory>();
        // The class's loader is used so GenreCategory items can be recreated from the parcel.
        in.readList(CategoriesList, getClass().getClassLoader());
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(errorCode);
		out.writeString(errorMessage);
		out.writeList(CategoriesList);
    }
	
	@Override
	public boolean isSuccess(int statusCode) {
		status = statusCode;
		
		// Stores the code for callers; success means HTTP 200 only.
		return (statusCode == 200);
	}

	/**************************************************
	 *              XML Parsing Section               * 
	 **************************************************/

	/** Current genre category id and name */
	private GenreCategory currentCategory;

	/**
	 * OVERRIDE - startElement<p>
	 * Clears the temporary holding contents, and if this is the start
	 * of the <genre_category> element, initializes a new GenreCategory
	 * 
	 * @param namespaceURI
	 * @param localName
	 * @param qName
	 * @throws SAXException 
	 * @return void
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
		contents.reset();

		if (localName.equals("genre_category")) {
			currentCategory = new GenreCategory();
			// The category is added at its start tag and filled in by later end tags.
			CategoriesList.add(currentCategory);
		}
	}

	/**
	 * OVERRIDE - endElement<p>
	 * Sets the current category's id and name, or the error message.
	 * 
	 * @param namespaceURI
	 * @param localName
	 * @param qName
	 * @throws SAXException 
	 * @return void
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// An id or name before any genre_category element leaves currentCategory null and throws
		// here.
		if (localName.equals("id"))
			currentCategory.Id = contents.toString();
		
		if (localName.equals("name"))
			currentCategory.Name = contents.toString();
		
		if (localName.equals("error")) {
			errorMessage = contents.toString();
		}
	}

	/*************************************************
	 *			 End XML Parsing Section             *
	 *************************************************/
}
