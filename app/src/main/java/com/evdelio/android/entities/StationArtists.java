/*
 * Collects a station's artists from an XML response. Each artist start tag appends a new Artist to
 * ArtistsList and makes it current, and the id, name and is_seed end tags fill in that current
 * artist. Only the error code, error message and the list itself travel through a Parcel;
 * currentArtist does not.
 */
package com.evdelio.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StationArtists extends XmlResponse implements Parcelable {
	public StationArtists() {
		ArtistsList = new ArrayList<Artist>();
	}
	public StationArtists(Parcel in) {
		readFromParcel(in);
	}
	public Artist currentArtist;
	public ArrayList<Artist> ArtistsList;
	public int describeContents() {
		return 0;
	}
	public void readFromParcel(Parcel in) {
		errorCode = in.readInt();
		errorMessage = in.readString();
		ArtistsList = new ArrayList<Artist>();
		in.readList(ArtistsList, getClass().getClassLoader());
	}
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(errorCode);
		out.writeString(errorMessage);
		out.writeList(ArtistsList);
	}
	public static final Parcelable.Creator<StationArtists> CREATOR = new Parcelable.Creator<StationArtists>() {
		public StationArtists createFromParcel(Parcel in) {
			return new StationArtists(in);
		}
		public StationArtists[] newArray(int size) {
			return new StationArtists[size];
		}
	};
	
	/**
	 * Only status 200 counts as success.
	 */
	public boolean isSuccess(int status) {
		this.status = status; 
		return (status == 200);
	}	
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
		contents.reset();
		if(localName.equals("artist")) {
			currentArtist = new Artist();
			ArtistsList.add(currentArtist);
			// first_seed is matched by name and value without regard to case, and it only ever
			// sets IsFirstSeed to true; any other value leaves it unchanged.
			for(int i = 0; i < attr.getLength(); i++)
			{
				if(attr.getLocalName(i).equalsIgnoreCase("first_seed")){
					if(attr.getValue(i).equalsIgnoreCase("true")) {
						currentArtist.IsFirstSeed = true;
					}
				}
			}
		}
	}
	  
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// id, name and is_seed must come after an artist start tag, because they write to
		// currentArtist, which is null until then.
		if(localName.equals("id")) { 
			currentArtist.Id = contents.toString();
		}
		if(localName.equals("name")) {
			currentArtist.Name = contents.toString();
		}
		if(localName.equals("is_seed")) {
			currentArtist.IsSeed = contents.toString().equalsIgnoreCase("true");
		}
		if(localName.equals("error")) {
			errorMessage = contents.toString();
		}
	}
	
}
