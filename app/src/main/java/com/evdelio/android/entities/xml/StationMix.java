/*
 * Parses a station mix response into the current mix station, a value stored as mdc, and a list of
 * suggested stations. startElement tracks which station section is open and adds a new Station for
 * each station tag inside suggested_artist_stations. endElement writes id, name and album art into
 * that newest station. Top-level id and mix_name go into currentStation instead. The parcel
 * carries currentStation, mdc and the suggested list in that order.
 */
package com.evdelio.android.entities.xml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StationMix extends XmlResponse implements Parcelable {
	public Station currentStation;
	public String mdc;

	public ArrayList<Station> StationsList;
	public final static Parcelable.Creator<StationMix> CREATOR = new Parcelable.Creator<StationMix>() {
		public StationMix createFromParcel(Parcel in) {
			return new StationMix(in);
		}

		public StationMix[] newArray(int size) {
			return new StationMix[size];
		}
	};

	/**
	 * These flags decide whether an id or name belongs to the current mix station or to a
	 * suggested station.
	 */
	private boolean inMixedStationsElement = false;
	private boolean inSuggestedStationsElement = false;
	private boolean inAlbumArtElement = false;
	private Station station;

	/**
	 * currentStation exists from the start so the top-level id and mix_name tags have an object to
	 * write into.
	 */
	public StationMix() {
		this.StationsList = new ArrayList<Station>();
		this.currentStation = new Station();
	}

	public StationMix(Parcel p) {
		readFromParcel(p);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The same order as writeToParcel: current station, mdc, then the suggested list.
	 */
	public void readFromParcel(Parcel in) {
		this.currentStation = in.readParcelable(getClass().getClassLoader());
		this.mdc = in.readString();
		this.StationsList = new ArrayList<Station>();
		in.readList(this.StationsList, getClass().getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(this.currentStation, 0);
		out.writeString(this.mdc);
		out.writeList(this.StationsList);
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		contents.reset();
		if (localName.equals("mixed_stations")) {
			this.inMixedStationsElement = true;
		}

		if (localName.equals("suggested_artist_stations")) {
			this.inSuggestedStationsElement = true;
		}

		// Only stations inside the suggested section are collected; station tags elsewhere create
		// nothing.
		if (this.inSuggestedStationsElement && localName.equals("station")) {
			station = new Station();
			this.StationsList.add(station);
		}
		if (localName.equals("album_art")) {
			this.inAlbumArtElement = true;
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Top-level id and mix_name describe the current mix station and are only taken outside
		// both station sections.
		if (!this.inMixedStationsElement && !this.inSuggestedStationsElement && localName.equals("id")) {
			this.currentStation.Id = contents.toString();
		}
		
		if (!this.inMixedStationsElement && !this.inSuggestedStationsElement && localName.equals("mix_name")) {
			this.currentStation.Name = contents.toString();
		}		
		
		// mdc is taken from any depth, so the last mdc tag in the response wins.
		if (localName.equals("mdc")) {
			this.mdc = contents.toString();
		}

		if (this.inSuggestedStationsElement && localName.equals("id")) {
			this.station.Id = contents.toString();
		}

		if (this.inSuggestedStationsElement && localName.equals("name")) {
			this.station.Name = contents.toString();
		}

		// Album art is recorded only for suggested stations, on the station most recently added.
		if (localName.equals("image_url") && this.inAlbumArtElement && this.inSuggestedStationsElement) {
			this.station.albumArt.add(contents.toString());
		}

		if (localName.equals("album_art")){
			this.inAlbumArtElement = false;
		}

		// Closing the suggested section sends later tags back to the top-level checks, provided
		// the mixed section flag is not set.
		if (localName.equals("suggested_artist_stations")) {
			this.inSuggestedStationsElement = false;
		}
		
	}
}
