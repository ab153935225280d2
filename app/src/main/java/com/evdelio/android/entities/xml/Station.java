/*
 * Represents a station as a Parcelable value shared by the other response types. Those types fill
 * its public fields while parsing. compareTo orders stations by name without regard to case.
 */
package com.evdelio.android.entities.xml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Station extends XmlResponse implements Parcelable, Comparable<Station> {
	public String Id;
	public String Name;
	public boolean IsFirstTime;
	public String mdcArtist;
	public String mdcSong;
	public String imageUrl;
	public boolean tunedIn;
	public String genreId;
	public ArrayList<String> albumArt = new ArrayList<String>();
	public final static Parcelable.Creator<Station> CREATOR = new Parcelable.Creator<Station>() {
		public Station createFromParcel(Parcel in) {
			return new Station(in);
		}

		public Station[] newArray(int size) {
			return new Station[size];
		}
	};

	public Station() {

	}

	/**
	 * Both arguments must be non-null, since trim is called on each; stations built here are
	 * marked as first-time.
	 */
	public Station(String id, String name) {
		this.Id = id.trim();
		this.Name = name.trim();
		this.IsFirstTime = true;
	}

	public Station(Parcel p) {
		readFromParcel(p);
	}

	@Override
	public String toString() {
		return this.Name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in the same order writeToParcel writes; albumArt gets a fresh list before readList
	 * fills it.
	 */
	public void readFromParcel(Parcel in) {
		this.Id = in.readString();
		this.Name = in.readString();
		this.IsFirstTime = (in.readInt() == 1 ? true : false);
		this.mdcArtist = in.readString();
		this.mdcSong = in.readString();
		this.imageUrl = in.readString();
		this.genreId = in.readString();
		this.albumArt = new ArrayList<String>();
		in.readList(this.albumArt, getClass().getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.Id);
		out.writeString(this.Name);
		out.writeInt(this.IsFirstTime ? 1 : 0);
		out.writeString(this.mdcArtist);
		out.writeString(this.mdcSong);
		out.writeString(this.imageUrl);
		out.writeString(this.genreId);
		out.writeList(this.albumArt);
	}

	@Override
	public int compareTo(Station other) {
		try {
			return this.Name == null ? -1 : other.Name == null ? 1 : this.Name
					.compareToIgnoreCase(other.Name);
		} catch (Exception ex) {
			return 0;
		}
	}
}
