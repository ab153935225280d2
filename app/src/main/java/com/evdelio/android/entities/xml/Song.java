/*
 * Holds one playable track decoded from an XML response, and carries it between Android components
 * as a Parcelable. Parsing runs through the SAX callbacks. startElement picks the current section
 * (artist, song, station, airplay, system_message or preroll) and creates the child objects that
 * section fills. endElement copies the text of each closing tag into the field that section owns.
 * A section flag stays set until another section tag opens, so the same tag name can land in
 * different fields. writeToParcel and readFromParcel must keep the same field order, because the
 * parcel carries no field names.
 */
package com.evdelio.android.entities.xml;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.evdelio.android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Song extends XmlResponse implements Parcelable {

	public String Id;
	public String Name;

	public Artist Artist;
	public Station Station;

	public Bitmap AlbumImage;
	public String AudioUrl;
	public boolean IsAirplay = false;
	public boolean IsRatable;
	public boolean IsSeed;
	public boolean IsRated = false;
	public long FileLength;
	public int ElapsedTime;
	public int TotalTime;
	public int BufferPercent;
	/**
	 * Android uses this to rebuild a Song through the Parcel constructor, so every field must come
	 * back in the order writeToParcel wrote it.
	 */
	public final static Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
		public Song createFromParcel(Parcel in) {
			return new Song(in);
		}

		public Song[] newArray(int size) {
			return new Song[size];
		}
	};

	/**
	 * At most one of these six flags is true at a time; each section tag in startElement sets its
	 * own flag and clears the other five.
	 */
	private boolean inArtistElement = false;
	private boolean inSongElement = false;
	private boolean inStationElement = false;
	private boolean inAirplayElement = false;
	private boolean inNotificationElement = false;
	private boolean inPrerollElement = false;
	/**
	 * Set to true by a preroll start tag and never reset by parsing, so it records that a preroll
	 * section appeared at least once.
	 */
	public boolean hasPreroll = false;
	public String PrerollClickUrl;
	public String PrerollAudioUrl;
	public String PrerollImageUrl;

	public byte[] PrerollImage;

	/**
	 * Starts true and becomes false only when a usa tag holds text other than "true", compared
	 * ignoring case.
	 */
	public boolean inUSA = true;
	
	public com.evdelio.android.entities.xml.Notification Notification;

	public Song() {

	}

	public Song(Parcel p) {
		readFromParcel(p);
	}

	@Override
	public String toString() {
		return this.Name + " (" + this.Artist + ")";
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; swapping any two reads would
	 * shift every later value.
	 */
	public void readFromParcel(Parcel in) {
		Id = in.readString();
		Name = in.readString();
		Artist = in.readParcelable(getClass().getClassLoader());
		Station = in.readParcelable(getClass().getClassLoader());
		AlbumImage = in.readParcelable(getClass().getClassLoader());
		AudioUrl = in.readString();
		this.FileLength = in.readLong();

		this.ElapsedTime = in.readInt();
		this.TotalTime = in.readInt();
		this.BufferPercent = in.readInt();

		// Booleans travel as ints, and any value other than 1 reads back as false.
		this.IsAirplay = ((in.readInt() == 1) ? true : false);
		this.IsRatable = (in.readInt() == 1 ? true : false);
		this.IsSeed = (in.readInt() == 1 ? true : false);
		this.IsRated = (in.readInt() == 1 ? true : false);
		Notification = in.readParcelable(getClass().getClassLoader());
		this.hasPreroll = (in.readInt()==1?true:false);
		this.PrerollClickUrl = in.readString();
		this.PrerollAudioUrl = in.readString();
		this.PrerollImageUrl = in.readString();
		// The length written before the bytes lets the array be allocated at the exact size, which
		// readByteArray requires; an empty array comes back for a Song whose preroll image was
		// null when written.
		int iLength = in.readInt();
		this.PrerollImage = new byte[iLength];
		in.readByteArray(this.PrerollImage);
		this.inUSA = (in.readInt()==1?true:false);
	}

	/**
	 * Field order here is the contract readFromParcel depends on; any new field must be added at
	 * the same position in both methods.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.Id);
		out.writeString(this.Name);
		out.writeParcelable(this.Artist, 0);
		out.writeParcelable(this.Station, 0);
		out.writeParcelable(this.AlbumImage, 0);
		out.writeString(this.AudioUrl);
		out.writeLong(this.FileLength);

		out.writeInt(this.ElapsedTime);
		out.writeInt(this.TotalTime);
		out.writeInt(this.BufferPercent);

		out.writeInt(this.IsAirplay ? 1 : 0);
		out.writeInt(this.IsRatable ? 1 : 0);
		out.writeInt(this.IsSeed ? 1 : 0);
		out.writeInt(this.IsRated ? 1 : 0);

		out.writeParcelable(this.Notification, 0);
		out.writeInt(this.hasPreroll?1:0);
		out.writeString(this.PrerollClickUrl);
		out.writeString(this.PrerollAudioUrl);
		out.writeString(this.PrerollImageUrl);
		// A Song that was only parsed never sets PrerollImage, so a null image is written as an
		// empty array.
		byte[] prerollImage = (this.PrerollImage == null) ? new byte[0] : this.PrerollImage;
		out.writeInt(prerollImage.length);
		out.writeByteArray(prerollImage);
		out.writeInt(this.inUSA?1:0);
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Clearing the shared contents buffer at each opening tag means endElement reads only the
		// text gathered since the latest start tag.
		contents.reset();
		if (localName.equals("artist")) {
			this.inArtistElement = true;
			this.inSongElement = false;
			this.inStationElement = false;
			this.inAirplayElement = false;
			this.inNotificationElement = false;
			this.inPrerollElement = false;
			// The Artist is created only if missing, so the artist and airplay sections fill the
			// same object; for example, the name can come from artist and the facebook_url from
			// airplay.
			if (this.Artist == null) {
				this.Artist = new com.evdelio.android.entities.xml.Artist();
			}
		}
		if (localName.equals("song")) {
			this.inArtistElement = false;
			this.inSongElement = true;
			this.inStationElement = false;
			this.inAirplayElement = false;
			this.inNotificationElement = false;
			this.inPrerollElement = false;
		}
		if (localName.equals("station")) {
			this.inArtistElement = false;
			this.inSongElement = false;
			this.inStationElement = true;
			this.inAirplayElement = false;
			// Unlike Artist, a new Station replaces any earlier one each time a station tag opens.
			Station = new Station();
			this.inNotificationElement = false;
			this.inPrerollElement = false;
		}

		if (localName.equals("airplay")) {
			this.inArtistElement = false;
			this.inSongElement = false;
			this.inStationElement = false;
			this.inAirplayElement = true;
			this.inNotificationElement = false;
			this.inPrerollElement = false;
			if (this.Artist == null) {
				this.Artist = new com.evdelio.android.entities.xml.Artist();
			}
		}	
		
		if (localName.equals("system_message")) {
			this.inArtistElement = false;
			this.inSongElement = false;
			this.inStationElement = false;
			this.inAirplayElement = false;
			this.inNotificationElement = true;
			this.inPrerollElement = false;
			// Each system_message replaces the previous Notification, so only the last one in the
			// response is kept.
			this.Notification = new com.evdelio.android.entities.xml.Notification();
		}		
		
		if (localName.equals("preroll")) {
			this.inArtistElement = false;
			this.inSongElement = false;
			this.inStationElement = false;
			this.inAirplayElement = false;
			this.inNotificationElement = false;
			this.inPrerollElement = true;
			this.hasPreroll = true;
		}			
	}

	/**
	 * Routes each closing tag by name and current section flag; a name such as id, name, url,
	 * audio_url or image_url means different fields depending on which section opened last.
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// These airplay tags write into Artist, which startElement guarantees exists once an
		// airplay section has begun.
		if (localName.equals("facebook_url") && inAirplayElement) {
			this.Artist.FacebookUrl = contents.toString();
		}
		if (localName.equals("twitter_url") && inAirplayElement) {
			this.Artist.TwitterUrl = contents.toString();
		}
		if (localName.equals("itunes_url") && inAirplayElement) {
			this.Artist.ItunesUrl = contents.toString();
		}
		if (localName.equals("amazon_url") && inAirplayElement) {
			this.Artist.AmazonUrl = contents.toString();
		}
		if (localName.equals("location") && inAirplayElement) {
			this.Artist.Origin = contents.toString();
		}
		if (localName.equals("id") && inArtistElement) {
			this.Artist.Id = contents.toString();
		}
		if (localName.equals("name") && inArtistElement) {
			this.Artist.Name = contents.toString();
		}
		if (localName.equals("image_url") && inArtistElement) {
			this.Artist.ImageUrl = contents.toString();
		}
		if (localName.equals("id") && inSongElement) {
			this.Id = contents.toString();
		}
		if (localName.equals("name") && inSongElement) {
			this.Name = contents.toString();
		}
		if (localName.equals("url") && inSongElement) {
			this.AudioUrl = contents.toString();
		}
		if (localName.equals("id") && inStationElement) {
			this.Station.Id = contents.toString();
		}
		if (localName.equals("name") && inStationElement) {
			this.Station.Name = contents.toString();
		}
		if (localName.equals("artist_mdc") && inStationElement) {
			this.Station.mdcArtist = contents.toString();
		}
		if (localName.equals("song_mdc") && inStationElement) {
			this.Station.mdcSong = contents.toString();
		}
		// These flags, like usa below, are read whatever section is current, and only the exact
		// text "true", ignoring case, gives true.
		if (localName.equals("is_airplay")){
			this.IsAirplay = contents.toString().equalsIgnoreCase("true");
		}
		if (localName.equals("is_ratable")){
			this.IsRatable = contents.toString().equalsIgnoreCase("true");
		}
		if (localName.equals("is_seed")){
			this.IsSeed = contents.toString().equalsIgnoreCase("true");
		}
		
		if (localName.equals("text") && inNotificationElement) {
			this.Notification.Text = contents.toString();
		}
		if (localName.equals("screen") && inNotificationElement) {
			this.Notification.Screen = contents.toString();
		}
		if (localName.equals("url") && inNotificationElement) {
			this.Notification.Url = contents.toString();
		}
		if (localName.equals("navigate") && inNotificationElement) {
			this.Notification.Navigate = contents.toString().equalsIgnoreCase("true");
		}		
		if (localName.equals("audio_url") && inNotificationElement) {
			this.Notification.audioUrl = contents.toString();
		}		
		if (localName.equals("pause_duration") && inNotificationElement) {
			// Text that is not a whole number, such as "5s" or an empty tag, sets the pause to 0
			// instead of failing the parse.
			try{
				this.Notification.pauseDuration = Integer.parseInt(contents.toString());
			}catch(Exception ex){
				this.Notification.pauseDuration = 0;
				Log.d("pause_duration is not numeric");
			}
		}
		
		if (localName.equals("click_url") && inPrerollElement) {
			this.PrerollClickUrl = contents.toString();
		}
		if (localName.equals("audio_url") && inPrerollElement) {
			this.PrerollAudioUrl = contents.toString();
		}
		if (localName.equals("image_url") && inPrerollElement) {
			this.PrerollImageUrl = contents.toString();
		}
		if (localName.equals("usa")){
			this.inUSA = contents.toString().equalsIgnoreCase("true");
		}
	}

}
