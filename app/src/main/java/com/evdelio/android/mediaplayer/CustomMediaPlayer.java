/*
 * Streams an MP3 over HTTP into a growing temp file on external storage and plays it in chunks
 * while it downloads. A background thread runs startIncrementalDownload with retries, resuming
 * with HTTP Range requests after partial reads. After each read, testMediaBuffer decides whether
 * to start a first MediaPlayer or to swap to a new one built from a fresh copy of everything
 * downloaded so far. The last player in the list is always the current one. The volatile flags are
 * shared between the download thread and callers, and interrupt stops the loop, then releases
 * every player and deletes the temp files.
 */
package com.evdelio.android.mediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;

import com.evdelio.android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CustomMediaPlayer implements IStreamingMediaPlayer {

	/**
	 * Bytes requested per stream.read call (16384); the same buffer is handed to MpegHeader when
	 * parsing the header.
	 */
	private static final int BUFFER_SIZE = 8 * 2 * 1024;
	/**
	 * 122880 bytes (120 KiB) must be downloaded before the first player starts, and the same
	 * amount of new data beyond the last chunk is needed before a swap.
	 */
	private static final int MIN_BUFFER_LENGTH = 122880;
	/**
	 * Total number of download attempts, including the first; the loop pre-increments, so at most
	 * 10 requests are made.
	 */
	private static final int HTTP_REQUEST_RETRIES = 10;

	/**
	 * Set to 16 when a player is started and to 32 on pause; restoreCurrentState reads it against
	 * previousState.
	 */
	private int currentState = 1;
	private int previousState = 1;
	private Thread thread;
	/**
	 * Target of the HTTP body. It is kept across retries so that a resume appends to it, and
	 * startStreaming does not reset it, so the next track truncates and reuses the same file.
	 */
	private File downloadingFile;
	private String mp3Url;
	private volatile boolean onlyDownload = false;
	private volatile boolean isDownloading = false;
	private volatile boolean isInterrupted = false;
	private volatile boolean isPaused = false;
	private volatile boolean isWaitingNextChunk = false;
	private int duration = 0;
	/**
	 * Size of the file copied into the newest player; totalBytesRead minus this is the amount
	 * buffered but not yet playable.
	 */
	private volatile long lastChunkLength = 0;
	private volatile long totalBytesRead = 0;
	private int bufferPercent = 0;
	/**
	 * Content-Length of the first successful response; 0 means not known yet, and it drives both
	 * the percent calculation and the end-of-download test.
	 */
	private long fileLength = 0;
	private int volume;

	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer.OnInfoListener onInfoListener;
	private MediaPlayer.OnErrorListener onErrorListener;

	/**
	 * Every temp file created for the current track, so that interrupt can delete them.
	 */
	private List<File> files = new ArrayList<File>();
	/**
	 * Players in creation order. Older ones are only paused after a swap, and they stay here until
	 * interrupt releases them.
	 */
	private List<MediaPlayer> mediaPlayer = new ArrayList<MediaPlayer>();

	// Mp3 Info
	private MpegHeader mpegHeader;

	static {
		// Runs once per class load, so leftovers are removed before any streaming starts.
		initTempFolder();
	}

	/**
	 * Creates the temp directory and empties it; any failure is only logged, and later file
	 * creation will then fail inside the download's own error handling.
	 */
	private static void initTempFolder() {
		try {
			File tempDir = new File(Environment.getExternalStorageDirectory() + "/jango/temp/");
			tempDir.mkdirs();

			// Delete possible remains from previous sessions
			File[] files = tempDir.listFiles();
			// listFiles returns null when the path is not a directory or cannot be read.
			if (files != null) {
				for (File file : files) {
					if (file != null) {
						file.delete();
					}
				}
			}
		} catch (Exception ex) {
			Log.e("CustomMediaPlayer.initTempFolder(): Error creating temp directory (" + Environment.getExternalStorageDirectory() + "/jango/temp/)", ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.evdelio.android.mediaplayer.IStreamingMediaPlayer#startStreaming(java.lang.String, boolean, int)
	 */
	public void startStreaming(String mp3Url, boolean onlyDownload, int volume) {
		// Every per-track counter goes back to zero, so the next download starts at byte 0 without
		// a Range header.
		this.mp3Url = mp3Url;
		this.isDownloading = false;
		this.isInterrupted = false;
		this.isPaused = false;
		this.isWaitingNextChunk = false;
		this.duration = 0;
		this.lastChunkLength = 0;
		this.totalBytesRead = 0;
		this.bufferPercent = 0;
		this.fileLength = 0;
		this.volume = volume;
		this.setVolume(volume);
		this.thread = null;
		// Clearing only drops references; players are released and files deleted solely in
		// interrupt, which has to run first to free the previous track.
		files.clear();
		mediaPlayer.clear();
		resumeStreaming(onlyDownload);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evdelio.android.mediaplayer.IStreamingMediaPlayer#resumeStreaming()
	 */
	public void resumeStreaming() {
		resumeStreaming(this.onlyDownload);
	}

	/*
	 * (non-Javadoc)
	 * @see com.evdelio.android.mediaplayer.IStreamingMediaPlayer#resumeStreaming(boolean)
	 */
	public void resumeStreaming(boolean onlyDownload) {
		Log.d("CustomMediaPlayer.resumeStreaming(): " + mp3Url);
		// Kept in the field so the no-argument resumeStreaming can reuse the last mode.
		this.onlyDownload = onlyDownload;
		Runnable r = new Runnable() {
			public void run() {
				boolean isValid;

				// A failed attempt sleeps 500 ms and tries again. Because totalBytesRead survives,
				// a retry after partial data asks only for the missing bytes; ten failures add up
				// to about 5 s of sleeping.
				int retries = 0;
				do {
					// True only while an attempt runs, and it stops resumeStreaming from starting
					// a second download thread.
					isDownloading = true;
					isValid = startIncrementalDownload();
					isDownloading = false;
					if (!isValid) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException ex) {
							Log.e("CustomMediaPlayer.resumeStreaming(): Error on Thread.sleep()", ex);
						}
					}
				} while ((!isValid) && (++retries < HTTP_REQUEST_RETRIES));

				if (!isValid) {
					// In download-only mode a final failure is not reported to the error listener.
					if (CustomMediaPlayer.this.onlyDownload) return;

					Log.e("CustomMediaPlayer.resumeStreaming(): Error downloading url");
					if (onErrorListener != null) {
						// The error listener gets a null player with what=29 and extra=0.
						onErrorListener.onError(null, 29, 0);
					}
				}

				Log.d("CustomMediaPlayer.resumeStreaming(): Completed (" + mp3Url + ")");

				// Ask for garbage cleanup
				System.gc();

			}
		};

		// The thread field is simply replaced; the runnable is discarded if an attempt is already
		// in progress.
		if (!isDownloading) {
			thread = new Thread(r);
			// Priority 3 is below Thread.NORM_PRIORITY (5), which keeps the download behind UI
			// work.
			thread.setPriority(3);
			thread.start();
		}
	}

	/**
	 * Returns true when the file is complete, when the stream was interrupted, or when nothing was
	 * left to fetch. It returns false on a wrong status, a null stream, an early end of stream, or
	 * any exception, and the caller retries on false.
	 */
	public boolean startIncrementalDownload() {
		try {
			// Create temp file to store incoming data from byte-stream
			// If there is previously downloaded data
			if ((fileLength == 0) || ((totalBytesRead < fileLength))) {
				HttpClient httpclient = new DefaultHttpClient();

				// Prepare request
				HttpGet request = new HttpGet(mp3Url);

				// Resume download
				if (totalBytesRead > 0) {
					Log.d("CustomMediaPlayer.startIncrementalDownload(): Trying to resume at position " + totalBytesRead);
					// Asks for the rest of the file; for example, after 50000 bytes the header is
					// "bytes=50000-".
					request.addHeader("Range", "bytes=" + totalBytesRead + "-");
				}

				HttpResponse response = httpclient.execute(request);
				int statusCode = response.getStatusLine().getStatusCode();
				// A resumed request must get 206 Partial Content, because a 200 would resend the
				// body from byte 0 and corrupt the appended file; a fresh request accepts any 2xx.
				if ((totalBytesRead > 0) ? (statusCode != 206) : (statusCode < 200 || statusCode >= 300)) {
					Log.e("CustomMediaPlayer.startIncrementalDownload(): Unexpected HTTP status " + statusCode + " for mp3Url:" + mp3Url);
					return false;
				}

				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();

				if (stream == null) {
					Log.e("CustomMediaPlayer.startIncrementalDownload(): Unable to create InputStream for mp3Url:" + mp3Url);
					return false;
				}
				// Only the first response sets the total, because a later 206 reports just the
				// remaining length.
				if (fileLength <= 0) {
					fileLength = entity.getContentLength();
				}

				// Read bytes to the Buffer until we have reached the total of bytes announced
				int numread;

				if (downloadingFile == null) {
					downloadingFile = new File(Environment.getExternalStorageDirectory() + "/jango/temp/", String.valueOf(System.currentTimeMillis()));
				}

				Log.d("CustomMediaPlayer.startIncrementalDownload(): [" + downloadingFile.getName() + "] (" + totalBytesRead + "/" + fileLength + " bytes)");
				if (!files.contains(downloadingFile)) {
					files.add(downloadingFile);
				}
				if (downloadingFile.exists() && totalBytesRead == 0) {
					downloadingFile.delete();
				}
				FileOutputStream out = new FileOutputStream(downloadingFile, totalBytesRead > 0);

				byte[] buf = new byte[BUFFER_SIZE];
				while (true) {
					numread = stream.read(buf);
					if (numread > 0) {

						// Read the MP3 info
						if ((totalBytesRead == 0) || (duration == 0)) {
							mpegHeader = new MpegHeader();

							try {
								if (mpegHeader.ReadMP3Information(buf, fileLength)) {
									Log.d("CustomMediaPlayer.startIncrementalDownload(): duration=" + mpegHeader.length + "  bitrate=" + mpegHeader.bitRate + "  frequency="
											+ mpegHeader.frequency);
									duration = mpegHeader.length;
								} else {
									Log.e("CustomMediaPlayer.startIncrementalDownload(): Error reading MP3 header");
								}
							} catch (Exception headerEx) {
								Log.e("CustomMediaPlayer.startIncrementalDownload(): Error reading MP3 header", headerEx);
							}
						}

						out.write(buf, 0, numread);
						totalBytesRead += numread;

						// The percent only ever rises. For example, 1,000,000 of 4,000,000 bytes
						// gives 25, and the listener is called once per new whole percent.
						if (((totalBytesRead * 100) / fileLength) > bufferPercent) {
							bufferPercent = (int) ((totalBytesRead * 100) / fileLength);
							// 100 is never sent from here; it is sent once after the loop,
							// together with the final hand-off.
							if (bufferPercent < 100) {
								if (onBufferingUpdateListener != null) {
									onBufferingUpdateListener.onBufferingUpdate(null, bufferPercent);
								}
							}
						}

						// Try to start playback
						if (!onlyDownload && !isPaused) testMediaBuffer();
					}

					// In some cases the totalBytesRead can be greater then
					// fileLength.
					if (totalBytesRead >= fileLength || isInterrupted) {
						// Also reached when a read returns 0; reading stops as soon as the
						// announced length is met or interrupt sets the flag.
						stream.close();
						break;
					}
					// An end of stream before fileLength bytes counts as a failure, so the retry
					// loop resumes with a Range request.
					if (numread < 0) {
						stream.close();
						return false;
					}
				}
			}

			// If no player exists yet (a file under 122880 bytes), the first one is started here;
			// otherwise the current one is swapped for a copy of the whole file.
			if (!isInterrupted && !onlyDownload) {
				// In some cases the remaining bytes between totalBytesRead and
				// lastChunkLength are not enough to change
				// chunk in testMediaBuffer(). Copy all buffer.
				Log.d("CustomMediaPlayer.startIncrementalDownload(): Download finished. Transfering all file");
				if (onBufferingUpdateListener != null) {
					onBufferingUpdateListener.onBufferingUpdate(null, 100);
				}
				if (getMediaPlayer() == null) {
					startMediaPlayer();
				} else {
					transferBufferToMediaPlayer();
				}
				// Only this final player forwards completion to the outside listener, because it
				// replaces the chunk listener that startMediaPlayer may have set.
				registerOnCompletion();
				try {
					// The estimate taken from the MP3 header is replaced by the exact duration of
					// the complete file.
					duration = getMediaPlayer().getDuration();
				} catch (Exception ex) {
					Log.e("CustomMediaPlayer.startIncrementalDownload(): Unable to get duration", ex);
					duration = 0;
				}
			}

			return true;
		} catch (Exception ex) {
			Log.e("CustomMediaPlayer.startIncrementalDownload(): Error downloading file", ex);
			return false;
		}
	}

	/**
	 * Test whether we need to transfer buffered data to the MediaPlayer.
	 */
	private void testMediaBuffer() {
		// With no player yet, playback waits until 122880 bytes have been downloaded.
		if (getMediaPlayer() == null) {
			if (totalBytesRead >= MIN_BUFFER_LENGTH) {
				try {
					Log.d("CustomMediaPlayer.testMediaBuffer(): Minimum buffer reached. Start playback");
					startMediaPlayer();
				} catch (Exception e) {
					Log.e("CustomMediaPlayer.testMediaBuffer(): Error copying buffered conent.", e);
				}
			}
		} else {
			try {
				if (getMediaPlayer() == null) return;
				// A running player is checked only within 1000 ms of the current chunk's end, as
				// estimated from the MP3 header.
				if ((getCurrentMediaPlayerDuration() - getMediaPlayer().getCurrentPosition() <= 1000)) {
					// The position has passed the chunk's end without a completion callback.
					// Players created by transferBufferToMediaPlayer get no chunk listener, so
					// this is how their ends are detected, and the player is paused in waiting
					// state.
					if ((getMediaPlayer().getCurrentPosition() > getCurrentMediaPlayerDuration() && !isPlaying())) {
						getMediaPlayer().pause();
						Log.d("CustomMediaPlayer.testMediaBuffer(): Chunk completed (onCompletion not called), waiting next");
						isWaitingNextChunk = true;
						// Show buffering message
						if (bufferPercent < 100) {
							if (onBufferingUpdateListener != null) {
								onBufferingUpdateListener.onBufferingUpdate(null, bufferPercent);
							}
						}
					}
					// A swap needs at least 122880 bytes beyond the last chunk; a smaller tail
					// waits for more data or for the final transfer at the end of the download.
					if (totalBytesRead - lastChunkLength >= MIN_BUFFER_LENGTH) {
						Log.d("CustomMediaPlayer.testMediaBuffer(): duration=" + getCurrentMediaPlayerDuration() + "  currentPosition="
								+ getMediaPlayer().getCurrentPosition() + "  totalBytesRead=" + totalBytesRead + "  lastChunkLength=" + lastChunkLength
								+ " (diff=" + (totalBytesRead - lastChunkLength) + ")");
						transferBufferToMediaPlayer();
					}
				}

			} catch (Exception ex) {
				Log.e("CustomMediaPlayer.testMediaBuffer(): Error checking the remaining buffer. Transfering new buffer (" + ex.getMessage() + ")");
				// Any failure during the check falls back to swapping in the new data at once.
				transferBufferToMediaPlayer();
			}
		}
	}

	/**
	 * Synchronized with transferBufferToMediaPlayer and the cleanup in interrupt, so players are
	 * not created while they are being released.
	 */
	private synchronized void startMediaPlayer() {
		try {
			Log.d("CustomMediaPlayer.startMediaPlayer(): Starting media player");
			final MediaPlayer mp = createMediaPlayer();
			// If the user paused before the buffer filled, the player is prepared but left
			// stopped, and currentState is not changed.
			if (!isPaused) {
				Log.d("CustomMediaPlayer.startMediaPlayer(): Starting...");
				mp.start();
				currentState = 16;
			}
			// Ending a chunk marks the stream as buffering, which isPlaying and play check.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					Log.d("CustomMediaPlayer.startMediaPlayer(): Chunk completed, waiting next");
					isWaitingNextChunk = true;
					// Show buffering message
					if (bufferPercent < 100) {
						if (onBufferingUpdateListener != null) {
							onBufferingUpdateListener.onBufferingUpdate(null, bufferPercent);
						}
					}
				}
			});
			if (onPreparedListener != null) {
				// Called with the new player after it has been started, not at the end of its
				// preparation.
				onPreparedListener.onPrepared(mp);
			}
		} catch (Exception ex) {
			Log.e("CustomMediaPlayer.startMediaPlayer(): Error initializing the MediaPlayer.", ex);
		}
	}

	/*
	 * Copies the downloaded data to a new file and prepares a new MediaPlayer for it
	 */
	private MediaPlayer createMediaPlayer() throws IOException {
		// Each chunk copies everything downloaded so far into a new file and a new player, while
		// the downloading file keeps growing. The player is added to the list only after the copy
		// and prepare succeed.
		if (isInterrupted) throw new IOException("Streaming interrupted");
		MediaPlayer mp = new MediaPlayer();
		File bufferedFile = new File(Environment.getExternalStorageDirectory() + "/jango/temp/", String.valueOf(System.currentTimeMillis()));
		if (!files.contains(bufferedFile)) {
			files.add(bufferedFile);
		}
		moveFile(downloadingFile, bufferedFile);
		// Measured from the copy, so it matches exactly the bytes the new player can play.
		lastChunkLength = bufferedFile.length();
		Log.d("CustomMediaPlayer.createMediaPlayer(): [" + downloadingFile.getName() + "] >> [" + bufferedFile.getName() + "<" + mp.hashCode() + ">] (" + bufferedFile.length() + " bytes / lastChunkLength=" + lastChunkLength + ")");

		if (onInfoListener != null) {
			mp.setOnInfoListener(onInfoListener);
		}
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		FileInputStream fis = new FileInputStream(bufferedFile);
		mp.setDataSource(fis.getFD());
		Log.d("CustomMediaPlayer.createMediaPlayer(): Preparing...");
		mp.prepare();
		mediaPlayer.add(mp);
		// Volume runs from 0 to 100 and is scaled for MediaPlayer; for example, 75 becomes 0.75 on
		// both channels.
		mp.setVolume(volume / (float) 100, volume / (float) 100);

		Log.d("CustomMediaPlayer.createMediaPlayer(): Next chunk started. Hide buffering message");
		isWaitingNextChunk = false;
		// Hide buffering message
		if (bufferPercent < 100) {
			if (onBufferingUpdateListener != null) {
				onBufferingUpdateListener.onBufferingUpdate(null, bufferPercent);
			}
		}

		return mp;
	}

	/**
	 * Transfer buffered data to a new MediaPlayer, continuing at the current position.
	 */
	private synchronized void transferBufferToMediaPlayer() {
		try {
			Log.d("CustomMediaPlayer.transferBufferToMediaPlayer()");
			// Taken before createMediaPlayer appends the new player, which would otherwise become
			// the value returned by getMediaPlayer.
			MediaPlayer currentMediaPlayer = getMediaPlayer();
			MediaPlayer newMediaPlayer = createMediaPlayer();
			if (currentMediaPlayer != null) {
				try {
					int curPosition = currentMediaPlayer.getCurrentPosition();
					// The new player continues where the old one was; for example, old at 42300 ms
					// means the new one seeks to 42300.
					newMediaPlayer.seekTo(curPosition);
					Log.d("CustomMediaPlayer.transferBufferToMediaPlayer(): Current position = " + curPosition);
				} catch (Exception e) {
					Log.e("CustomMediaPlayer.transferBufferToMediaPlayer(): Unable to get current MediaPlayer position. Start from beginming");
				}
			}

			if (!isPaused) {
				Log.d("CustomMediaPlayer.transferBufferToMediaPlayer(): Starting new mediaplayer <" + newMediaPlayer.hashCode() + ">");
				// The new player starts and runs for 100 ms before the old one is paused, so the
				// two overlap briefly.
				newMediaPlayer.start();
				Thread.sleep(100);
			} else {
				Log.d("CustomMediaPlayer.transferBufferToMediaPlayer(): Previous mediaplayer was paused. New mediaplayer not started");
			}
			// The old player is paused but kept in the list; only interrupt releases it.
			if (currentMediaPlayer.isPlaying()) currentMediaPlayer.pause();
		} catch (Exception e) {
			Log.e("CustomMediaPlayer.transferBufferToMediaPlayer(): Error updating to newly loaded content.", e);
		}
	}

	/**
	 * Gets the duration of the current chunk.
	 * @return The duration in milliseconds.
	 */
	private int getCurrentMediaPlayerDuration() {
		// An estimate for the bytes held by the current chunk, computed by MpegHeader and not read
		// from the player.
		return mpegHeader.getDuration(lastChunkLength);
	}

	/**
	 * Must run after the final player has been added, because it attaches only to the last player
	 * in the list.
	 */
	private void registerOnCompletion() {
		Log.d("CustomMediaPlayer.registerOnCompletion(): Registering for <" + getMediaPlayer().hashCode() + ">");
		getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				Log.d("CustomMediaPlayer.mediaPlayer.onCompletion(): Completed. Request next song <" + mp.hashCode() + ">");
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(mp);
				}
			}
		});
	}

	public MediaPlayer getMediaPlayer() {
		// Null until the first player has been prepared and added.
		return mediaPlayer != null && mediaPlayer.size() > 0 ? mediaPlayer.get(mediaPlayer.size() - 1) : null;
	}

	public void interrupt() {
		Log.d("CustomMediaPlayer.interrupt() (" + mp3Url + ")");
		// The flag makes the download loop break at its next read and makes createMediaPlayer
		// throw.
		isInterrupted = true;
		// Cleanup happens only if a download thread was started; otherwise the players and files
		// are left as they are.
		if (thread != null) {
			try {
				// Waits up to 2 s for the download thread to finish; if the join itself is
				// interrupted, the thread is interrupted instead.
				thread.join(2000);
			} catch (Exception e) {
				thread.interrupt();
			}
			// Holding the lock keeps startMediaPlayer and transferBufferToMediaPlayer from running
			// while players are released and files deleted.
			synchronized (this) {
				for (MediaPlayer mp : mediaPlayer) {
					try {
						mp.reset();
						mp.release();
					} catch (Exception ex2) {
						Log.e("CustomMediaPlayer.interrupt(): Error resetting MediaPlayer", ex2);
					}
				}
				mediaPlayer.clear();
				try {
					for (File file : files) {
						if (file.exists()) file.delete();
					}
				} catch (Exception ex) {
					Log.e("CustomMediaPlayer.interrupt(): Error deleteing temp files", ex);
				}
			}

			// Try to clean garbage
			System.gc();
		}
	}

	public boolean isPlaying() {
		boolean playing = false;
		try {
			// While waiting for the next chunk there is no playing player, so the user's intent
			// (not paused) is reported instead.
			if (isWaitingNextChunk) {
				playing = !isPaused;
			} else {
				playing = getMediaPlayer() == null ? false : getMediaPlayer().isPlaying();
			}
		} catch (Exception e) {
			Log.e("CustomMediaPlayer.isPlaying(): Error getting isPlaying state");
		}
		return playing;
	}

	public void pause() {
		try {
			// Set before anything else so that chunk swaps and testMediaBuffer leave new players
			// stopped.
			isPaused = true;
			if (getMediaPlayer() != null && getMediaPlayer().isPlaying()) {
				getMediaPlayer().pause();
				currentState = 32;
			}
		} catch (Exception e) {
			Log.e("CustomMediaPlayer.pause(): Unable to pause");
		}
		isPaused = true;
	}

	public void play() {
		try {
			isPaused = false;
			// While waiting for the next chunk nothing is started here; the next swap starts the
			// new player because isPaused is now false.
			if (getMediaPlayer() != null && !getMediaPlayer().isPlaying() && !isWaitingNextChunk) {
				getMediaPlayer().start();
				currentState = 16;
			}
		} catch (Exception e) {
			Log.e("CustomMediaPlayer.play(): Unable to play");
		}
	}

	public int getDuration() {
		int result = 0;
		try {
			if (getMediaPlayer() != null) {
				// The header estimate during streaming, then the player's exact value after the
				// download completes; 0 until a player exists.
				result = duration;
			}
		} catch (Exception ex) {
			Log.e("CustomMediaPlayer.getDuration(): Unable to get duration", ex);
		}
		return result;
	}

	public int getCurrentPosition() {
		int result = 0;
		try {
			if (getMediaPlayer() != null) {
				result = getMediaPlayer().getCurrentPosition();
			}
		} catch (Exception e) {
			Log.e("CustomMediaPlayer.getCurrentPosition(): Unable to get current MediaPlayer position");
		}
		return result;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
		this.onPreparedListener = onPreparedListener;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
		this.onBufferingUpdateListener = onBufferingUpdateListener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		this.onCompletionListener = onCompletionListener;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
		this.onInfoListener = onInfoListener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
		this.onErrorListener = onErrorListener;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public int getBufferPercent() {
		return this.bufferPercent;
	}

	public void setVolume(int volume) {
		try {
			MediaPlayer mediaPlayer = getMediaPlayer();
			// Stored even with no player, so players created later use it.
			this.volume = volume;
			if (mediaPlayer != null) mediaPlayer.setVolume(volume / (float) 100, volume / (float) 100);
		} catch (Exception ex) {
			Log.e("CustomMediaPlayer.setVolume(): Error setting volume", ex);
		}
	}

	public void saveCurrentState() {
		Log.d("CustomMediaPlayer.saveCurrentState(): currentState=" + currentState);
		previousState = currentState;
		pause();
	}

	public void restoreCurrentState() {
		Log.d("CustomMediaPlayer.restoreCurrentState(): previousState=" + previousState + "  currentState=" + currentState);
		// Playback resumes only if it was started before saveCurrentState and is now paused (32)
		// or 8.
		if ((previousState == 16) && ((currentState == 32) || (currentState == 8))) {
			play();
			previousState = 16;
			currentState = 16;
		}
	}

	public boolean isBuffering() {
		// True between a chunk running out and the next player being prepared.
		return isWaitingNextChunk;
	}

	/**
	 * Copies rather than moves: the source stays and keeps growing, and the target is overwritten.
	 */
	public void moveFile(File oldLocation, File newLocation) throws IOException {
		if (!oldLocation.exists()) {
			throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
		}

		BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldLocation));
		BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
		try {
			byte[] buff = new byte[8192];
			int numChars;
			while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
				writer.write(buff, 0, numChars);
			}
		} catch (IOException ex) {
			throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
		} finally {
			if (reader != null) {
				try {
					writer.close();
					reader.close();
				} catch (IOException ex) {
					Log.e("Error closing files when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
				}
			}
		}
	}
}
