package com.evdelio.android.entities;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Jango - Artist<p>
 * Represents an artist returned from Jango.
 */
public class Artist extends XmlResponse implements Parcelable, IListItem {
	
	/** ID of the artist on Jango */
	public String Id;
	
	/** Name of the artist returned from Jango */
	public String Name;
	
	/** Artist's image URL */
	public String ImageUrl;
	
	/** Artist's profile URL */
	public String ProfileUrl;
	
	/** Artist's pictures URL */
	public String PicturesUrl;
	
	/** Artist's video URL */
	public String VideoUrl;
	
	
	/** Amazon URL */
	public String AmazonUrl;
	
	/** iTunes URL */
	public String ItunesUrl;
	
	/** Facebook URL */
	public String FacebookUrl;
	
	/** Twitter URL */
	public String TwitterUrl;
	
	/** BOOLEAN - Is the current artist a seed for a station? */
	public boolean IsSeed;
	
	/** BOOLEAN - Is the current artist the first seed for a station? */
	public boolean IsFirstSeed;
	
	public String Decades;
	public String Origin;
	public String Bio;
	public Bundle SimilarArtists;

	/** Used for Parcels */
	public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }
        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
    
	/**
	 * Default constructor.
	 */
	public Artist() {
		SimilarArtists = new Bundle();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param id
	 * @param name
	 */
	public Artist(String id, String name) {
		this.Id = id;
		this.Name = name;
		this.SimilarArtists = new Bundle();
	}
	
	/**
	 * Fields must be read in exactly the order writeToParcel writes them.
	 */
	public Artist(Parcel in) {
        readFromParcel(in);
    }
	
	@Override
	public String getId() { return this.Id; }
	
	@Override
	public String getName() { return this.Name; }

	@Override
	public int describeContents() { return 0; }

	/**
	 * Order must match writeToParcel: error code and message, seven strings, the similar artists
	 * bundle, then the two seed flags.
	 */
	public void readFromParcel(Parcel in) {
		errorCode = in.readInt();
		errorMessage = in.readString();
		Id = in.readString();
		Name = in.readString();
		ImageUrl = in.readString();
		ProfileUrl = in.readString();
		PicturesUrl = in.readString();
		VideoUrl = in.readString();
		Decades = in.readString();
		Origin = in.readString();
		Bio = in.readString();
		// The class's own loader is passed so the bundle's contents can be unparceled.
		SimilarArtists = in.readBundle(getClass().getClassLoader());
		// Booleans travel as ints; only 1 reads as true.
		IsSeed = (in.readInt() == 1) ? true : false;
		IsFirstSeed = (in.readInt() == 1) ? true : false;
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(errorCode);
		out.writeString(errorMessage);
		out.writeString(Id);
		out.writeString(Name);
		out.writeString(ImageUrl);
		out.writeString(ProfileUrl);
		out.writeString(PicturesUrl);
		out.writeString(VideoUrl);
		out.writeString(Decades);
		out.writeString(Origin);
		out.writeString(Bio);
		out.writeBundle(SimilarArtists);
		// Written as 1 or 0 because Parcel has no plain boolean writer here.
		out.writeInt((IsSeed) ? 1 : 0);
		out.writeInt((IsFirstSeed) ? 1 : 0);
    }
	
	/** Has Jango returned successful response? */
	@Override
	public boolean isSuccess(int statusCode) {
		// Records the status even on failure; only HTTP 200 counts as success.
		this.status = statusCode;
		
		return (statusCode == 200);
	}
	
	/********************** XML Parsing Section Goes Here **********************/

	/** Keeps track of the current similar artist */
	private String currentSimilarArtistId;
	
	/** Keeps track of the current similar artist's name */
	private String currentSimilarArtistName;
	
	/** Is the parser currently parsing the similars element? */
	private boolean inSimilarsElement = false;
	
	/**
	 * OVERRIDE - startElement<p>
	 * Clears the temporary contents and notes when the 'similars' element
	 * is reached.
	 * 
	 * @param namespaceURI
	 * @param localName
	 * @param qName
	 * @throws SAXException 
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
		// Text is collected per element, so it is cleared at every start tag.
		contents.reset();

		if (localName.equals("similars")) {
			// The flag is never reset, so every id or name after the similars element opens is
			// treated as a similar artist's.
			inSimilarsElement = true;
		}
	}
	
	/**
	 * OVERRIDE - endElement<p>
	 * Called at the end of an element. Stores the artist's fields, and adds
	 * each similar artist's ID and name to SimilarArtists.
	 * 
	 * @param namespaceURI
	 * @param localName
	 * @param qName
	 * @throws SAXException 
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// The same id and name tags mean different things inside and outside similars, so each
		// pair is split on the flag.
		if (localName.equals("id") && inSimilarsElement) {
			this.currentSimilarArtistId = this.contents.toString();
		}
		
		if (localName.equals("id") && !inSimilarsElement) {
			Id = this.contents.toString();
		}
		
		if (localName.equals("name") && inSimilarsElement) {
			this.currentSimilarArtistName = this.contents.toString();
		}
		
		if (localName.equals("name") && !inSimilarsElement) {
			Name = this.contents.toString();
		}
		
		if (localName.equals("artist") && inSimilarsElement) {
			// Keyed by id, so a repeated similar artist id keeps only its last name.
			SimilarArtists.putString(this.currentSimilarArtistId, this.currentSimilarArtistName);
		}
		
		if (localName.equals("image_url")) {
			ImageUrl = this.contents.toString();
		}
		
		if (localName.equals("artist_profile_url")) {
			ProfileUrl = this.contents.toString();
		}
		
		if (localName.equals("artist_pictures_url")) {
			PicturesUrl = this.contents.toString();
		}
		
		if (localName.equals("artist_video_url")) {
			VideoUrl = this.contents.toString();
		}
		
		if (localName.equals("decades")) {
			Decades = this.contents.toString();
		}
		
		if (localName.equals("origin")) {
			Origin = this.contents.toString();
		}
		
		if (localName.equals("bio")) {
			Bio = this.contents.toString();
		}
		
		if (localName.equals("error")) {
			errorMessage = this.contents.toString();
		}
	}
}
