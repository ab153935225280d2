/*
 * Parses a user reply into account fields and the user's station list, and also serves as a
 * Serializable holder for further user data. A station flag, set on each station start tag and
 * cleared at its end, sends id, name and image_url to the station opened last. Outside a station,
 * id and name describe the user; email is read anywhere.
 */
package com.evdelio.android.core.entities.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;

public class User extends XmlResponse implements Serializable {
    public String Id;

    public String Name;

    public String Email;

    public Map<String, ArrayList<Genre>> GenreStations;
    public ArrayList<GenreCategory> GenreCategories;

    public ArrayList<Song> songHistory;

    public ArrayList<FavoriteSong> FavoriteSongs;

    public ArrayList<BannedSong> BannedSongs;

    public boolean IsAuthenticated;

    public boolean IsFacebookUser;

    public ArrayList<Station> ShuffleStations;

    private Station station;

    public String mdc;

    private boolean inStationElement = false;
    private boolean inAlbumArtElement = false;

    public ArrayList<Station> Stations;

    public Map<String, ArrayList<Band>> AirplayBands;
    public ArrayList<Band> MyBands;
    public ArrayList<Band> TopPicks;

    public User() {
        this.Id = null;
        // Only songHistory and Stations start as empty lists here; the other collections are left
        // null.
        this.songHistory = new ArrayList<>();
        this.IsAuthenticated = false;
        this.IsFacebookUser = false;
        // mdc keeps this default, because endElement never assigns it.
        this.mdc = "2";
        this.Stations = new ArrayList<>();
    }

    @Override
    public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
        this.contents.reset();
        if (strippedName.equals("station")) {
            // inStationElement is cleared when the station element ends, so a user id or name
            // outside a station describes the user.
            this.inStationElement = true;
            this.station = new Station();
            this.Stations.add(this.station);
        }
        if (strippedName.equals("album_art")) {
            this.inAlbumArtElement = true;
        }
    }

    @Override
    public void endElement(String nsURI, String strippedName, String tagName) {
        if (strippedName.equals("id") && !this.inStationElement) {
            this.Id = this.contents.toString();
        }
        if (strippedName.equals("id") && this.inStationElement) {
            this.station.Id = this.contents.toString();
        }
        if (strippedName.equals("name") && !this.inStationElement) {
            this.Name = this.contents.toString();
        }
        if (strippedName.equals("name") && this.inStationElement) {
            this.station.Name = this.contents.toString();
        }
        if (strippedName.equals("image_url") && this.inStationElement) {
            this.station.imageUrl = this.contents.toString();
        }
        if (strippedName.equals("email")) {
            this.Email = this.contents.toString();
        }
        // album_art URLs are appended to the station opened last, because this check does not look
        // at inStationElement. Inside a station, such an image_url has also set imageUrl at the
        // check above.
        if (strippedName.equals("image_url") && this.inAlbumArtElement) {
            this.station.albumArt.add(this.contents.toString());
        }
        if (strippedName.equals("album_art")) {
            this.inAlbumArtElement = false;
        }
        if (strippedName.equals("station")) {
            this.inStationElement = false;
        }
    }

    /**
     * Returns the first station whose Name equals stationName exactly, case included. Null, empty
     * or whitespace-only input returns null without scanning.
     */
    public Station findStation(String stationName) {
        if (stationName == null || stationName.trim().length() == 0) {
            return null;
        }

        for (Station station : Stations) {
            if (station.Name.equals(stationName)) {
                return station;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Returns null when no email element was read.
        return this.Email;
    }
}
