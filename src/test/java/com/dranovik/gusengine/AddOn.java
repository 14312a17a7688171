package com.dranovik.gusengine;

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

/**
 * The Firefox add-on's side for the tests: raw HTTP to the engine on 127.0.0.1:18765, and the
 * links it is given, served from a folder of media made with ffmpeg.
 */
final class AddOn
{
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

	static JSONObject rpc(String token, String json) throws Exception
	{
		String reply = post(token, json);
		return new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4));
	}

	static JSONObject events(String token, long after) throws Exception
	{
		String reply = exchange("GET /events?after=" + after + " HTTP/1.1\r\n" +
			"Host: 127.0.0.1:18765\r\nAuthorization: Bearer " + token + "\r\n\r\n");
		return new JSONObject(reply.substring(reply.indexOf("\r\n\r\n") + 4));
	}

	/** Polls the events for up to 90 s and returns the first one that matches. */
	static JSONObject await(String token, Predicate<JSONObject> match) throws Exception
	{
		for(long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; )
		{
			JSONArray events = events(token, 0).getJSONArray("events");
			for(int i = 0; i < events.length(); i++)
				if(match.test(events.getJSONObject(i))) return events.getJSONObject(i);
			Thread.sleep(200);
		}
		throw new AssertionError("No such event");
	}

	/** The latest state of a job, once it is one of the given ones. */
	static JSONObject job(String token, String id, String states) throws Exception
	{
		return await(token, e -> e.has("job") && e.optJSONObject("job").optString("id").equals(id) &&
			states.contains(e.optJSONObject("job").optString("state"))).getJSONObject("job");
	}

	/** Waits until the job's yt-dlp process runs, which its first progress shows. */
	static void running(String token, String id) throws Exception
	{
		await(token, e -> e.has("job") && e.optJSONObject("job").optString("id").equals(id) &&
			e.optJSONObject("job").optInt("progress") > 0);
	}

	static void ffmpeg(String... args) throws Exception
	{
		ProcessBuilder command = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y");
		command.command().addAll(Arrays.asList(args));
		if(command.inheritIO().start().waitFor() != 0) throw new AssertionError("ffmpeg failed");
	}

	/**
	 * Makes a.mp4 (3 s of video and sound, about 46 KB) and b.mp3 (20 s of sound, more than one
	 * readAudio chunk) in the folder and serves the folder.
	 */
	static HttpServer serve(File folder) throws Exception
	{
		ffmpeg("-f", "lavfi", "-i", "testsrc=duration=3:size=320x240", "-f", "lavfi",
			"-i", "sine=duration=3", "-shortest", new File(folder, "a.mp4").toString());
		ffmpeg("-f", "lavfi", "-i", "sine=duration=20", "-b:a", "192k",
			new File(folder, "b.mp3").toString());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404,
				exchange.getRequestMethod().equals("HEAD") || data.length == 0 ? -1 : data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		return server;
	}

	static String link(HttpServer server, String name)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}
}
