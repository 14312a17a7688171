// Stand-in for youtubedl-android's YoutubeDLRequest: the library's AAR holds only Android-native
// Python and ffmpeg binaries, which cannot run under Robolectric. It keeps the link and the options
// that YoutubeDL passes to Debian's yt-dlp command.
package com.yausername.youtubedl_android;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the URL and one flat option list, appending each name and then its value.
 */
public class YoutubeDLRequest
{
	final String url;
	final List<String> options = new ArrayList<>();

	public YoutubeDLRequest(String url) { this.url = url; }

	public YoutubeDLRequest addOption(String name)
	{
		options.add(name);
		return this;
	}

	public YoutubeDLRequest addOption(String name, String value)
	{
		options.add(name);
		options.add(value);
		return this;
	}

	public YoutubeDLRequest addOption(String name, Number value)
	{
		return addOption(name, value.toString());
	}
}
