/*
 * Holds a station's id, name, first-time flag and two mdc strings, sorts stations by name, and
 * passes them through Parcels in the order the fields are written.
 */
package com.evdelio.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class Station extends XmlResponse implements Parcelable, Comparable<Station> {
	public Station() {
	}
	/**
	 * id and name must be non-null; both are trimmed, so " Rock " is stored as "Rock".
	 */
	public Station(String id, String name) {
		Id = id.trim();
		Name = name.trim();
		IsFirstTime = true;
	}
	public Station(Parcel in) {
		readFromParcel(in);
	}
	public String Id;
	public String Name;
	public boolean IsFirstTime;
	public String mdcArtist;
	public String mdcSong;
	@Override
	public String toString() {
		return this.Name;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public void readFromParcel(Parcel in) {
		Id = in.readString();
		Name = in.readString();
		IsFirstTime = in.readInt() == 1;
		
		// MDC
		mdcArtist = in.readString();
		mdcSong = in.readString();
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(Id);
		out.writeString(Name);
		out.writeInt(IsFirstTime ? 1 : 0);
		
		// MDC
		out.writeString(mdcArtist);
		out.writeString(mdcSong);		
	}
	public static final Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
		public Station createFromParcel(Parcel in) {
			return new Station(in);
		}
		public Station[] newArray(int size) {
			return new Station[size];
		}
	};
	/**
	 * Accepts any 2xx status, e.g. 204, which is wider than Song's check.
	 */
	public boolean isSuccess(int status) {
		this.status = status;
		return (status >= 200 && status < 300);
	}
	/**
	 * Ignores case, so "jazz" and "Jazz" compare equal. A station with a null name sorts first.
	 * For a named station, a null other throws inside the try and so compares as 0.
	 */
	public int compareTo(Station other) {
		try {
			return this.Name == null ? -1 : other.Name == null ? 1 : this.Name.compareToIgnoreCase(other.Name);
		} catch (Exception e) {
			return 0;
		}
	}
	
}
