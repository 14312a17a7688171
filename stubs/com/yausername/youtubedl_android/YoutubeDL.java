// Stand-in for youtubedl-android's YoutubeDL: the library's AAR holds only Android-native Python
// and ffmpeg binaries, which cannot run under Robolectric. This one runs Debian's yt-dlp command
// (which uses Debian's ffmpeg) as a process of its own, kept under the caller's process id.
package com.yausername.youtubedl_android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class YoutubeDL
{
	static final YoutubeDL INSTANCE = new YoutubeDL();
	/** "[download]  42.0% of 1.00MiB at 1.00KiB/s ETA 00:10", with an ETA of [h:]m:s. */
	static final Pattern PROGRESS = Pattern.compile(
		"\\[download\\]\\s+([0-9.]+)%.*?(?:ETA ([0-9:]+))?");
	final Map<String, Process> processes = new ConcurrentHashMap<>();

	public static YoutubeDL getInstance() { return INSTANCE; }

	/** Debian's yt-dlp and ffmpeg are installed on the machine, so there is nothing to unpack. */
	public void init(Context context) { }

	public YoutubeDLResponse execute(YoutubeDLRequest request, String processId,
		Function3<Float, Long, String, Unit> callback) throws Exception
	{
		List<String> command = new ArrayList<>();
		command.add("yt-dlp");
		command.addAll(request.options);
		command.add(request.url);
		Process process = new ProcessBuilder(command).start();
		if(processId != null) processes.put(processId, process);
		try
		{
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread errors = new Thread(() -> {
				try { process.getErrorStream().transferTo(err); }
				catch(Exception ignored) { }
			});
			errors.start();
			StringBuilder out = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
				process.getInputStream(), StandardCharsets.UTF_8));
			for(String line; (line = reader.readLine()) != null; )
			{
				out.append(line).append('\n');
				Matcher m = PROGRESS.matcher(line);
				if(callback != null && m.matches())
					callback.invoke(Float.parseFloat(m.group(1)), eta(m.group(2)), line);
			}
			int code = process.waitFor();
			errors.join();
			// A failed run throws a plain Exception carrying yt-dlp's stderr, where the library
			// throws YoutubeDLException.
			if(code != 0)
				throw new Exception(err.toString(StandardCharsets.UTF_8).trim());
			return new YoutubeDLResponse(out.toString());
		}
		finally
		{
			if(processId != null) processes.remove(processId);
		}
	}

	static long eta(String value)
	{
		if(value == null) return -1;
		long seconds = 0;
		for(String part : value.split(":")) seconds = seconds * 60 + Long.parseLong(part);
		return seconds;
	}

	/** Kills the process and the ffmpeg that it may have started. */
	public boolean destroyProcessById(String id)
	{
		Process process = id == null ? null : processes.get(id);
		if(process == null) return false;
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
		return true;
	}
}
