package com.evdelio.android.mediaplayer;

/**
 * Enumeration of the possible audio channel modes
 */
enum AudioMode {
	/**
	 * Constant order fixes the ordinals, 0 for Stereo through 3 for SingleChannel.
	 */
	Stereo,
	JointStereo,
	DualChannel,
	SingleChannel;
}
