/*
 * Holds ad and reload settings read from an XML document through SAX callbacks, and carries them
 * between Android components as a Parcelable. startElement records which of four sections
 * (general, banner, interstitial, onlaunch) is open, and endElement stores the text of each
 * recognised child element into the matching public field for that section, falling back to a
 * fixed default when a number fails to parse. Each per-event counter is clamped to its threshold
 * whenever that threshold is read, and counters travel in the parcel with everything else.
 * isAdAvailable and isPrerollAvailable combine these fields with impression timestamps from
 * Preferences to decide whether an ad or preroll may be shown now.
 */
package com.evdelio.android.entities.xml;

import android.os.Parcel;
import android.os.Parcelable;

import com.evdelio.android.Constants;
import com.evdelio.android.entities.Preferences;
import com.evdelio.android.util.Log;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Acts both as the SAX handler that fills the fields and as the parsed result, so one instance is
 * filled by a parse and then read or parcelled.
 */
public class Settings extends XmlResponse implements Parcelable {

    /**
     * Public settings read from the XML; integer thresholds and caps start at 0 and strings at
     * null until their element is seen.
     */
    public boolean BannerEnabled;
    public String BannerSize;
    public int BannerOnTuneIn;
    /**
     * Each ...Counter field is changed here only by the clamping in endElement; it is kept across
     * parses and parcels so its current value is not lost when settings are reloaded.
     */
    public int BannerOnTuneInCounter;
    public int BannerOnSkip;
    public int BannerOnSkipCounter;
    public boolean BannerWhenPlayerLoaded;
    public int BannerFrequency;
    public int BannerOnSongChange;
    public int BannerOnSongChangeCounter;
    public int BannerTogglePlay;
    public int BannerTogglePlayCounter;
    public String BannerKeywords;
    public boolean BannerInterrupt;
    public String BannerInterruptKeywords;
    public int BannerTimeout;
    public String BannerSmallAdUnitId;
    public String BannerLargeAdUnitId;
    public boolean InterstitialEnabled;
    public int InterstitialFrequencyCap;
    public int InterstitialOnTuneIn;
    public int InterstitialOnTuneInCounter;
    public int InterstitialOnSkip;
    public int InterstitialOnSkipCounter;
    public boolean InterstitialWhenPlayerLoaded;
    public int InterstitialOnSongChange;
    public int InterstitialOnSongChangeCounter;
    public int InterstitialTogglePlay;
    public int InterstitialTogglePlayCounter;
    public String InterstitialKeywords;
    public boolean InterstitialInterrupt;
    public String InterstitialInterruptKeywords;
    public String InterstitialAdUnitId;
    public boolean InterstitialPreroll;
    public String InterstitialPrerollUrl;
    public int InterstitialPrerollFrequencyCap;
    public boolean OnLaunchEnabled;
    public int OnLaunchFrequencyCap;
    public String OnLaunchKeywords;
    public String OnLaunchAdUnitId;
    public boolean OnLaunchPreroll;
    public String OnLaunchPrerollUrl;
    public int OnLaunchPrerollFrequencyCap;
    /**
     * Read only inside the general section; a value that fails to parse becomes 300.
     */
    public int SettingsReload;

    /**
     * Section flags: at most one is true at a time, chosen by the latest section start tag. They
     * are not parcelled, so a copy built from a parcel starts with no section open.
     */
    private boolean inGeneralElement;
    private boolean inBannerElement;
    private boolean inInterstitialElement;
    private boolean inOnLaunchElement;

    /**
     * Empty instance for a fresh parse; every field keeps its Java default until endElement sets
     * it.
     */
    public Settings() {}

    /**
     * Rebuilds an instance from a parcel written by writeToParcel.
     */
    public Settings(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match readFromParcel field for field, since a Parcel holds no
        // field names; adding, removing or reordering a field on one side only shifts every later
        // value. Booleans are written as 1 or 0.
        out.writeInt(SettingsReload);
        out.writeInt(BannerEnabled ? 1 : 0);
        out.writeString(BannerSize);
        out.writeInt(BannerOnTuneIn);
        out.writeInt(BannerOnTuneInCounter);
        out.writeInt(BannerOnSkip);
        out.writeInt(BannerOnSkipCounter);
        out.writeInt(BannerWhenPlayerLoaded ? 1 : 0);
        out.writeInt(BannerFrequency);
        out.writeInt(BannerOnSongChange);
        out.writeInt(BannerOnSongChangeCounter);
        out.writeInt(BannerTogglePlay);
        out.writeInt(BannerTogglePlayCounter);
        out.writeString(BannerKeywords);
        out.writeInt(BannerInterrupt ? 1 : 0);
        out.writeString(BannerInterruptKeywords);
        out.writeInt(BannerTimeout);
        out.writeString(BannerSmallAdUnitId);
        out.writeString(BannerLargeAdUnitId);
        out.writeInt(InterstitialEnabled ? 1 : 0);
        out.writeInt(InterstitialFrequencyCap);
        out.writeInt(InterstitialOnTuneIn);
        out.writeInt(InterstitialOnTuneInCounter);
        out.writeInt(InterstitialOnSkip);
        out.writeInt(InterstitialOnSkipCounter);
        out.writeInt(InterstitialWhenPlayerLoaded ? 1 : 0);
        out.writeInt(InterstitialOnSongChange);
        out.writeInt(InterstitialOnSongChangeCounter);
        out.writeInt(InterstitialTogglePlay);
        out.writeInt(InterstitialTogglePlayCounter);
        out.writeString(InterstitialKeywords);
        out.writeInt(InterstitialInterrupt ? 1 : 0);
        out.writeString(InterstitialInterruptKeywords);
        out.writeString(InterstitialAdUnitId);
        out.writeInt(InterstitialPreroll ? 1 : 0);
        out.writeString(InterstitialPrerollUrl);
        out.writeInt(InterstitialPrerollFrequencyCap);
        out.writeInt(OnLaunchEnabled ? 1 : 0);
        out.writeInt(OnLaunchFrequencyCap);
        out.writeString(OnLaunchKeywords);
        out.writeString(OnLaunchAdUnitId);
        out.writeInt(OnLaunchPreroll ? 1 : 0);
        out.writeString(OnLaunchPrerollUrl);
        out.writeInt(OnLaunchPrerollFrequencyCap);
    }

    /**
     * Reads in exactly the order writeToParcel writes; a boolean is true only for the value 1.
     */
    public void readFromParcel(Parcel in) {
        SettingsReload = in.readInt();
        BannerEnabled = in.readInt() == 1;
        BannerSize = in.readString();
        BannerOnTuneIn = in.readInt();
        BannerOnTuneInCounter = in.readInt();
        BannerOnSkip = in.readInt();
        BannerOnSkipCounter = in.readInt();
        BannerWhenPlayerLoaded = in.readInt() == 1;
        BannerFrequency = in.readInt();
        BannerOnSongChange = in.readInt();
        BannerOnSongChangeCounter = in.readInt();
        BannerTogglePlay = in.readInt();
        BannerTogglePlayCounter = in.readInt();
        BannerKeywords = in.readString();
        BannerInterrupt = in.readInt() == 1;
        BannerInterruptKeywords = in.readString();
        BannerTimeout = in.readInt();
        BannerSmallAdUnitId = in.readString();
        BannerLargeAdUnitId = in.readString();
        InterstitialEnabled = in.readInt() == 1;
        InterstitialFrequencyCap = in.readInt();
        InterstitialOnTuneIn = in.readInt();
        InterstitialOnTuneInCounter = in.readInt();
        InterstitialOnSkip = in.readInt();
        InterstitialOnSkipCounter = in.readInt();
        InterstitialWhenPlayerLoaded = in.readInt() == 1;
        InterstitialOnSongChange = in.readInt();
        InterstitialOnSongChangeCounter = in.readInt();
        InterstitialTogglePlay = in.readInt();
        InterstitialTogglePlayCounter = in.readInt();
        InterstitialKeywords = in.readString();
        InterstitialInterrupt = in.readInt() == 1;
        InterstitialInterruptKeywords = in.readString();
        InterstitialAdUnitId = in.readString();
        InterstitialPreroll = in.readInt() == 1;
        InterstitialPrerollUrl = in.readString();
        InterstitialPrerollFrequencyCap = in.readInt();
        OnLaunchEnabled = in.readInt() == 1;
        OnLaunchFrequencyCap = in.readInt();
        OnLaunchKeywords = in.readString();
        OnLaunchAdUnitId = in.readString();
        OnLaunchPreroll = in.readInt() == 1;
        OnLaunchPrerollUrl = in.readString();
        OnLaunchPrerollFrequencyCap = in.readInt();
    }

    /**
     * Required by the Parcelable contract so Android can rebuild Settings instances and arrays
     * from parcels.
     */
    public static final Parcelable.Creator<Settings> CREATOR = new Parcelable.Creator<Settings>() {
        @Override
        public Settings createFromParcel(Parcel source) {
            return new Settings(source);
        }

        @Override
        public Settings[] newArray(int size) {
            return new Settings[size];
        }
    };

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
        throws SAXException {
        // Clears the shared text buffer at every start tag, so that endElement reads only text
        // gathered since the most recent start tag.
        contents.reset();

        // The four section checks only set the flags; a section stays active after its end tag
        // until another section starts, so a child tag between sections still counts toward the
        // last one opened.
        if (localName.equals("general")) {
            inGeneralElement = true;
            inBannerElement = false;
            inInterstitialElement = false;
            inOnLaunchElement = false;
        }

        if (localName.equals("banner")) {
            inGeneralElement = false;
            inBannerElement = true;
            inInterstitialElement = false;
            inOnLaunchElement = false;
        }

        if (localName.equals("interstitial")) {
            inGeneralElement = false;
            inBannerElement = false;
            inInterstitialElement = true;
            inOnLaunchElement = false;
        }

        if (localName.equals("onlaunch")) {
            inGeneralElement = false;
            inBannerElement = false;
            inInterstitialElement = false;
            inOnLaunchElement = true;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Child names such as enabled, frequency_cap, keywords, ad_unit_id, preroll and
        // preroll_url repeat across sections, so every branch tests the section flag as well as
        // the name; a tag seen before any section opens matches no branch and is ignored.
        if (inGeneralElement && localName.equals("settings_reload")) {
            try {
                SettingsReload = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                // Any parse failure, such as empty or non-numeric text, falls back to 300.
                SettingsReload = 300;
            }
        }

        // Boolean elements are true only for the text true in any letter case; any other text,
        // including empty text, gives false.
        if (localName.equals("enabled") && inBannerElement) {
            try {
                BannerEnabled = contents.toString().equalsIgnoreCase("true");
            } catch (Exception e) {
                BannerEnabled = false;
            }
        }

        if (localName.equals("banner_size") && inBannerElement) {
            BannerSize = contents.toString();
        }

        if (localName.equals("banner_on_tunein") && inBannerElement) {
            try {
                BannerOnTuneIn = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                BannerOnTuneIn = 0;
            }

            // Clamps the counter to the new threshold when it is 0 or above it. Example: counter 5
            // and new threshold 3 gives counter 3; counter 2 and threshold 3 stays 2; counter 0
            // and threshold 3 gives 3. If the threshold fails to parse it becomes 0, and the
            // counter follows it to 0.
            if (BannerOnTuneInCounter == 0 || BannerOnTuneInCounter > BannerOnTuneIn) {
                BannerOnTuneInCounter = BannerOnTuneIn;
            }
        }

        if (localName.equals("banner_on_skip") && inBannerElement) {
            try {
                BannerOnSkip = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                BannerOnSkip = 0;
            }

            if (BannerOnSkipCounter == 0 || BannerOnSkipCounter > BannerOnSkip) {
                BannerOnSkipCounter = BannerOnSkip;
            }
        }

        // Unlike the other boolean branches, the catch here falls back to true.
        if (localName.equals("banner_when_player_loaded") && inBannerElement) {
            try {
                BannerWhenPlayerLoaded = contents.toString().equalsIgnoreCase("true");
            } catch (Exception e) {
                BannerWhenPlayerLoaded = true;
            }
        }

        if (localName.equals("banner_frequency") && inBannerElement) {
            try {
                BannerFrequency = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                BannerFrequency = 0;
            }
        }

        if (localName.equals("banner_on_song_change") && inBannerElement) {
            try {
                BannerOnSongChange = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                BannerOnSongChange = 0;
            }

            if (BannerOnSongChangeCounter == 0 || BannerOnSongChangeCounter > BannerOnSongChange) {
                BannerOnSongChangeCounter = BannerOnSongChange;
            }
        }

        if (localName.equals("banner_on_toggle_play") && inBannerElement) {
            try {
                BannerTogglePlay = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                BannerTogglePlay = 0;
            }

            if (BannerTogglePlayCounter == 0 || BannerTogglePlayCounter > BannerTogglePlay) {
                BannerTogglePlayCounter = BannerTogglePlay;
            }
        }

        if (localName.equals("banner_keywords") && inBannerElement) {
            BannerKeywords = contents.toString();
        }

        if (localName.equals("banner_interrupt") && inBannerElement) {
            try {
                BannerInterrupt = contents.toString().equalsIgnoreCase("true");
            } catch (Exception e) {
                BannerInterrupt = false;
            }
        }

        if (localName.equals("banner_interrupt_keywords") && inBannerElement) {
            BannerInterruptKeywords = contents.toString();
        }

        // A timeout that fails to parse falls back to Constants.MOPUB_DEFAULT_TIMEOUT.
        if (localName.equals("banner_timeout") && inBannerElement) {
            try {
                BannerTimeout = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                BannerTimeout = Constants.MOPUB_DEFAULT_TIMEOUT;
            }
        }

        if (localName.equals("small_adunit_id") && inBannerElement) {
            BannerSmallAdUnitId = contents.toString();
        }

        if (localName.equals("large_adunit_id") && inBannerElement) {
            BannerLargeAdUnitId = contents.toString();
        }

        if (localName.equals("enabled") && inInterstitialElement) {
            try {
                InterstitialEnabled = contents.toString().equalsIgnoreCase("true");
            } catch (Exception e) {
                InterstitialEnabled = false;
            }
        }

        // Caps are in seconds (the availability checks multiply them by 1000); a value that fails
        // to parse becomes 86400 seconds, one day.
        if (localName.equals("frequency_cap") && inInterstitialElement) {
            try {
                InterstitialFrequencyCap = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                InterstitialFrequencyCap = 86400;
            }
        }

        // The interstitial thresholds follow the same parse-then-clamp rule as the banner ones,
        // each with its own counter.
        if (localName.equals("on_tunein") && inInterstitialElement) {
            try {
                InterstitialOnTuneIn = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                InterstitialOnTuneIn = 0;
            }

            if (InterstitialOnTuneInCounter == 0 || InterstitialOnTuneInCounter > InterstitialOnTuneIn) {
                InterstitialOnTuneInCounter = InterstitialOnTuneIn;
            }
        }

        if (localName.equals("on_skip") && inInterstitialElement) {
            try {
                InterstitialOnSkip = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                InterstitialOnSkip = 0;
            }

            if (InterstitialOnSkipCounter == 0 || InterstitialOnSkipCounter > InterstitialOnSkip) {
                InterstitialOnSkipCounter = InterstitialOnSkip;
            }
        }

        if (localName.equals("when_player_loaded") && inInterstitialElement) {
            try {
                InterstitialWhenPlayerLoaded = contents.toString().equalsIgnoreCase("true");
            } catch (Exception e) {
                InterstitialWhenPlayerLoaded = false;
            }
        }

        if (localName.equals("on_song_change") && inInterstitialElement) {
            try {
                InterstitialOnSongChange = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                InterstitialOnSongChange = 0;
            }

            if (InterstitialOnSongChangeCounter == 0 || InterstitialOnSongChangeCounter > InterstitialOnSongChange) {
                InterstitialOnSongChangeCounter = InterstitialOnSongChange;
            }
        }

        if (localName.equals("on_toggle_play") && inInterstitialElement) {
            try {
                InterstitialTogglePlay = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                InterstitialTogglePlay = 0;
            }

            if (InterstitialTogglePlayCounter == 0 || InterstitialTogglePlayCounter > InterstitialTogglePlay) {
                InterstitialTogglePlayCounter = InterstitialTogglePlay;
            }
        }

        if (localName.equals("keywords") && inInterstitialElement) {
            InterstitialKeywords = contents.toString();
        }

        if (localName.equals("interrupt") && inInterstitialElement) {
            try {
                InterstitialInterrupt = contents.toString().equalsIgnoreCase("true");
            } catch (Exception e) {
                InterstitialInterrupt = false;
            }
        }

        if (localName.equals("interrupt_keywords") && inInterstitialElement) {
            InterstitialInterruptKeywords = contents.toString();
        }

        if (localName.equals("ad_unit_id") && inInterstitialElement) {
            InterstitialAdUnitId = contents.toString();
        }

        if (localName.equals("preroll") && inInterstitialElement) {
            try {
                InterstitialPreroll = contents.toString().equalsIgnoreCase("true");
            } catch (Exception e) {
                InterstitialPreroll = false;
            }
        }

        if (localName.equals("preroll_url") && inInterstitialElement) {
            InterstitialPrerollUrl = contents.toString();
        }

        // A value that fails to parse becomes 604800 seconds, seven days.
        if (localName.equals("preroll_frequency_cap") && inInterstitialElement) {
            try {
                InterstitialPrerollFrequencyCap = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                InterstitialPrerollFrequencyCap = 604800;
            }
        }

        // The onlaunch section has no per-event thresholds or counters, only enable, cap,
        // keywords, ad unit and preroll fields.
        if (localName.equals("enabled") && inOnLaunchElement) {
            try {
                OnLaunchEnabled = contents.toString().equalsIgnoreCase("true");
            } catch (Exception e) {
                OnLaunchEnabled = false;
            }
        }

        if (localName.equals("frequency_cap") && inOnLaunchElement) {
            try {
                OnLaunchFrequencyCap = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                OnLaunchFrequencyCap = 86400;
            }
        }

        if (localName.equals("keywords") && inOnLaunchElement) {
            OnLaunchKeywords = contents.toString();
        }

        if (localName.equals("ad_unit_id") && inOnLaunchElement) {
            OnLaunchAdUnitId = contents.toString();
        }

        if (localName.equals("preroll") && inOnLaunchElement) {
            try {
                OnLaunchPreroll = contents.toString().equalsIgnoreCase("true");
            } catch (Exception e) {
                OnLaunchPreroll = false;
            }
        }

        if (localName.equals("preroll_url") && inOnLaunchElement) {
            OnLaunchPrerollUrl = contents.toString();
        }

        if (localName.equals("preroll_frequency_cap") && inOnLaunchElement) {
            try {
                OnLaunchPrerollFrequencyCap = Integer.parseInt(contents.toString());
            } catch (Exception e) {
                OnLaunchPrerollFrequencyCap = 604800;
            }
        }
    }

    /**
     * Decides whether an onlaunch or interstitial ad may show: true only when more time has passed
     * since the stored last impression than the matching frequency cap allows.
     */
    public boolean isAdAvailable(boolean isOnLaunch) {
        long lastImpressionTimestamp;
        if (isOnLaunch) {
            lastImpressionTimestamp = Preferences.getInstance().getOnLaunchImpressionTimestamp();
        } else {
            lastImpressionTimestamp = Preferences.getInstance().getInterstitialImpressionTimestamp();
        }
        // Widened to long so the multiplication by 1000L below is done in long arithmetic and
        // cannot overflow int.
        long frequencyCap = isOnLaunch ? OnLaunchFrequencyCap : InterstitialFrequencyCap;

        // Milliseconds since the epoch, the same unit the comparison expects of the stored
        // timestamp.
        long now = new Date().getTime();

        Log.d("Current timestamp: " + now + "  lastImpressionTimestamp=" + lastImpressionTimestamp + "  (diff: " +
            (now - lastImpressionTimestamp) + " / " + (frequencyCap * 1000L) + ")");

        // Strictly greater than: with cap 86400 the window is 86,400,000 ms, so an impression
        // 3,600,000 ms ago gives false and one 90,000,000 ms ago gives true.
        return (now - lastImpressionTimestamp) > frequencyCap * 1000L;
    }
    
    /**
     * Decides whether a preroll may play: its flag must be set, its URL non-null and its frequency
     * cap elapsed, each read from the onlaunch or interstitial fields as chosen by isOnLaunch.
     */
    public boolean isPrerollAvailable(boolean isOnLaunch) {
    	boolean returnVal;
    	
    	if (isOnLaunch) {
    		// Only a null URL fails this test; whatever text the preroll_url element held is
    		// accepted.
    		returnVal = OnLaunchPreroll && OnLaunchPrerollUrl != null;
    	}
    	else {
    		returnVal = InterstitialPreroll && InterstitialPrerollUrl != null;
    	}

    	long lastPrerollTimestamp;
    	if (isOnLaunch) {
    		lastPrerollTimestamp = Preferences.getInstance().getOnLaunchPrerollTimestamp();
    	}
    	else {
    		lastPrerollTimestamp = Preferences.getInstance().getInterstitialPrerollTimestamp();
    	}
    	
    	// Preroll caps are separate from the ad caps used by isAdAvailable and are compared
    	// against the separate preroll timestamps read above.
    	long frequencyCap = isOnLaunch ? OnLaunchPrerollFrequencyCap : InterstitialPrerollFrequencyCap;
    	long now = new Date().getTime();

        Log.d("Current timestamp: " + now + "  lastPrerollTimestamp=" + lastPrerollTimestamp + "  (diff: " +
    		(now - lastPrerollTimestamp) + " / " + (frequencyCap * 1000L) + ")");
    	
    	// Both conditions must hold. Example: cap 604800 gives 604,800,000 ms, so a preroll shown
    	// 100,000,000 ms ago still gives false even with the flag and URL set.
    	returnVal = returnVal && (now - lastPrerollTimestamp) > 1000L * frequencyCap;
    	
    	return returnVal;
    }
}
