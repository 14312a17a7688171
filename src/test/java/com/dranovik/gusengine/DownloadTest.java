/*
 * Tests the download actions end to end. A job is started by an rpc "start", and the test then
 * follows its state through the event list that AddOn polls. Saved files are read straight from
 * the folder under external storage that MediaProvider writes to, and they are compared with what
 * readAudio returns chunk by chunk. Two tests restart or stop the engine with Launcher's taps and
 * then inspect the engine's job map or the stored job records.
 */
package com.dranovik.gusengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	/**
	 * As a JUnit rule, AddOn gives every test fresh media, a running engine and a valid token.
	 */
	@Rule public AddOn addOn = new AddOn();

	/** Starts a download of that file with the other fields given and returns the job's id. */
	String start(String file, String fields) throws Exception
	{
		// fields are raw JSON members spliced into the request, for example "\"mode\":\"mp3\"", so
		// they must be valid JSON with no trailing comma.
		return addOn.rpc("{\"action\":\"start\",\"url\":\"" + addOn.link(file) + "\"," +
			fields + "}").getString("id");
	}

	/** Reads a file back through readAudio, chunk by chunk until nextOffset == size. */
	byte[] read(String filename) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// size starts at -1, which no offset can equal, so at least one chunk is always requested;
		// the loop ends when nextOffset reaches the size that the engine reports.
		for(long offset = 0, size = -1; offset != size; )
		{
			JSONObject chunk = addOn.rpc(new JSONObject().put("action", "readAudio")
				.put("filename", filename).put("offset", offset).toString());
			out.write(Base64.decode(chunk.getString("audio"), Base64.NO_WRAP));
			offset = chunk.getLong("nextOffset");
			size = chunk.getLong("size");
		}
		return out.toByteArray();
	}

	@Test public void inspectsLink() throws Exception
	{
		// The title is expected to be the file name without its extension, and previewUrl is
		// expected to be the link itself.
		JSONObject metadata = addOn.rpc("{\"action\":\"inspect\",\"url\":\"" +
			addOn.link("a.mp4") + "\"}").getJSONObject("metadata");
		assertEquals("a", metadata.getString("title"));
		JSONObject format = metadata.getJSONArray("formats").getJSONObject(0);
		assertEquals("mp4", format.getString("ext"));
		assertEquals(addOn.link("a.mp4"), format.getString("previewUrl"));
		// none.mp4 is not in the folder, so the media server answers 404 and the engine's error is
		// expected to mention it.
		assertTrue(addOn.rpc("{\"action\":\"inspect\",\"url\":\"" + addOn.link("none.mp4") +
			"\"}").getString("error").contains("404"));
	}

	@Test public void downloadsVideoIntoSubfolder() throws Exception
	{
		String id = start("a.mp4",
			"\"mode\":\"video\",\"quality\":\"720\",\"container\":\"mkv\",\"subfolder\":\"Clips\"");
		// Waiting first for "processing" checks that the job passes through that state before it
		// finishes.
		addOn.job(id, "processing");
		JSONObject job = addOn.job(id, "complete error");
		assertEquals("complete", job.getString("state"));
		assertTrue(job.getString("filename").startsWith("content://media/"));
		// The file is expected under Download/Gus Downloader/Clips/ with the job's title as its
		// name, and its size on disk must match the size the job reports.
		assertEquals(AddOn.saved("Clips/" + job.getString("title")).length(), job.getLong("size"));
		assertTrue(job.getLong("size") > 0);
	}

	@Test public void refusesBadFormatContainerAndLink() throws Exception
	{
		assertEquals("Formato no válido",
			addOn.job(start("a.mp4", "\"videoId\":\"a+b\""), "error").getString("error"));
		String id = start("a.mp4", "\"container\":\"avi\"");
		assertEquals("Contenedor no válido", addOn.job(id, "error").getString("error"));
		// The job must send its last event before the cursor is read, or a late event from it
		// could move the cursor and break the check below.
		addOn.settled(id);
		long cursor = addOn.events(0).getLong("cursor");
		assertEquals("Enlace HTTP/HTTPS no válido",
			addOn.rpc("{\"action\":\"start\",\"url\":\"ftp://x\"}").getString("error"));
		// A link that is not HTTP or HTTPS is refused in the reply alone and is expected to add no
		// event.
		assertEquals(cursor, addOn.events(0).getLong("cursor"));
	}

	@Test public void downloadsMp3AndReadsItBack() throws Exception
	{
		JSONObject job = addOn.job(start("b.mp3", "\"mode\":\"mp3\",\"mp3Bitrate\":192"),
			"complete error");
		assertEquals("b.mp3", job.getString("title"));
		byte[] file = Files.readAllBytes(AddOn.saved("b.mp3").toPath());
		// 6 * 64 * 1024 is 393,216 bytes; 20 s at 192 kbit/s is about 480,000, so readAudio needs
		// several calls.
		assertTrue(file.length > 6 * 64 * 1024);
		assertArrayEquals(file, read(job.getString("filename")));
		// This content URI was never made by a download in this run, and the engine is expected to
		// refuse to read it.
		assertEquals("Audio no autorizado", addOn.rpc("{\"action\":\"readAudio\"," +
			"\"filename\":\"content://media/external/downloads/99\"}").getString("error"));
		assertEquals("Posición no válida", addOn.rpc(new JSONObject().put("action", "readAudio")
			.put("filename", job.getString("filename")).put("offset", -1).toString())
			.getString("error"));
	}

	@Test public void keepsCompletedJobsAfterRestart() throws Exception
	{
		JSONObject job = addOn.job(start("a.mp4", "\"mode\":\"mp3\""), "complete error");
		// Waits for the job's last event before its stored record is edited.
		addOn.settled(job.getString("id"));
		// 200 more completed downloads on record do not refuse the next one.
		SharedPreferences prefs = addOn.app.screen.get()
			.getSharedPreferences("downloads", Context.MODE_PRIVATE);
		JSONArray completed = new JSONArray(prefs.getString("complete", "[]"));
		// Each copy keeps the finished job's fields but gets the id old0 to old199.
		for(int i = 0; i < 200; i++) completed.put(new JSONObject(job.toString()).put("id", "old" + i));
		// commit() writes at once, so the records are on disk before the restart reads them.
		prefs.edit().putString("complete", completed.toString()).commit();
		addOn.app.tap("Detener motor");
		addOn.app.tap("Activar motor");
		assertNotNull(addOn.app.service);
		// After the restart the job must come back from the stored record with its state intact,
		// and its file must still be readable.
		assertEquals("complete", addOn.job(job.getString("id"), "complete").getString("state"));
		assertArrayEquals(Files.readAllBytes(AddOn.saved("a.mp3").toPath()),
			read(job.getString("filename")));
		// With 201 finished jobs on record, a new start must still run to completion.
		assertEquals("complete", addOn.job(start("a.mp4", "\"mode\":\"mp3\""), "complete error")
			.getString("state"));
	}

	@Test public void cancelsRunningJob() throws Exception
	{
		// The cancel below is meant to reach the job while yt-dlp is still running.
		String id = start("a.mp4", "\"throttle\":1");
		addOn.running(id);
		addOn.rpc("{\"action\":\"cancel\",\"id\":\"" + id + "\"}");
		// Accepting error and complete as well makes a lost race fail on this assertion instead of
		// after the 90 s wait.
		assertEquals("canceled", addOn.job(id, "canceled error complete").getString("state"));
		addOn.settled(id);
	}

	@Test public void stoppingEngineCancelsRunningJob() throws Exception
	{
		String id = start("a.mp4", "\"throttle\":1");
		addOn.running(id);
		// The engine is captured first because stopping sets app.service to null.
		Engine engine = addOn.app.service.get().server.engine;
		addOn.app.tap("Detener motor");
		// Polls for up to 100 × 100 ms, which is 10 s, while the job is still in the "downloading"
		// state.
		for(int i = 0; i < 100 && engine.jobs.get(id).optString("state").equals("downloading"); i++)
			Thread.sleep(100);
		assertEquals("canceled", engine.jobs.get(id).getString("state"));
	}
}
