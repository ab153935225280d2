/*
 * Parses a user from an XML response, including the stations it lists, and carries it through
 * Parcels. Each station start tag appends a new Station. Inside that station, id and name end tags
 * fill the station; outside it, they fill the user's own Id and Name. email and error are taken at
 * any depth.
 */
package com.evdelio.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class User extends XmlResponse implements Parcelable {
	public User() {
		Stations = new ArrayList<Station>();
	}
	public User(Parcel in) {
		readFromParcel(in);
	}
	public String Id = null;
	public String Email;
	public String Name;
	/**
	 * Parsing never sets IsAuthenticated; only the Parcel round trip carries it.
	 */
	public boolean IsAuthenticated = false;
	public ArrayList<Station> Stations;
	private boolean inStationElement = false;
	private Station station;
	/**
	 * This constructor leaves Stations null, unlike the no-arg one.
	 */
	public User(int errorCode) {
		this.errorCode = errorCode;
	}
	@Override
	public String toString() {
		// Returns Email, which stays null until an email tag is parsed.
		return this.Email;
	}

	@Override
	public int describeContents() {
		return 0;
	}	
	
	/**
	 * Field order matches writeToParcel, with the station list between Name and IsAuthenticated;
	 * stations are restored as Station parcelables using this class's class loader.
	 */
	public void readFromParcel(Parcel in) {
		errorCode = in.readInt();
		errorMessage = in.readString();
		Id = in.readString();
		Email = in.readString();
		Name = in.readString();
		Stations = new ArrayList<Station>();
		in.readList(Stations, getClass().getClassLoader());
		IsAuthenticated = in.readInt() == 1;
	}
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(errorCode);
		out.writeString(errorMessage);
		out.writeString(Id);
		out.writeString(Email);
		out.writeString(Name);
		out.writeList(Stations);
		out.writeInt(IsAuthenticated ? 1 : 0);
	}
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}
		public User[] newArray(int size) {
			return new User[size];
		}
	};	
	/**
	 * 200, 201 and 202 count as success; any other status is still recorded but reported as
	 * failure.
	 */
	public boolean isSuccess(int status) {
		this.status = status; 
		return (status == 200 || status == 201 || status == 202);
	}	

	public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
		contents.reset();
		// inStationElement is cleared when the station ends, so a later id or name is the user's.
		if(localName.equals("station")) {
			inStationElement = true;
			station = new Station();
			Stations.add(station);
		}
	}
	  
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if(localName.equals("id") && !inStationElement) { 
			Id = contents.toString();
		}
		if(localName.equals("id") && inStationElement) { 
			station.Id = contents.toString();
		}
		if(localName.equals("name") && !inStationElement) {
			Name = contents.toString();
		}
		if(localName.equals("name") && inStationElement) {
			station.Name = contents.toString();
		}
		if(localName.equals("email")) { 
			Email = contents.toString();
		}
		if(localName.equals("error")) {
			errorMessage = contents.toString();
		}
		if(localName.equals("station")) {
			inStationElement = false;
		}
	}
	
}
