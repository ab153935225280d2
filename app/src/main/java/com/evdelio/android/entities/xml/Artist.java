/*
 * Holds one artist's profile. It is filled from XML through SAX callbacks and passed between
 * components as a Parcel. startElement clears the inherited contents buffer and raises context
 * flags for station, twitter, lyrics and album_art. endElement then stores the buffered text
 * either in an artist field or, while inSimilarStationElement is set, in the current Station
 * appended to SimilarStations. The same tag name can therefore land in different fields: url feeds
 * LyricsUrl or TwitterUrl depending on which flag is up.
 */
package com.evdelio.android.entities.xml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Artist extends XmlResponse implements Parcelable, IListItem
{
	public String Id;
	public String Name;
	public String ImageUrl;
	public String ProfileUrl;
	public String PicturesUrl;
	public String VideoUrl;
	public String Decades;
	public String Origin;
	public String Bio;
	public String LyricsFirstBit;
	public String LyricsUrl;
	public String TwitterTweet;
	public String TwitterUsername;
	public String TwitterUrl;
	public String FacebookUrl;
	public String AmazonUrl;
	public String ItunesUrl;
	
	public String StationId;
	
	public boolean IsSeed;
	public boolean IsFirstSeed;
	
	/**
	 * Filled in document order by startElement, one Station per station start tag; every
	 * constructor path leaves it non-null.
	 */
	public ArrayList<Station> SimilarStations;
	
	public Artist()
	{
		SimilarStations = new ArrayList<Station>();
	}
	
	public Artist(String id, String name)
	{
		Id = id;
		Name = name;
		SimilarStations = new ArrayList<Station>();
	}
	
	public Artist(Parcel in)
	{
		// readFromParcel creates SimilarStations itself, so this constructor needs no separate
		// initialisation.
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
	 * Reads values in exactly the order writeToParcel writes them; adding or moving a field means
	 * changing both methods in step, or every later value shifts into the wrong field.
	 */
	public void readFromParcel(Parcel in)
	{
		Id = in.readString();
		Name = in.readString();
		ImageUrl = in.readString();
		ProfileUrl = in.readString();
		PicturesUrl = in.readString();
		VideoUrl = in.readString();
		Decades = in.readString();
		Origin = in.readString();
		Bio = in.readString();
		LyricsFirstBit = in.readString();
		LyricsUrl = in.readString();
		TwitterTweet = in.readString();
		TwitterUsername = in.readString();
		TwitterUrl = in.readString();
		SimilarStations = new ArrayList<Station>();
		// readList appends into the list it is given, so a fresh list is created first; the class
		// loader of Artist lets the Parcel rebuild the list's elements.
		in.readList(SimilarStations, getClass().getClassLoader());
		
		// Booleans travel as ints: 1 means true and any other value means false.
		IsSeed = in.readInt() == 1;
		IsFirstSeed = in.readInt() == 1;
		
		StationId = in.readString();
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(Id);
		out.writeString(Name);
		out.writeString(ImageUrl);
		out.writeString(ProfileUrl);
		out.writeString(PicturesUrl);
		out.writeString(VideoUrl);
		out.writeString(Decades);
		out.writeString(Origin);
		out.writeString(Bio);
		out.writeString(LyricsFirstBit);
		out.writeString(LyricsUrl);
		out.writeString(TwitterTweet);
		out.writeString(TwitterUsername);
		out.writeString(TwitterUrl);
		out.writeList(SimilarStations);
		
		out.writeInt(IsSeed ? 1 : 0);
		out.writeInt(IsFirstSeed ? 1 : 0);
		
		out.writeString(StationId);
	}
	
	public static final Parcelable.Creator<Artist> CREATOR
			= new Parcelable.Creator<Artist>()
			{
				public Artist createFromParcel(Parcel in)
				{
					return new Artist(in);
				}

				public Artist[] newArray(int size)
				{
					return new Artist[size];
				}
			};
	
	/**
	 * Parser-only state: the Station currently being filled and the context flags set by
	 * startElement. None of it is written to the Parcel.
	 */
	private Station station;
	private boolean inSimilarStationElement = false;
	private boolean inTwitterElement = false;
	private boolean inLyricsElement = false;
	private boolean inAlbumArtElement = false;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException
	{
		// Cleared at every start tag, so at an end tag contents holds only what was gathered after
		// the most recent start tag.
		contents.reset();
		
        if (localName.equals("station"))
        {
        	inSimilarStationElement = true;
        	
        	// The station joins the list before its children are parsed, and later id, name and
        	// image_url end tags fill this same object.
        	station = new Station();
        	SimilarStations.add(station);
        }
        
        if (localName.equals("twitter"))
        	inTwitterElement = true;
        
        if (localName.equals("lyrics"))
        	inLyricsElement = true;
        
        if (localName.equals("album_art"))
        	inAlbumArtElement = true;
	}
	
	/**
	 * Runs every tag-name check in turn rather than stopping at the first match, so one end tag
	 * can set more than one field.
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if (localName.equals("twitter"))
			inTwitterElement = false;
		
		if (localName.equals("lyrics"))
			inLyricsElement = false;

        // Id
        if (localName.equals("id") && inSimilarStationElement)
        	station.Id = contents.toString();
        
        // The id, name and image_url tags are routed by inSimilarStationElement: while it is set
        // they go to the current station, otherwise to the artist itself.
        if (localName.equals("id") && !inSimilarStationElement)
        	Id = contents.toString();
    	    
        // Name
        if (localName.equals("name") && inSimilarStationElement)
        	station.Name = contents.toString();
        
        if (localName.equals("name") && !inSimilarStationElement)
        	Name = contents.toString();
	    
        // ImageUrl
        if (localName.equals("image_url") && inSimilarStationElement)
        	station.imageUrl = contents.toString();
        
        if (localName.equals("image_url") && !inSimilarStationElement)
        	ImageUrl = contents.toString();
        
        // Inside album_art this check passes together with the one just above, so one image_url
        // both overwrites station.imageUrl and is appended to station.albumArt. For example,
        // image_url tags a then b leave imageUrl = b and albumArt = [a, b].
        if (localName.equals("image_url") && inSimilarStationElement
        	&& inAlbumArtElement)
        	station.albumArt.add(contents.toString());
        
        if (localName.equals("album_art"))
        	inAlbumArtElement = false;

        // ProfileUrl
        if (localName.equals("artist_profile_url"))
        	ProfileUrl = contents.toString();
        
        // PicturesUrl
        if (localName.equals("artist_pictures_url"))
        	PicturesUrl = contents.toString();
        
        // VideoUrl
        if (localName.equals("artist_video_url"))
        	VideoUrl = contents.toString();
        
        // Decades
        if (localName.equals("decades"))
        	Decades = contents.toString();
        
        // Origin
        if (localName.equals("origin"))
        	Origin = contents.toString();
        
        // Bio
        if (localName.equals("bio"))
        	Bio = contents.toString();
	    
        // LyricsFirstBit
        if (localName.equals("first_bit") && inLyricsElement)
        	LyricsFirstBit = contents.toString();
	    
        // LyricsUrl
        if (localName.equals("url") && inLyricsElement)
        	LyricsUrl = contents.toString();
	    
        // TwitterTweet
        if (localName.equals("tweet") && inTwitterElement)
        	TwitterTweet = contents.toString();
	    
        // TwitterUsername
        if (localName.equals("username") && inTwitterElement)
        	TwitterUsername = contents.toString();
        
        // TwitterUrl
        if (localName.equals("url") && inTwitterElement)
        	TwitterUrl = contents.toString();
	}
}
