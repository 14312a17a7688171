// Stand-in for youtubedl-android's YoutubeDLResponse (see YoutubeDLRequest): what yt-dlp wrote
// to its standard output.
package com.yausername.youtubedl_android;

/**
 * Wraps one string, which getOut returns.
 */
public class YoutubeDLResponse
{
	final String out;

	YoutubeDLResponse(String out) { this.out = out; }

	public String getOut() { return out; }
}
