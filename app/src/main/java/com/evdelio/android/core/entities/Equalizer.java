/*
 * Wraps the platform Equalizer, BassBoost and PresetReverb effects for one audio session. The
 * constructor fills the public fields from Preferences, using each effect's current value as the
 * default, and then pushes them to the effects through applySettings. Each setter updates the
 * public field, writes the preference and calls the matching effect. When there is no session or
 * creation throws, the equalizer field stays null, and most methods then return early or give a
 * zero or empty value.
 */
package com.evdelio.android.core.entities;

import android.media.audiofx.BassBoost;
import android.media.audiofx.PresetReverb;

import com.evdelio.android.util.Log;

public class Equalizer {
    /**
     * Holds one level per band, BAND_COUNT entries, in the platform equalizer's units. It stays
     * null when the session is 0 or creation fails before it is allocated.
     */
    public  short[] bandLevels;

    public  short bassStrength;

    public  short presetReverb;

    /**
     * A stored preset of 0 leaves the bands alone; a value of 1 or more selects platform preset
     * value minus one (see setPreset).
     */
    public  short preset;

    /**
     * This field and maxBandLevel are read once from getBandLevelRange and stay 0 when the effect
     * is unavailable.
     */
    public short minBandLevel;

    public short maxBandLevel;

    /**
     * The band count is fixed rather than read from the effect, so every loop touches bands 0 to 4
     * only.
     */
    public static int BAND_COUNT = 5;

    private android.media.audiofx.Equalizer equalizer;
    private BassBoost bassBoost;
    private PresetReverb reverb;

    private boolean enabled;

    public Equalizer(int audioSession) {
        // All effect fields stay null here, so isAvailable returns false and the setters do
        // nothing.
        if (audioSession == 0) {
            // No audio session to attach the effects to
            return;
        }

        int priority = 0;

        try {
            equalizer = new android.media.audiofx.Equalizer(priority, audioSession);
            bassBoost = new BassBoost(priority, audioSession);
            reverb = new PresetReverb(priority, audioSession);

            enabled = Preferences.getInstance().isEqualizerEnabled();

            bandLevels = new short[BAND_COUNT];
            // For each band, the saved level is used, falling back to the level the effect already
            // has.
            for (short i = 0; i < BAND_COUNT; i++) {
                //try to restore last saved user equalization
                this.bandLevels[i] = Preferences.getInstance().getEqualizerBandLevel(i, equalizer.getBandLevel(i));
            }

            this.presetReverb = Preferences.getInstance().getPresetReverb(reverb.getPreset());
            this.bassStrength = Preferences.getInstance().getBassStrength(bassBoost.getRoundedStrength());
            this.preset = Preferences.getInstance().getEqualizerPreset();


            this.minBandLevel = equalizer.getBandLevelRange()[0];
            this.maxBandLevel = equalizer.getBandLevelRange()[1];


            // This runs last because applySettings reads every field restored above.
            this.applySettings();

        } catch (Exception e) {
            Log.e("Cannot create equalizer", e);

            // Nulling equalizer makes the other methods treat the effect as unavailable, whichever
            // constructor step failed.
            equalizer = null;
            enabled = false;
        }
    }

    public void applySettings() {
        if (equalizer == null)
            return;

        // All three effects are switched together, and their status codes are logged as one line.
        Log.d("EQ status=" + equalizer.setEnabled(enabled)
                + "/" + bassBoost.setEnabled(enabled)
                + "/" + reverb.setEnabled(enabled));

        if (enabled) {
            // These setters, like setBandLevel below, also write the same values back to
            // Preferences.
            this.setBassStrength(this.bassStrength);
            this.setPresetReverb(this.presetReverb);

            Log.d("bandLevelRange=["
                    + minBandLevel + ", "
                    + maxBandLevel + "]");

            for (short i = 0; i < BAND_COUNT; i++) {
                Log.d("Set bandLevel("
                        + i + ", "
                        + bandLevels[i] + ")");

                this.setBandLevel(i, bandLevels[i]);
            }
        }
    }

    /**
     * Gets the band level for the specified frequency band.
     */
    public short getBandLevel(short i) {
        if (equalizer == null)
            return 0;

        return equalizer.getBandLevel(i);
    }

    /**
     * Get the preset count.
     */
    public short getPresetCount() {
        if (equalizer == null)
            return 0;

        return equalizer.getNumberOfPresets();
    }

    /**
     * Get the preset name.
     *
     * @return name of the preset
     */
    public String getPresetName(short i) {
        if (equalizer == null)
            return "";

        return equalizer.getPresetName(i);
    }

    /**
     * Gets the center frequency of the given band.
     * The frequency is expressed in milliHertz
     *
     * @param i index of the band
     * @return center frequency
     */
    public int getCenterFreq(short i) {
        if (equalizer == null)
            return 0;

        // If the platform call throws, for example for a band index the effect does not have, the
        // method returns 0 instead of propagating the exception.
        try {
            return equalizer.getCenterFreq(i);
        } catch (Exception e) {
            Log.w("Error getting the center frequency (band=" + i + ")", e);
            return 0;
        }
    }

    /**
     * @return true if the equalizer is available and initialized
     */
    public boolean isAvailable() {
        return equalizer != null;
    }

    /**
     * @return true if the equalizer is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Releases the equalizer
     */
    public void release() {
        if (equalizer == null)
            return;

        // The three releases share one try block, so if one throws, the releases after it are
        // skipped.
        try {
            equalizer.release();
            bassBoost.release();
            reverb.release();
        } catch (Exception e) {
            Log.e("Cannot release equalizer objects", e);
        }
    }

    /**
     * Set the band level for the specified frequency band
     */
    public void setBandLevel(short band, short level) {
        if (equalizer == null)
            return;

        //save the level
        this.bandLevels[band] = level;

        // The field above is updated before this try block. The preference is saved only if
        // setBandLevel on the effect succeeds.
        try {
            Log.d("bandLevel[" + band + "] = " + level);

            //set the value
            equalizer.setBandLevel(band, level);

            Preferences.getInstance().setEqualizerBandLevel(band, level);
        } catch (Exception e) {
            Log.w("Error setting band level (band=" + band + " - level=" + level + ")",
                    e);
        }
    }

    /**
     * Set the bass strength
     */
    public void setBassStrength(short strength) {
        if (equalizer == null)
            return;

        this.bassStrength = strength;
        // The preference is written before the effect call, so it persists even if setStrength
        // throws.
        Preferences.getInstance().setBassStrength(strength);

        try {
            Log.d("bassStrength=" + strength);
            bassBoost.setStrength(strength);
        } catch (Exception e) {
            Log.w("Error setting bassStrength", e);
        }
    }

    /**
     * Enables or disable the equalizer
     */
    public void setEnabled(boolean enabled) {
        if (equalizer == null)
            return;

        this.enabled = enabled;
        Preferences.getInstance().setEqualizerEnabled(enabled);

        // Reapplying switches all three effects. When enabling, it also replays the stored
        // strength, reverb and band levels.
        this.applySettings();
    }

    /**
     * Sets the preset reverb
     *
     * @param preset index of the reverb
     */
    public void setPresetReverb(short preset) {
        if (equalizer == null)
            return;

        this.presetReverb = preset;
        Preferences.getInstance().setPresetReverb(preset);

        try {
            Log.d("presetReverb=" + preset);
            reverb.setPreset(preset);
        } catch (Exception e) {
            Log.w("Error setting presetReverb", e);
        }
    }

    /**
     * Sets the equalizer preset
     *
     * @param preset index of the preset
     */
    public void setPreset(short preset) {
        if (equalizer == null)
            return;

        this.preset = preset;
        Preferences.getInstance().setEqualizerPreset(preset);

        // Example: a preset of 3 calls usePreset(2) and then copies each band's new level into
        // bandLevels and Preferences. A preset of 0 saves the choice but changes no band.
        if (preset >= 1) {
            preset--;
            Log.d("Set preset=" + preset);
            equalizer.usePreset(preset);

            for (short i = 0; i < BAND_COUNT; i++) {
                this.setBandLevel(i, equalizer.getBandLevel(i));
            }
        }
    }
}
