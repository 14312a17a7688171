/*
 * Tests the engine's HTTP layer directly. It covers the ping reply, the checks made on Host,
 * Origin, token, path and Content-Length, the event cursor, the actions that answer without
 * downloading, and the service stopping on a foreground timeout.
 */
package com.dranovik.gusengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineServerTest
{
	@Rule public AddOn addOn = new AddOn();

	static String status(String request) throws Exception
	{
		// A reply begins "HTTP/1.1 " and is followed by the code, so characters 9 to 11 hold the
		// status, such as "403".
		return AddOn.exchange(request).substring(9, 12);
	}

	@Test public void answersPing() throws Exception
	{
		JSONObject hello = addOn.rpc("{\"action\":\"ping\",\"requestId\":\"r1\"}");
		assertEquals("hello", hello.getString("type"));
		assertEquals("android", hello.getString("engineKind"));
		assertEquals("r1", hello.getString("requestId"));
	}

	@Test public void enforcesHostOriginTokenAndLength() throws Exception
	{
		String rpc = "POST /rpc HTTP/1.1\r\nHost: 127.0.0.1:18765\r\nAuthorization: Bearer " +
			addOn.token + "\r\nContent-Type: application/json\r\n";
		assertEquals("403", status(rpc.replace("127.0.0.1:18765", "localhost:18765") + "\r\n"));
		assertEquals("403", status(rpc + "Origin: https://example.com\r\n\r\n"));
		// A preflight from a moz-extension origin is expected to get 204, with that same origin
		// echoed back.
		String preflight = AddOn.exchange("OPTIONS /rpc HTTP/1.1\r\nHost: 127.0.0.1:18765\r\n" +
			"Origin: moz-extension://abc-123\r\n\r\n");
		assertTrue(preflight.startsWith("HTTP/1.1 204"));
		assertTrue(preflight.contains("Access-Control-Allow-Origin: moz-extension://abc-123\r\n"));
		// A wrong token and a missing Authorization header are both expected to give 401.
		assertEquals("401", status(rpc.replace(addOn.token, "x") + "Content-Length: 2\r\n\r\n{}"));
		assertEquals("401", status(rpc.replace("Authorization", "X-None") + "\r\n"));
		// A Content-Length of 1 and one of 65537, which is 64 KiB + 1, are both expected to give
		// 413.
		assertEquals("413", status(rpc + "Content-Length: 1\r\n\r\n{"));
		assertEquals("413", status(rpc + "Content-Length: 65537\r\n\r\n"));
		// A path other than /rpc is expected to give 400, even with a valid token.
		assertEquals("400", status(rpc.replace("/rpc", "/other") + "Content-Length: 2\r\n\r\n{}"));
		assertEquals("200", status(rpc + "Origin: moz-extension://abc-123\r\n" +
			"Content-Length: 2\r\n\r\n{}"));
	}

	@Test public void returnsEventsAfterCursor() throws Exception
	{
		addOn.settled(addOn.rpc("{\"action\":\"start\",\"url\":\"" + addOn.link("a.mp4") +
			"\",\"container\":\"avi\"}").getString("id"));
		JSONObject all = addOn.events(0);
		long cursor = all.getLong("cursor");
		// Sequences start at 1 and have no gaps, so the cursor equals the count of all events.
		assertEquals(cursor, all.getJSONArray("events").length());
		// after=n returns the events whose sequence is above n, so cursor - 1 yields only the last
		// event and cursor yields none.
		JSONObject last = addOn.events(cursor - 1);
		assertEquals(1, last.getJSONArray("events").length());
		assertEquals(cursor, last.getJSONArray("events").getJSONObject(0).getLong("sequence"));
		assertEquals(0, addOn.events(cursor).getJSONArray("events").length());
	}

	@Test public void answersOtherActions() throws Exception
	{
		for(String action : new String[] { "configure", "openFile", "openFolder" })
			assertTrue(addOn.rpc("{\"action\":\"" + action + "\"}").getString("error")
				.contains("Descargas/Gus Downloader"));
		assertTrue(addOn.rpc("{\"action\":\"setConcurrency\"}").getBoolean("ok"));
		// The "/" in a folder name is expected to become "_", so "a/b" gives the folder a_b.
		assertEquals("Descargas/Gus Downloader/a_b", addOn.rpc(
			"{\"action\":\"validatePlaylistDestination\",\"folderName\":\"a/b\"}")
			.getString("outputDir"));
		assertEquals("Esta función aún no está disponible en el motor Android: nada",
			addOn.rpc("{\"action\":\"nada\"}").getString("error"));
	}

	@Test public void stopsOnTimeout() throws Exception
	{
		// The two arguments are the start id and the foreground service type; settle() then
		// delivers the stop that the service asks for.
		addOn.app.service.get().onTimeout(1, 0);
		addOn.app.settle();
		assertNull(addOn.app.service);
		// Binding port 18765 works only if the engine's socket has been released.
		new ServerSocket(18765).close();
	}
}
