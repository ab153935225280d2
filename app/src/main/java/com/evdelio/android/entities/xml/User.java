/*
 * Holds a user account parsed from an XML response, with the user's stations. startElement adds a
 * new Station to Stations for each station tag. endElement sends each id and name to that station
 * while inStationElement is set, and to the user otherwise. The parcel carries the id, email,
 * name, stations and the two account flags. Reads and writes share one order, with email before
 * name.
 */
package com.evdelio.android.entities.xml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class User extends XmlResponse implements Parcelable {

	public String Id = null;
	public String Name;
	public String Email;
	public ArrayList<Station> Stations;
	public ArrayList<GenreCategory> GenreCategories;
	public boolean IsAuthenticated = false;
	public boolean IsFacebookUser = false;
	public String mdc = "2";

	/**
	 * inStationElement is cleared when the station element ends, so an id or name outside a
	 * station describes the user.
	 */
	private boolean inStationElement = false;
	private boolean inAlbumArtElement = false;
	private Station station;

	public final static Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Stations starts empty so parsing can add to it at once.
	 */
	public User() {
		Stations = new ArrayList<Station>();
	}

	public User(Parcel p) {
		readFromParcel(p);
	}

	@Override
	public String toString() {
		return this.Email;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Email comes before Name here because writeToParcel writes them in that order; matching the
	 * order matters more than matching the field declarations.
	 */
	public void readFromParcel(Parcel in) {
		this.Id = in.readString();
		this.Email = in.readString();
		this.Name = in.readString();
		this.Stations = new ArrayList<Station>();
		in.readList(this.Stations, getClass().getClassLoader());
		this.IsAuthenticated = in.readInt() == 1 ? true : false;
		this.IsFacebookUser = in.readInt() == 1 ? true : false;

	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.Id);
		out.writeString(this.Email);
		out.writeString(this.Name);
		out.writeList(this.Stations);
		out.writeInt(this.IsAuthenticated ? 1 : 0);
		out.writeInt(this.IsFacebookUser ? 1 : 0);
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		contents.reset();
		// Each station is added to the list as it opens, and later tags fill in that same object.
		if (localName.equals("station")) {
			this.inStationElement = true;
			this.station = new Station();
			this.Stations.add(this.station);
		}
		if (localName.equals("album_art")) {
			this.inAlbumArtElement = true;
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// The user and each station share the id and name tag names, so the station flag alone
		// decides which object a value goes to.
		if (localName.equals("id") && !this.inStationElement) {
			this.Id = contents.toString();
		}
		if (localName.equals("id") && this.inStationElement) {
			this.station.Id = contents.toString();
		}

		if (localName.equals("name") && !this.inStationElement) {
			this.Name = contents.toString();
		}

		if (localName.equals("name") && this.inStationElement){
			this.station.Name = contents.toString();
		}

		if (localName.equals("image_url") && this.inStationElement) {
			this.station.imageUrl = contents.toString();
		}
		// The email is taken at any depth, so a later email tag overwrites an earlier one.
		if (localName.equals("email")) {
			this.Email = contents.toString();
		}
		// This writes to the most recently opened station, so an album_art section must appear
		// after at least one station tag.
		if (localName.equals("image_url") && this.inAlbumArtElement) {
			this.station.albumArt.add(contents.toString());
		}
		if (localName.equals("album_art")) {
			this.inAlbumArtElement = false;
		}
		if (localName.equals("station")) {
			this.inStationElement = false;
		}
	}
}
