package com.evdelio.android.entities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.evdelio.android.R;
import com.evdelio.android.activities.SignInActivity;
import com.evdelio.android.activities.SignUpActivity;
import com.evdelio.android.activities.YourStationsActivity;
import com.evdelio.android.util.JangoParams;
import com.evdelio.android.util.Log;

/**
 * Jango - Notification<p>
 * Represents a server notification.
 */
public class Notification implements Parcelable {
	
	/** Message text */
	public String Text;
	
	/** Screen to take the user to if the notification is acted upon */
	public String Screen;
	
	/** BOOLEAN - Should the user be taken to the screen? */
	public boolean Navigate;
	
	/** Audio URL */
	public String audioUrl;
	
	/** Pause duration */
	public int pauseDuration;

	/** App context */
	private Context context;
	
	/** Used for Parcels */
	public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }
        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
    
	/**
	 * Default constructor.
	 */
	public Notification() {
		
	}
	
	public Notification(Parcel in) {
        readFromParcel(in);
    }
	 
	@Override
	public int describeContents() { return 0; }

	public void readFromParcel(Parcel in) {
		Text = in.readString();
		Screen = in.readString();
		// Navigate is stored as an int; only 1 reads as true.
		Navigate = (in.readInt() == 1) ? true : false;
		audioUrl = in.readString();
		pauseDuration = in.readInt();
    }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Order must match readFromParcel; context is not parceled and is set only by show().
		out.writeString(Text);
		out.writeString(Screen);
		out.writeInt((Navigate) ? 1 : 0);
		out.writeString(audioUrl);
		out.writeInt(pauseDuration);
    }
    
	/**************************************************
	 *                     Methods                    *
	 *************************************************/
	
	/**
	 * METHOD - show<p>
	 * Shows an alert dialog with the current notification's body text & options
	 * based on the type of action Screen parameter.
	 */
	public void show(Context context) {
		// Kept so the button action can start activities later.
		this.context = context;
		
		// Screen must be non-null here; CONNECT notifications show no dialog.
		if (!this.Screen.equals("CONNECT")) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    	builder.setMessage(this.Text)
		    			.setTitle(R.string.notification)
		    	       .setCancelable(true)
		    	       .setPositiveButton(getPositiveButtonTextId(), new DialogInterface.OnClickListener() {
		    	           @Override
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   runNotificationAction();
		    	           }
		    	       })
		    	       .setNegativeButton(R.string.cancel, null);
		    	AlertDialog alert = builder.create();
		    	alert.show();
	    	} catch (Exception ex) {
	    		Log.e("Notification.show(): Unable to show retry dialog", ex);
	        }
		}
	}
	
	/**
	 * METHOD - getPositiveButtonTextId<p>
	 * Returns the string resource for the positive button label depending on
	 * the Screen value.
	 */
	protected int getPositiveButtonTextId() {
		// Mirrors the checks in runNotificationAction so the label fits the action taken.
		int resourceId = 0;
		
		// Determine how the button should be labeled depending on the Screen value.
		if (this.Screen.startsWith("http://") || this.Screen.startsWith("https://")) {
			resourceId = R.string.open;
			
		} else if (this.Screen.startsWith("market://")) {
			resourceId = R.string.go_to_market;
			
		} else if (this.Screen.equals("SIGN_UP")) {
			resourceId = R.string.sign_up;
			
		} else if (this.Screen.equals("SIGN_IN")) {
			resourceId = R.string.sign_in;
			
		} else if (this.Screen.equals("YOUR_STATIONS")) {
			resourceId = R.string.your_stations;
			
		} else {
			// Any other value, including UPDATE, gets a plain OK label.
			resourceId = R.string.ok;
		}
		
		return resourceId;
	}
	
	/**
	 * METHOD - runNotificationAction<p>
	 * This runs the action required if the user taps the positive button in
	 * the notification dialog.
	 */
	protected void runNotificationAction() {
		// Open URL
		if (this.Screen.startsWith("http://") || this.Screen.startsWith("https://") || this.Screen.startsWith("market://")) {
			// Each action is an independent check; a Screen value matches at most one of them.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.Screen)));
		}
		
		// Rate app
		if (this.Screen.startsWith("UPDATE")) {
			// Any Screen starting with UPDATE opens the store rating page for this app.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(JangoParams.MarketProvider.getRateAppUrl(context))));
		}
		
		// Sign Up
		if (this.Screen.equals("SIGN_UP")) {
			context.startActivity(new Intent(context, SignUpActivity.class));
		}
		
		// Sign In
		if (this.Screen.equals("SIGN_IN")) {
			context.startActivity(new Intent(context, SignInActivity.class));
		}
		
		// Your Stations
		if (this.Screen.equals("YOUR_STATIONS")) {
			context.startActivity(new Intent(context, YourStationsActivity.class));
		}	
	}
}
