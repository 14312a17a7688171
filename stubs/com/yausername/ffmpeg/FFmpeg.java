// Stand-in for youtubedl-android's FFmpeg: the library's AAR holds only Android-native ffmpeg
// binaries, which cannot run under Robolectric. yt-dlp finds Debian's ffmpeg command on the path.
package com.yausername.ffmpeg;

import android.content.Context;

public class FFmpeg
{
	static final FFmpeg INSTANCE = new FFmpeg();

	public static FFmpeg getInstance() { return INSTANCE; }

	/**
	 * Does nothing here; the library's init unpacks its ffmpeg.
	 */
	public void init(Context context) { }
}
