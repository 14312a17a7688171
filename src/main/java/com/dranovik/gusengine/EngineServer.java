/*
 * Runs a small HTTP/1.1 server on the loopback address, port 18765, that passes authorised browser
 * requests to an Engine and sends back its JSON. `start` runs an accept thread that hands each
 * connection to a pool of four workers. Each worker runs `handle`, which parses the request line
 * and headers and checks Host, Origin and the bearer token. It then routes `GET /events?after=N`
 * to `engine.events` and `POST /rpc` to `engine.rpc`, and every reply closes the connection.
 * `close` sets the shared flag, closes the socket so `accept` fails, stops the workers and closes
 * the engine.
 */
package com.dranovik.gusengine;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class EngineServer
{
	final ServerSocket socket;
	final Engine engine;
	final String token;
	/**
	 * Four fixed threads and a queue of 16: once four requests are running and 16 are waiting,
	 * `execute` throws RejectedExecutionException.
	 */
	final ExecutorService clients = new ThreadPoolExecutor(
		4, 4, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(16));
	/**
	 * Volatile because `close` may run on another thread while the accept loop reads it.
	 */
	volatile boolean closed;

	EngineServer(Context app) throws Exception
	{
		// The token is read once, so a newly generated pairing code takes effect only in a new
		// server.
		token = MainActivity.token(app);
		engine = new Engine(app);
		socket = new ServerSocket();
		// Backlog of 8; if the port is already bound this throws and the constructor fails.
		socket.bind(new InetSocketAddress(
			InetAddress.getByName("127.0.0.1"), 18765), 8);
	}

	void start()
	{
		new Thread(() -> {
			while(!closed)
				try
				{
					Socket client = socket.accept();
					try
					{
						clients.execute(() -> handle(client));
					}
					catch(RejectedExecutionException e)
					{
						client.close();
					}
				}
				catch(IOException e)
				{
					// After `close` has run, the failing `accept` is the expected shutdown signal;
					// otherwise the error shuts everything down.
					if(!closed) close();
					break;
				}
		}, "gus-loopback").start();
	}

	/**
	 * Reads bytes up to LF or end of stream, dropping CR; end of stream returns what was read so
	 * far, possibly "". It throws once 8193 bytes are buffered.
	 */
	static String line(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while(true)
		{
			int b = in.read();
			if(b == -1 || b == '\n') return out.toString("US-ASCII");
			if(b != '\r') out.write(b);
			if(out.size() > 8192) throw new IOException("Header too long");
		}
	}

	void handle(Socket client)
	{
		try(client)
		{
			// 150 seconds without data makes a read throw, which the outer catch turns into a
			// silent close.
			client.setSoTimeout(150000);
			InputStream in = client.getInputStream();
			String[] first = line(in).split(" ");
			// The request line needs exactly three parts, for example "GET /events?after=5
			// HTTP/1.1".
			if(first.length != 3) return;
			Map<String,String> headers = new HashMap<>();
			// At most 40 header lines; names are lowercased and a repeated header keeps its last
			// value.
			for(int i = 0; i < 40; i++)
			{
				String l = line(in);
				if(l.isEmpty()) break;
				int colon = l.indexOf(':');
				// A line with no colon, or one at position 0, drops the connection with no reply.
				if(colon < 1) return;
				headers.put(l.substring(0, colon).toLowerCase(Locale.ROOT),
					l.substring(colon + 1).trim());
			}
			String origin = headers.getOrDefault("origin", "");
			// Only requests without an origin or from a Firefox extension are accepted
			boolean foreignOrigin =
				!origin.isEmpty() &&
				!origin.matches("moz-extension://[a-zA-Z0-9-]+/?");
			// Host must equal this exact string, so "localhost:18765" also gets 403.
			if(!headers.getOrDefault("host", "")
				.equals("127.0.0.1:18765") || foreignOrigin)
			{
				reply(client, 403, "{}", "");
				return;
			}
			if(first[0].equals("OPTIONS"))
			{
				// Preflight is answered before the token check because a browser sends it without
				// the Authorization header.
				reply(client, 204, "", origin);
				return;
			}
			String expected = "Bearer " + token;
			// `MessageDigest.isEqual` compares the arrays without stopping at the first
			// difference; a missing header compares "" and fails.
			if(!MessageDigest.isEqual(
				headers.getOrDefault("authorization", "")
					.getBytes(StandardCharsets.UTF_8),
				expected.getBytes(StandardCharsets.UTF_8)))
			{
				reply(client, 401, "{}", origin);
				return;
			}
			if(first[0].equals("GET") && first[1].startsWith("/events?after="))
			{
				// 14 is the length of "/events?after=", so "/events?after=42" gives 42; a
				// non-number throws and the connection closes without a reply.
				long after = Long.parseLong(first[1].substring(14));
				reply(client, 200, engine.events(after).toString(), origin);
				return;
			}
			if(first[0].equals("POST") && first[1].equals("/rpc") &&
				headers.getOrDefault("content-type", "")
					.startsWith("application/json"))
			{
				int length = Integer.parseInt(
					headers.getOrDefault("content-length", "0"));
				// A missing Content-Length counts as 0 and gets 413; 2 is the size of "{}", the
				// smallest JSON object.
				if(length < 2 || length > 65536)
				{
					reply(client, 413, "{}", origin);
					return;
				}
				byte[] body = new byte[length];
				// Blocks until `length` bytes arrive; an early end of stream throws EOFException.
				new DataInputStream(in).readFully(body);
				JSONObject request = new JSONObject(
					new String(body, StandardCharsets.UTF_8));
				JSONObject result;
				try
				{
					result = engine.rpc(request);
				}
				catch(Exception e)
				{
					// Engine errors still return 200, with the message in "error".
					result = new JSONObject().put("error",
						e.getMessage() == null ? "Error del motor" : e.getMessage());
				}
				// Echoes the client's requestId, or "" if it has none.
				result.put("requestId", request.optString("requestId"));
				reply(client, 200, result.toString(), origin);
				return;
			}
			reply(client, 400, "{}", origin);
		}
		catch(Exception e)
		{
			try { client.close(); }
			catch(Exception ignored) { }
		}
	}

	/**
	 * Writes the status line, headers and body. The reason text is always "Result", and CORS
	 * allow-origin is added only for a non-empty origin.
	 */
	static void reply(Socket client, int code, String body, String origin)
		throws IOException
	{
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + code + " Result\r\n" +
			"Content-Type: application/json; charset=utf-8\r\n" +
			"Cache-Control: no-store\r\n" +
			"Connection: close\r\n" +
			(origin.isEmpty() ? "" :
				"Access-Control-Allow-Origin: " + origin + "\r\n" +
				"Vary: Origin\r\n") +
			"Access-Control-Allow-Headers: Authorization, Content-Type\r\n" +
			"Access-Control-Allow-Methods: POST, GET, OPTIONS\r\n" +
			"Content-Length: " + data.length + "\r\n\r\n";
		client.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
		client.getOutputStream().write(data);
	}

	void close()
	{
		// Set first so the accept thread reads its socket exception as shutdown rather than
		// closing again.
		closed = true;
		try { socket.close(); } catch(Exception ignored) { }
		clients.shutdownNow();
		engine.close();
	}
}
