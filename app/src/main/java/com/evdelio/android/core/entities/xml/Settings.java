/*
 * Parses the app settings reply into a reload interval, two feature flags and a system message.
 * The general and system_message start tags decide which section later end tags belong to. Any
 * setting the reply leaves out keeps its constructor default. Boolean values count as true only
 * for the text true, in any case.
 */
package com.evdelio.android.core.entities.xml;

import com.evdelio.android.core.entities.SystemMessage;

import org.xml.sax.Attributes;

public class Settings extends XmlResponse {
    public int reloadInterval;
    public boolean youtubeSupportEnabled;
    public boolean exoplayerDisabled;
    public SystemMessage systemMessage;

    private boolean inGeneralElement;
    private boolean inSystemMessageElement;

    public Settings() {
        this.youtubeSupportEnabled = true;
        this.exoplayerDisabled = false;
        // reloadInterval keeps this constructor value unless a settings_reload tag is read inside
        // general.
        this.reloadInterval = 31557600;
        // A SystemMessage object is always present, so the system_message fields below can be
        // assigned without a null check.
        this.systemMessage = new SystemMessage();
    }

    @Override
    public void startElement(String nsURI, String strippedName, String tagName, Attributes attributes) {
        this.contents.reset();

        // The two section flags exclude each other, and neither is cleared when its element ends.
        // A matching tag after the section closes is therefore still credited to the last section
        // opened.
        if (strippedName.equals("general")) {
            this.inGeneralElement = true;
            this.inSystemMessageElement = false;
        }
        if (strippedName.equals("system_message")) {
            this.inGeneralElement = false;
            this.inSystemMessageElement = true;
        }
    }

    @Override
    public void endElement(String nsURI, String strippedName, String tagName) {
        if (this.inGeneralElement && strippedName.equals("settings_reload")) {
            try {
                // Empty or non-numeric text, such as soon, makes parseInt throw. The interval then
                // falls back to 300, not to the constructor default.
                this.reloadInterval = Integer.parseInt(this.contents.toString());
            } catch (Exception ex) {
                this.reloadInterval = 300;
            }
        }
        if (this.inGeneralElement && strippedName.equals("disable_exoplayer")) {
            try {
                this.exoplayerDisabled = this.contents.toString().equalsIgnoreCase("true");
            } catch (Exception ex) {
                this.exoplayerDisabled = false;
            }
        }
        if (this.inGeneralElement && strippedName.equals("youtube_support_enabled")) {
            try {
                this.youtubeSupportEnabled = this.contents.toString().equalsIgnoreCase("true");
            } catch (Exception e) {
                this.youtubeSupportEnabled = false;
            }
        }
        if (this.inSystemMessageElement && strippedName.equals("enabled")) {
            try {
                this.systemMessage.available =  this.contents.toString().equalsIgnoreCase("true");
            } catch (Exception ex) {
                this.systemMessage.available = false;
            }
        }
        if (this.inSystemMessageElement && strippedName.equals("title")) {
            this.systemMessage.title = this.contents.toString();
        }
        if (this.inSystemMessageElement && strippedName.equals("message")) {
            this.systemMessage.body = this.contents.toString();
        }
    }
}
