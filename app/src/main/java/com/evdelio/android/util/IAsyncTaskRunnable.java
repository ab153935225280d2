/*
 * Contract for a staged task: prepare, run to an integer result, then handle that result.
 */
package com.evdelio.android.util;

public interface IAsyncTaskRunnable {	
	public void onPreExecute();
	public int run();
	public void onPostExecute(int result);
}
