/*
 * Runs the browser add-on's side against a real engine for each test. before() makes two media
 * files with ffmpeg in a temporary folder and serves that folder with a JDK HttpServer on a free
 * loopback port. It then launches the app through Launcher, taps the button that starts the engine
 * and reads the pairing code as the bearer token; after() undoes these steps in reverse order.
 * Each helper writes its HTTP text by hand over a raw socket to port 18765: rpc and events add the
 * token, and await, job, settled and running poll the event list until a predicate holds.
 */
package com.dranovik.gusengine;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * The Firefox add-on's side for the tests: it opens the app, taps "Activar motor" and talks to the
 * engine with the code over raw HTTP on 127.0.0.1:18765. The links it is given come from a folder
 * of media made with ffmpeg, served on another loopback port.
 */
final class AddOn extends ExternalResource
{
	/**
	 * Holds the generated media and is the root that the media server serves; it is created in
	 * before() and deleted in after().
	 */
	final TemporaryFolder folder = new TemporaryFolder();
	final Launcher app = new Launcher();
	HttpServer media;
	String token;

	/**
	 * Makes a.mp4 (3 s of video and sound, about 46 KB) and b.mp3 (20 s of sound, more than one
	 * readAudio chunk) and serves them, then starts the engine.
	 */
	@Override protected void before() throws Throwable
	{
		// The folder must exist before file() can resolve names under its root for ffmpeg's
		// output.
		folder.create();
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=320x240", "-f", "lavfi",
			"-i", "sine=duration=3", "-shortest", file("a.mp4").toString());
		ffmpeg("-f", "lavfi", "-i", "sine=duration=20", "-b:a", "192k", file("b.mp3").toString());
		// Port 0 makes the system pick a free port, and link() reads back whichever port was
		// chosen; 8 is the backlog of waiting connections.
		media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
		media.createContext("/", exchange -> {
			// A path such as "/a.mp4" is taken as a child of the folder root, so link("a.mp4") and
			// file("a.mp4") name the same file.
			File file = file(exchange.getRequestURI().getPath());
			byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// A length of -1 tells HttpServer to send no body, which happens for HEAD and for a
			// missing file; for a missing file data is empty, so the write below sends nothing.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404,
				exchange.getRequestMethod().equals("HEAD") || data.length == 0 ? -1 : data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		media.start();
		// The token can be read only after the engine has been started by the tap.
		app.launch();
		app.tap("Activar motor");
		token = MainActivity.token(app.screen.get());
	}

	@Override protected void after()
	{
		app.stop();
		media.stop(0);
		folder.delete();
	}

	static void ffmpeg(String... args) throws Exception
	{
		ProcessBuilder command = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y");
		command.command().addAll(Arrays.asList(args));
		// inheritIO puts ffmpeg's errors into the test output, and a non-zero exit makes the rule,
		// and so the test, fail before it runs.
		if(command.inheritIO().start().waitFor() != 0) throw new AssertionError("ffmpeg failed");
	}

	File file(String name) { return new File(folder.getRoot(), name); }

	String link(String name)
	{
		// link("") gives the root URL ending in "/", which PlaylistTest uses as the feed's link.
		return "http://127.0.0.1:" + media.getAddress().getPort() + "/" + name;
	}

	/** Where the media provider stand-in keeps a file saved into Downloads/Gus Downloader. */
	static File saved(String path)
	{
		return new File(Environment.getExternalStorageDirectory(),
			"Download/Gus Downloader/" + path);
	}

	/** Sends one request and returns the whole reply; the server closes every connection. */
	static String exchange(String request) throws Exception
	{
		try(Socket socket = new Socket("127.0.0.1", 18765))
		{
			socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String post(String token, String json) throws Exception
	{
		return exchange("POST /rpc HTTP/1.1\r\nHost: 127.0.0.1:18765\r\n" +
			"Authorization: Bearer " + token + "\r\nContent-Type: application/json\r\n" +
			"Content-Length: " + json.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + json);
	}

	static JSONObject body(String reply) throws Exception
	{
		// The JSON body starts after the blank line that ends the headers, and +4 skips that
		// "\r\n\r\n"; a reply with no blank line gives -1 + 4, so parsing starts at the fourth
		// character and JSONObject throws.
		return new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4));
	}

	JSONObject rpc(String json) throws Exception { return body(post(token, json)); }

	JSONObject events(long after) throws Exception
	{
		return body(exchange("GET /events?after=" + after + " HTTP/1.1\r\n" +
			"Host: 127.0.0.1:18765\r\nAuthorization: Bearer " + token + "\r\n\r\n"));
	}

	/** Polls the events for up to 90 s and returns the first one that matches. */
	JSONObject await(Predicate<JSONObject> match) throws Exception
	{
		for(long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; )
		{
			// Every poll reads from cursor 0 and scans in order, so the oldest matching event is
			// the one returned, even when newer ones also match.
			JSONArray events = events(0).getJSONArray("events");
			for(int i = 0; i < events.length(); i++)
				if(match.test(events.getJSONObject(i))) return events.getJSONObject(i);
			Thread.sleep(200);
		}
		throw new AssertionError("No such event");
	}

	/** The job once its state is one of the given ones. */
	JSONObject job(String id, String states) throws Exception
	{
		// states is a space-separated list checked with contains, so "complete error" accepts a
		// job in either state.
		return await(e -> e.has("job") && e.optJSONObject("job").optString("id").equals(id) &&
			states.contains(e.optJSONObject("job").optString("state"))).getJSONObject("job");
	}

	/** Waits for the job's "settled" event, the last one it sends, whatever its outcome. */
	void settled(String id) throws Exception
	{
		await(e -> e.optString("type").equals("settled") && e.optString("id").equals(id));
	}

	/** Waits until the job's yt-dlp process runs, which its first progress shows. */
	void running(String id) throws Exception
	{
		// A progress above 0 appears only once a progress report has arrived for the job.
		await(e -> e.has("job") && e.optJSONObject("job").optString("id").equals(id) &&
			e.optJSONObject("job").optInt("progress") > 0);
	}
}
