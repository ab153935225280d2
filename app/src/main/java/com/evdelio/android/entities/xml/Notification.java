/*
 * Carries a notification message, passes it between components as a Parcel, and shows it as a
 * dialog. show keeps the given Context in a field and builds an AlertDialog whose positive-button
 * label comes from getPositiveButtonTextId. Pressing that button calls runNotificationAction,
 * which uses the stored Context to open a web, market or rate-app address. Both methods read
 * Screen, so it must be non-null before show is called.
 */
package com.evdelio.android.entities.xml;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.evdelio.android.Constants;
import com.evdelio.android.R;
import com.evdelio.android.util.Log;

public class Notification implements Parcelable
{
	public String Text;
	public String Screen;
	public String Url;
	public boolean Navigate;
	public String audioUrl;
	public int pauseDuration;
	
	/**
	 * Set by show and used later by the click handler. It is not parcelled, so a rebuilt instance
	 * has none until show runs.
	 */
	private Context context;
	
	public Notification() {}

	public Notification(Parcel in)
	{
		readFromParcel(in);
	}

	public int describeContents()
	{
		return 0;
	}

	public void readFromParcel(Parcel in)
	{
		Text = in.readString();
		Screen = in.readString();
		Url = in.readString();
		
		// Navigate travels as an int with 1 meaning true; the read order must match writeToParcel.
		Navigate = in.readInt() == 1;
		
		audioUrl = in.readString();
		pauseDuration = in.readInt();
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(Text);
		out.writeString(Screen);
		out.writeString(Url);
		
		out.writeInt(Navigate ? 1 : 0);
		
		out.writeString(audioUrl);
		out.writeInt(pauseDuration);
	}

	public static final Parcelable.Creator<Notification> CREATOR
			= new Parcelable.Creator<Notification>()
			{
				public Notification createFromParcel(Parcel in)
				{
					return new Notification(in);
				}

				public Notification[] newArray(int size)
				{
					return new Notification[size];
				}
			};
			
	public void show(Context context)
	{
		this.context = context;
		
		// A Screen value of exactly CONNECT shows nothing at all; every other value gets the
		// dialog.
		if (!Screen.equals("CONNECT"))
		{
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder
						.setMessage(Text)
						.setTitle(R.string.notification)
						.setCancelable(true)
						.setPositiveButton(getPositiveButtonTextId(), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								try
								{
									runNotificationAction();
								}
								catch (Exception e)
								{
									// Failures of the chosen action are logged and reported with a
									// toast instead of escaping the click handler.
									Log.e("Notification.show().onClick()", e);
									
									Toast.makeText(Notification.this.context, 
											R.string.there_was_an_error_processing_your_request_try_again_later, 
											Toast.LENGTH_LONG)
									.show();
								}
							}
						})
					.setNegativeButton(R.string.cancel, null)
					.create()
					.show();
			}
			catch (Exception e)
			{
				Log.e("Notification.show(): Unable to show retry dialog", e);
			}
		}
	}
	
	protected int getPositiveButtonTextId()
	{
		// Picks the label by testing Screen against fixed prefixes and exact values in order. For
		// example, UPDATE gets R.string.cont, while UPDATE_LATER falls through to R.string.ok yet
		// still opens the rate-app address in runNotificationAction.
		if (Screen.startsWith("http://") || Screen.startsWith("https://"))
			return R.string.open;
		else if (Screen.startsWith("market://"))
			return R.string.go_to_market;
		else if (Screen.equals("SIGN_UP"))
			return R.string.sign_up;
		else if (Screen.equals("SIGN_IN"))
			return R.string.sign_in;
		else if (Screen.equals("YOUR_STATIONS"))
			return R.string.your_stations;
		else if (Screen.equals("UPDATE"))
			return R.string.cont;
		else
			return R.string.ok;
	}
	
	/**
	 * Only web and market URLs and values starting with UPDATE start an activity. Every other
	 * value just closes the dialog.
	 */
	protected void runNotificationAction()
	{
		if (Screen.startsWith("http://") || Screen.startsWith("https://") || Screen.startsWith("market://"))
		{
			// If screen is a URL, open it in the browser
			context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(Screen)));
		}
		
		// Update dialog
		if (Screen.startsWith("UPDATE"))
		{
			context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse(Constants.MarketProvider.getRateAppUrl())));
		}
	}
}
