/*
 * Tests playlists built from an RSS feed written into the served folder. inspectPlaylist returns a
 * list with an id, and startPlaylist together with pause, skip, resume and stop control that list
 * by id or by taskId. Progress is followed through playlist snapshots in the event list, where
 * list() finds the first snapshot that matches.
 */
package com.dranovik.gusengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	@Rule public AddOn addOn = new AddOn();

	/** Adds an RSS feed of three items that link to a.mp4 to the served folder. */
	@Before public void feed() throws Exception
	{
		// The channel's link is the server root, and each of the three items encloses the same
		// a.mp4.
		StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\">" +
			"<channel><title>Lista</title><link>" + addOn.link("") + "</link>");
		for(String title : new String[] { "Uno", "Dos", "Tres" })
			feed.append("<item><title>" + title + "</title><enclosure url=\"" +
				addOn.link("a.mp4") + "\" type=\"video/mp4\" length=\"46166\"/></item>");
		// The feed is written after AddOn's before(), into the served folder, so link("feed.xml")
		// serves it.
		Files.writeString(addOn.file("feed.xml").toPath(),
			feed.append("</channel></rss>").toString());
	}

	JSONObject call(String action, String fields) throws Exception
	{
		return addOn.rpc("{\"action\":\"" + action + "\"," + fields + "}");
	}

	JSONObject inspect(String file) throws Exception
	{
		return call("inspectPlaylist", "\"url\":\"" + addOn.link(file) + "\"");
	}

	/** The first playlist event that matches. */
	JSONObject list(Predicate<JSONObject> match) throws Exception
	{
		// Like await, this scans from the oldest event, so it returns the first snapshot that
		// matches, not the latest one.
		return addOn.await(e -> e.has("playlist") && match.test(e.optJSONObject("playlist")))
			.getJSONObject("playlist");
	}

	static String state(JSONObject playlist, int entry)
	{
		return playlist.optJSONArray("entries").optJSONObject(entry).optString("state");
	}

	@Test public void inspectsFeed() throws Exception
	{
		JSONObject playlist = inspect("feed.xml").getJSONObject("playlist");
		assertEquals("Lista", playlist.getString("title"));
		assertEquals("ready", playlist.getString("state"));
		assertEquals(3, playlist.getInt("total"));
		JSONArray entries = playlist.getJSONArray("entries");
		for(int i = 0; i < 3; i++)
		{
			assertEquals(i, entries.getJSONObject(i).getInt("index"));
			assertEquals(addOn.link("a.mp4"), entries.getJSONObject(i).getString("url"));
			assertEquals("pending", entries.getJSONObject(i).getString("state"));
		}
		assertEquals("Dos", entries.getJSONObject(1).getString("title"));
		// A plain video link is expected to be refused as a list.
		assertEquals("Este enlace no contiene una lista", inspect("a.mp4").getString("error"));
	}

	@Test public void downloadsEntriesInTurn() throws Exception
	{
		String id = inspect("feed.xml").getJSONObject("playlist").getString("id");
		assertTrue(call("startPlaylist", "\"id\":\"" + id + "\",\"delay\":0," +
			"\"folderName\":\"Mi lista\"").getBoolean("ok"));
		JSONObject playlist = list(p -> p.optString("state").equals("complete"));
		for(int i = 0; i < 3; i++) assertEquals("complete", state(playlist, i));
		String filename = playlist.getJSONArray("entries").getJSONObject(2).getString("filename");
		// All three entries save as a.mp3 in one folder, so the names are taken in turn: a.mp3,
		// then "a (1).mp3", then "a (2).mp3" for entry 2.
		assertEquals(AddOn.saved("Mi lista/a (2).mp3").length(), call("readAudio", "\"filename\":\"" + filename + "\"")
			.getLong("size"));
		// An id that inspectPlaylist never returned is expected to be refused.
		assertEquals("Vuelve a cargar los datos de la lista",
			call("startPlaylist", "\"id\":\"nada\"").getString("error"));
	}

	@Test public void pausesSkipsResumesAndStops() throws Exception
	{
		String id = "\"id\":\"" + inspect("feed.xml").getJSONObject("playlist").getString("id") +
			"\"";
		// The run is named "t", and the controls below alternate between addressing it by its id
		// and by its taskId, each of which must reach the same list.
		call("startPlaylist", id + ",\"taskId\":\"t\",\"delay\":0,\"throttle\":1");
		addOn.running(
			list(p -> state(p, 0).equals("downloading")).getString("current"));
		// A skip after a pause is expected to cancel entry 0, and the resume then moves on to
		// entry 1.
		call("pausePlaylist", "\"taskId\":\"t\"");
		call("skipPlaylist", id);
		list(p -> state(p, 0).equals("canceled"));
		call("resumePlaylist", id);
		addOn.running(
			list(p -> state(p, 1).equals("downloading")).getString("current"));
		call("pausePlaylist", id);
		call("skipPlaylist", "\"taskId\":\"t\"");
		list(p -> state(p, 1).equals("canceled"));
		call("stopPlaylist", id);
		// Stopping while entry 1 runs is expected to leave entry 2 pending.
		JSONObject stopped = list(p -> p.optString("state").equals("stopped"));
		assertEquals("pending", state(stopped, 2));
		assertEquals("Lista no encontrada",
			call("pausePlaylist", "\"id\":\"nada\",\"taskId\":\"nada\"").getString("error"));
		// Lists never started have no taskId; a control by id alone reaches the one it names.
		String first = inspect("feed.xml").getJSONObject("playlist").getString("id");
		String second = inspect("feed.xml").getJSONObject("playlist").getString("id");
		// The cursor is read before the two calls, so the events read afterwards are theirs, in
		// call order.
		long cursor = addOn.events(0).getLong("cursor");
		call("pausePlaylist", "\"id\":\"" + first + "\"");
		call("stopPlaylist", "\"id\":\"" + second + "\"");
		JSONArray events = addOn.events(cursor).getJSONArray("events");
		assertEquals(first, events.getJSONObject(0).getJSONObject("playlist").getString("id"));
		assertEquals(second, events.getJSONObject(1).getJSONObject("playlist").getString("id"));
	}
}
