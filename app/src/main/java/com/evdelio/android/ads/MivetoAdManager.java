package com.evdelio.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.miveto.sdk.utils.ASVAdListener;
import com.evdelio.android.util.JangoParams;
import com.evdelio.android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class to manage loading and closing of interstitial ads from Miveto.
 */
public class MivetoAdManager {

	/** AdListener instance */
	MivetoAdListener asvListener;

	/** AVSAdManager instance */
	Object AVSAdManagerInstance;

	/** Method to show ad */
	Method initMethod;

	/** BOOLEAN - Is Miveto supported? */
	public boolean isSupported = false;

	/** BOOLEAN - isAdLoaded == true if loaded, false if not */
	protected boolean adLoaded = false;

	/** Method to assign AdListener */
	Method setAdListenerMethod;

	// AVS classes for Java reflection

	private Class<?> AVSAdManagerClass;
	private Constructor<?> AVSAdManagerConstructor;

	/**
	 * Class constructor.
	 * 
	 * @param activity
	 * @param listener
	 */
	public MivetoAdManager(Activity activity, IAdListener listener) {
		init(activity, listener);
	}

	/**
	 * METHOD - init<p> Initializes the ad manager on supported SDK versions.
	 * Must be called before an ad can be shown.
	 * 
	 * @param activity
	 * @param listener
	 */
	public void init(Activity activity, IAdListener listener) {
		// Build.VERSION.SDK is a string, so it is parsed; only API levels 5 to 15 create the ad
		// manager, every other level leaves it unsupported.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5 && Integer.parseInt(Build.VERSION.SDK) <= 15) {
			initAVSAdManager(activity.getBaseContext(), activity, listener);
		} else {
			isSupported = false;
		}
	}

	/**
	 * METHOD - setAdListener<p> Sets an AdListener.
	 * 
	 * @return void
	 */
	public void setAdListener(IAdListener listener) {
		// All three checks are needed because a failed reflective setup nulls the instance and
		// methods while isSupported stays false.
		if (this.isSupported && this.setAdListenerMethod != null && this.AVSAdManagerInstance != null) {
			try {
				// A new wrapper replaces the one made during init, so later events go to the new
				// listener.
				asvListener = new MivetoAdListener(listener, this);
				setAdListenerMethod.invoke(AVSAdManagerInstance, asvListener);
			} catch (Exception ex) {
				Log.e("MivetoAdManager.setAdListener()", ex);
			}
		}
	}

	/**
	 * METHOD - showAd<p> Requests an ad unless one is already loaded.
	 * 
	 * @param activityName
	 */
	public void showAd(String activityName) {
		// Guards against requesting a second ad while one is already loaded; the flag is cleared
		// by listener callbacks, destroy() or adClosed().
		if (!adLoaded) {
			Log.d("MivetoAdManager.showAd(): adActivity=" + activityName);

			if (this.isSupported && this.initMethod != null && this.AVSAdManagerInstance != null) {
				try {
					// The SDK's init method takes a single-quoted JSON-like string, for example
					// {'act':'Main','pos':'<pos>','frame':'2','siteId':'<site>'}.
					String initStr = String.format("{'act':'%s','pos':'%s','frame':'%s','siteId':'%s'}", activityName, JangoParams.MIVETO_POS, "2", "YOUR_MIVETO_SITE_ID");

					initMethod.invoke(AVSAdManagerInstance, initStr);

					// Set only after init returns without throwing, so a failed request leaves
					// showAd() free to retry.
					adLoaded = true;
				} catch (IllegalArgumentException ex) {
					Log.e("MivetoAdManager.showAd()", ex);
				} catch (IllegalAccessException ex) {
					Log.e("MivetoAdManager.showAd()", ex);
				} catch (InvocationTargetException ex) {
					Log.e("MivetoAdManager.showAd()", ex);
				} catch (Exception ex) {
					Log.e("MivetoAdManager.showAd()", ex);
				}
			}
		}
	}

	/**
	 * METHOD - isSupported<p> Is Miveto supported?
	 * 
	 * @return true if supported, false if not
	 */
	public boolean isSupported() {
		return this.isSupported;
	}

	/**
	 * METHOD - destroy<p> Resets the loaded state.
	 * 
	 * @return void
	 */
	public void destroy() {
		this.adLoaded = false;
	}

	/**
	 * METHOD - isAdLoaded<p> Determines if the ad has been loaded.
	 * 
	 * @return true if loaded, false if not
	 */
	public boolean isAdLoaded() {
		return this.adLoaded;
	}

	public void adClosed() {
		adLoaded = false;
	}

	/**
	 * METHOD - initAVSAdManager<p> Creates the Miveto ad manager through
	 * reflection and assigns the ad listener.
	 */
	@SuppressWarnings("unchecked")
	private void initAVSAdManager(Context context, Activity activity, IAdListener listener) {
		try {
			asvListener = new MivetoAdListener(listener, this);

			// Grab the class for the Appsavvy ad mgr, grab the constructor that takes a set of parameters, then create a new instance using the constructor
			AVSAdManagerClass = Class.forName("com.miveto.sdk.manager.ASVAdManager");
			// Class.forName throws if the Miveto SDK is absent at runtime, which falls into the
			// catch and leaves the manager unsupported.
			AVSAdManagerConstructor = AVSAdManagerClass.getConstructor(new Class[] { Context.class, Activity.class });
			AVSAdManagerInstance = AVSAdManagerConstructor.newInstance(context, activity);

			// Store the method to set the AD listener
			setAdListenerMethod = AVSAdManagerClass.getMethod("setAdListener", new Class[] { ASVAdListener.class });

			// Store the method to show the ad
			initMethod = AVSAdManagerClass.getMethod("init", new Class[] { String.class });

			// Set the ad listener
			setAdListenerMethod.invoke(AVSAdManagerInstance, asvListener);

            // Reached only after every lookup and the listener assignment succeeded.
            isSupported = true;
		} catch (Exception ex) {
			Log.e("MivetoAdManager.initAVSAdManager()", ex);

            // Kill any instances
            AVSAdManagerClass = null;
            // Nulling everything ensures the guards in showAd() and setAdListener() skip a
            // half-built manager.
            AVSAdManagerConstructor = null;
            AVSAdManagerInstance = null;
            setAdListenerMethod = null;
            initMethod = null;
		}
	}
}
