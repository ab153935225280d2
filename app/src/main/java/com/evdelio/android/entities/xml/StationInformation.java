/*
 * Parses a station detail response into the station's own id, name, summary, image and album art.
 * Along the way it collects the listed artists and similar stations. startElement adds a new
 * Artist or Station to its list when that element opens. endElement sends each id, name or
 * image_url to the top-level fields or to that newest child, depending on flags. Unlike Song, each
 * flag is cleared when its own element closes, so tags after a nested element apply to the outer
 * level again. The parcel methods keep the lists in matching order.
 */
package com.evdelio.android.entities.xml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StationInformation extends XmlResponse implements Parcelable {
	public String Id = null;
	public String Name;
	public String imageUrl;
	public String Summary;

	public ArrayList<String> albumArt = new ArrayList<String>();

	public ArrayList<Artist> Artists;
	public ArrayList<Station> similarStations;
	public final static Parcelable.Creator<StationInformation> CREATOR = new Parcelable.Creator<StationInformation>() {
		public StationInformation createFromParcel(Parcel in) {
			return new StationInformation(in);
		}

		public StationInformation[] newArray(int size) {
			return new StationInformation[size];
		}
	};

	/**
	 * Set while inside an artist element, so its id and name tags go to that artist.
	 */
	private boolean inArtistElement = false;
	/**
	 * Set between a station's start and end tags; tags read then go to the station most recently
	 * added to similarStations.
	 */
	private boolean inStationElement = false;
	private boolean inAlbumArtElement = false;
	private Station station;
	private Artist artist;

	/**
	 * Both lists start empty so startElement can add to them right away; the Parcel constructor
	 * creates them in readFromParcel instead.
	 */
	public StationInformation() {
		this.Artists = new ArrayList<Artist>();
		this.similarStations = new ArrayList<Station>();

	}

	public StationInformation(Parcel p) {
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
	 * Lists are read back in the order written: artists, similar stations, then album art.
	 */
	public void readFromParcel(Parcel in) {
		this.Id = in.readString();
		this.Name = in.readString();
		this.imageUrl = in.readString();
		this.Summary = in.readString();
		this.Artists = new ArrayList<Artist>();
		in.readList(this.Artists, getClass().getClassLoader());
		this.similarStations = new ArrayList<Station>();
		in.readList(this.similarStations, getClass().getClassLoader());

		this.albumArt = new ArrayList<String>();
		in.readList(this.albumArt, getClass().getClassLoader());

	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.Id);
		out.writeString(this.Name);
		out.writeString(this.imageUrl);
		out.writeString(this.Summary);
		out.writeList(this.Artists);
		out.writeList(this.similarStations);
		out.writeList(this.albumArt);
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Resetting contents here keeps text from an earlier tag out of the next value read.
		contents.reset();

		// The artist is added to the list as soon as it opens, and the fields set by later closing
		// tags fill that same object.
		if (localName.equals("artist")) {
			this.inArtistElement = true;
			this.artist = new Artist();
			this.Artists.add(this.artist);
		}

		if (localName.equals("station")) {
			this.inStationElement = true;
			station = new Station();
			this.similarStations.add(station);
		}
		if (localName.equals("album_art")) {
			this.inAlbumArtElement = true;
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// An id seen outside any artist or station element belongs to the station being described.
		if (localName.equals("id") && !inArtistElement && !inStationElement) {
			this.Id = contents.toString();
		}
		if (localName.equals("id") && inArtistElement) {
			this.artist.Id = contents.toString();
		}
		if (localName.equals("id") && inStationElement) {
			this.station.Id = contents.toString();
		}
		if (localName.equals("name") && !inArtistElement && !inStationElement) {
			this.Name = contents.toString();
		}
		if (localName.equals("name") && inArtistElement) {
			this.artist.Name = contents.toString();
		}
		if (localName.equals("name") && inStationElement) {
			this.station.Name = contents.toString();
		}
		// A blurb is taken at any depth, so a later blurb overwrites an earlier one.
		if (localName.equals("blurb")) {
			this.Summary = contents.toString();
		}
		if (localName.equals("genre_id") && inStationElement) {
			this.station.genreId = contents.toString();
		}
		// These four checks split image_url on two flags. Outside both station and album_art it
		// sets imageUrl. Inside a station only, it sets that station's image. Inside both, it adds
		// to the station's album art. Inside album_art only, it adds to the top-level album art.
		if (localName.equals("image_url") && !inStationElement && !inAlbumArtElement) {
			this.imageUrl = contents.toString();
		}
		if (localName.equals("image_url") && inStationElement && !inAlbumArtElement) {
			this.station.imageUrl = contents.toString();
		}
		if (localName.equals("image_url") && inStationElement && inAlbumArtElement) {
			this.station.albumArt.add(contents.toString());
		}
		if (localName.equals("image_url") && !inStationElement && inAlbumArtElement) {
			this.albumArt.add(contents.toString());
		}		
		// These flags are cleared after the field checks above, so a closing tag's own value is
		// still routed by the state that held inside it.
		if (localName.equals("album_art")) {
			this.inAlbumArtElement = false;
		}		
		if (localName.equals("station")) {
			this.inStationElement = false;
		}
		if (localName.equals("artist")) {
			this.inArtistElement = false;
		}
	}
}
