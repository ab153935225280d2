package com.evdelio.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Genre category holding an id/name pair.
 */
public class GenreCategory implements Parcelable, IListItem {
	
	/** Category's ID */
	public String Id;
	
	/** Category's name */
	public String Name;

	/** Used for Parcels */
	public static final Parcelable.Creator<GenreCategory> CREATOR = new Parcelable.Creator<GenreCategory>() {
        @Override
        public GenreCategory createFromParcel(Parcel in) {
            return new GenreCategory(in);
        }
        @Override
        public GenreCategory[] newArray(int size) {
            return new GenreCategory[size];
        }
    };
    
	/**
	 * Default constructor.
	 */
	public GenreCategory() {
		
	}
    
	/**
	 * Constructor that takes a Parcel object.
	 * 
	 * @param in
	 */
	public GenreCategory(Parcel in) {
        // Reads the two strings in the order writeToParcel writes them.
        readFromParcel(in);
    }
	
	/**
	 * Constructor.
	 * 
	 * @param categoryId
	 * @param categoryName
	 */
	public GenreCategory(String categoryId, String categoryName) {
		this.Id = categoryId;
		this.Name = categoryName;
	}

	@Override
	public String getId() { return this.Id; }
	
	@Override
	public String getName() { return this.Name; }
	
	@Override
	public int describeContents() { return 0; }

	public void readFromParcel(Parcel in) {
		Id = in.readString();
		Name = in.readString();
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order Id then Name must match readFromParcel.
		out.writeString(Id);
		out.writeString(Name);
    }
}
