/*
 * Holds one track parsed from an XML response, together with its artist, station, an optional
 * notification and preroll ad details, and carries it between Android components as a Parcel.
 * Parsing runs through the SAX callbacks. startElement resets the text buffer and switches which
 * section is active, and endElement stores the collected text into a field chosen by both the tag
 * name and that section. readFromParcel and writeToParcel must list the fields in the same order,
 * because a Parcel stores no field names.
 */
package com.evdelio.android.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.evdelio.android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Song extends XmlResponse implements Parcelable {
	public Song() {
	}
	/**
	 * Builds a song that carries only an error code, leaving every other field at its default.
	 */
	public Song(int errorCode) {
		this.errorCode = errorCode;
	}
	public Song(Parcel in) {
		readFromParcel(in);
	}
	public String Id;
	public String Name;
	public Artist Artist;
	public Station Station;
	public byte[] AlbumImage;
	public String Mp3Url;
	public long FileLength;
	public int ElapsedTime;
	public int TotalTime;
	public int BufferPercent;
	public boolean IsAirplay = false;
	public boolean IsRatable;
	public boolean IsSeed;
	public boolean IsAirplayRated = false;
	public Notification Notification;
	
	// Preroll
	public boolean hasPreroll = false;
	public boolean doAd = false;
	public String PrerollClickUrl;
	public String PrerollAudioUrl;
	public String PrerollImageUrl;
	public byte[] PrerollImage;
	public String adPos;
	
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(this.Name);
		ret.append(" (");
		ret.append(this.Artist);
		ret.append(")");
		return ret.toString();
	}
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Reads the fields in exactly the order writeToParcel wrote them; a change to either method
	 * must be mirrored in the other, or every later field is read from the wrong position.
	 */
	public void readFromParcel(Parcel in) {
		errorCode = in.readInt();
		errorMessage = in.readString();
		Id = in.readString();
		Name = in.readString();
		Artist = in.readParcelable(getClass().getClassLoader());
		Station = in.readParcelable(getClass().getClassLoader());
		// The length is stored first so the array can be allocated at the written size before
		// readByteArray fills it.
		int numBytes = in.readInt();
		AlbumImage = new byte[numBytes];
		in.readByteArray(AlbumImage);
		Mp3Url = in.readString();
		FileLength = in.readLong();
		ElapsedTime = in.readInt();
		TotalTime = in.readInt();
		BufferPercent = in.readInt();
		// Booleans travel as ints: 1 reads back as true and any other value as false.
		IsAirplay = in.readInt() == 1;
		IsRatable = in.readInt() == 1;
		IsSeed = in.readInt() == 1;
		IsAirplayRated = in.readInt() == 1;
		Notification = in.readParcelable(getClass().getClassLoader());
		hasPreroll = in.readInt() == 1;
	    PrerollClickUrl = in.readString();
	    PrerollAudioUrl = in.readString();
	    PrerollImageUrl = in.readString();
		numBytes = in.readInt();
		PrerollImage = new byte[numBytes];
		in.readByteArray(PrerollImage);
		doAd = in.readInt() == 1;
		adPos = in.readString();
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(errorCode);
		out.writeString(errorMessage);
		out.writeString(Id);
		out.writeString(Name);
		// Nested parcelables are written with flag 0 and read back with this class's class loader.
		out.writeParcelable(Artist, 0);
		out.writeParcelable(Station, 0);
		out.writeInt(AlbumImage.length);
		out.writeByteArray(AlbumImage);
		out.writeString(Mp3Url);
		out.writeLong(FileLength);
		out.writeInt(ElapsedTime);
		out.writeInt(TotalTime);
		out.writeInt(BufferPercent);
		out.writeInt(IsAirplay ? 1 : 0);
		out.writeInt(IsRatable ? 1 : 0);
		out.writeInt(IsSeed ? 1 : 0);
		out.writeInt(IsAirplayRated ? 1 : 0);
		out.writeParcelable(Notification, 0);
		out.writeInt(hasPreroll ? 1 : 0);
		out.writeString(PrerollClickUrl);
		out.writeString(PrerollAudioUrl);
		out.writeString(PrerollImageUrl);
		out.writeInt(PrerollImage.length);
		out.writeByteArray(PrerollImage);
		out.writeInt(doAd ? 1 : 0);
		out.writeString(adPos);
	}
	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
		public Song createFromParcel(Parcel in) {
			return new Song(in);
		}
		public Song[] newArray(int size) {
			return new Song[size];
		}
	};	
	/**
	 * Records the status code and accepts only 200 and 201, so a 204, for example, counts as
	 * failure here even though Station accepts it.
	 */
	public boolean isSuccess(int status) {
		this.status = status; 
		return (status == 200 || status == 201);
	}	
	/**
	 * Section flags: at most one is true at a time. Only section start tags change them, and no
	 * end tag clears them, so a child tag is routed to the most recently opened section even after
	 * that section has closed.
	 */
	private boolean inArtistElement = false;
	private boolean inSongElement = false;
	private boolean inStationElement = false;
	private boolean inAirplayElement = false;
	private boolean inNotificationElement = false;
	private boolean inPrerollElement = false;
	  
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
		// Resetting here means endElement sees only the text that followed the latest start tag.
		contents.reset();
		if(localName.equals("artist")) {
			inArtistElement = true;
			inSongElement = false;
			inStationElement = false;
			inAirplayElement = false;
			inNotificationElement = false;
			inPrerollElement = false;
			// The artist and airplay sections share one Artist object, so the airplay links and
			// the artist's id and name end up together, whichever section comes first.
			if(Artist == null)
			{
				Artist = new Artist();
			}
		}
		if(localName.equals("song")) {
			inArtistElement = false;
			inSongElement = true;
			inStationElement = false;
			inAirplayElement = false;
			inNotificationElement = false;
			inPrerollElement = false;
		}
		if(localName.equals("station")) {
			inArtistElement = false;
			inSongElement = false;
			inStationElement = true;
			inAirplayElement = false;
			// Unlike Artist, each station section replaces any previous Station, and each
			// system_message section below starts a fresh Notification.
			Station = new Station();
			inNotificationElement = false;
			inPrerollElement = false;
		}
		if(localName.equals("airplay")) {
			inArtistElement = false;
			inSongElement = false;
			inStationElement = false;
			inAirplayElement = true;
			inNotificationElement = false;
			inPrerollElement = false;
			if(Artist == null) {
				Artist = new Artist();
			}
		}
		if(localName.equals("system_message")) {
			inArtistElement = false;
			inSongElement = false;
			inStationElement = false;
			inAirplayElement = false;
			inNotificationElement = true;
			inPrerollElement = false;
			Notification = new Notification();
		}
		if(localName.equals("preroll")) {
			inArtistElement = false;
			inSongElement = false;
			inStationElement = false;
			inAirplayElement = false;
			inNotificationElement = false;
			inPrerollElement = true;
			// hasPreroll is set as soon as the section opens, even if the section has no children.
			hasPreroll = true;
		}
	}
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// The same child tag maps to different fields depending on the active section. id and name
		// go to the artist, song or station; audio_url goes to the notification or preroll;
		// image_url goes to the artist or preroll. Each flag is set only where its target object
		// is created or kept, so these writes have an object to fill.
		if(localName.equals("facebook_url") && inAirplayElement) {
			Artist.FacebookUrl = contents.toString();
		}
		if(localName.equals("twitter_url") && inAirplayElement) {
			Artist.TwitterUrl = contents.toString();
		}
		if(localName.equals("itunes_url") && inAirplayElement) {
			Artist.ItunesUrl = contents.toString();
		}
		if(localName.equals("amazon_url") && inAirplayElement) {
			Artist.AmazonUrl = contents.toString();
		}
		if(localName.equals("location") && inAirplayElement) {
			Artist.Origin = contents.toString();
		}
		if(localName.equals("id") && inArtistElement) {
			Artist.Id = contents.toString();
		}
		if(localName.equals("name") && inArtistElement) {
			Artist.Name = contents.toString();
		}
		if(localName.equals("image_url") && inArtistElement) {
			Artist.ImageUrl = contents.toString();
		}
		if(localName.equals("id") && inSongElement) {
			Id = contents.toString();
		}
		if(localName.equals("name") && inSongElement) {
			Name = contents.toString();
		}
		if(localName.equals("url") && inSongElement) {
			Mp3Url = contents.toString();
		}
		if(localName.equals("id") && inStationElement) {
			Station.Id = contents.toString();
		}
		if(localName.equals("name") && inStationElement) {
			Station.Name = contents.toString();
		}
		if(localName.equals("artist_mdc") && inStationElement) {
			Station.mdcArtist = contents.toString();
		}
		if(localName.equals("song_mdc") && inStationElement) {
			Station.mdcSong = contents.toString();
		}
		// is_airplay, is_ratable, is_seed, do_ad, ad_pos and error are read whatever section is
		// active. Boolean values match "true" in any case and anything else becomes false, e.g.
		// "TRUE" gives true and "1" gives false.
		if(localName.equals("is_airplay")) {
			IsAirplay = contents.toString().equalsIgnoreCase("true");
		}
		if(localName.equals("is_ratable")) {
			IsRatable = contents.toString().equalsIgnoreCase("true");
		}
		if(localName.equals("is_seed")) {
			IsSeed = contents.toString().equalsIgnoreCase("true");
		}
		if(localName.equals("text") && inNotificationElement) {
			Notification.Text = contents.toString();
		}
		if(localName.equals("screen") && inNotificationElement) {
			Notification.Screen = contents.toString();
		}
		if(localName.equals("navigate") && inNotificationElement) {
			Notification.Navigate = contents.toString().equalsIgnoreCase("true");
		}
		if(localName.equals("audio_url") && inNotificationElement) {
			Notification.audioUrl = contents.toString();
		}
		// A non-numeric value such as "5s" falls back to no pause instead of aborting the parse.
		if(localName.equals("pause_duration") && inNotificationElement) {
			try {
			Notification.pauseDuration = Integer.parseInt(contents.toString());
			} catch (Exception e) {
				// Something stupid happened, don't pause at all
				Notification.pauseDuration = 0;
				Log.d("Song.endElement(): pause_duration is not numeric");
			}
		}
		
		if(localName.equals("click_url") && inPrerollElement) {
			PrerollClickUrl = contents.toString();
		}
		if(localName.equals("audio_url") && inPrerollElement) {
			PrerollAudioUrl = contents.toString();
		}
		if(localName.equals("image_url") && inPrerollElement) {
			PrerollImageUrl = contents.toString();
		}
		if(localName.equals("do_ad")) { 
			doAd = contents.toString().equalsIgnoreCase("true");
		}
		if(localName.equals("ad_pos")) { 
			adPos = contents.toString();
		}
		if(localName.equals("error")) {
			errorMessage = contents.toString();
		}
	}
}
