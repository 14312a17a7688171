package com.dranovik.gusengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	final Launcher app = new Launcher();
	HttpServer media;
	String token;

	@Before public void start() throws Exception
	{
		media = AddOn.serve(folder.getRoot());
		app.launch();
		app.tap("Activar motor");
		token = MainActivity.token(app.screen.get());
	}

	@After public void close()
	{
		app.stop();
		media.stop(0);
	}

	/** Starts a download of that file with the other fields given and returns the job's id. */
	String start(String file, String fields) throws Exception
	{
		return AddOn.rpc(token, "{\"action\":\"start\",\"url\":\"" + AddOn.link(media, file) +
			"\"," + fields + "}").getString("id");
	}

	static File saved(String path)
	{
		return new File(Environment.getExternalStorageDirectory(), "Download/Gus Downloader/" + path);
	}

	/** Reads a file back through readAudio, chunk by chunk until nextOffset == size. */
	byte[] read(String filename) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(long offset = 0, size = -1; offset != size; )
		{
			JSONObject chunk = AddOn.rpc(token, new JSONObject().put("action", "readAudio")
				.put("filename", filename).put("offset", offset).toString());
			out.write(Base64.decode(chunk.getString("audio"), Base64.NO_WRAP));
			offset = chunk.getLong("nextOffset");
			size = chunk.getLong("size");
		}
		return out.toByteArray();
	}

	@Test public void inspectsLink() throws Exception
	{
		JSONObject metadata = AddOn.rpc(token, "{\"action\":\"inspect\",\"url\":\"" +
			AddOn.link(media, "a.mp4") + "\"}").getJSONObject("metadata");
		assertEquals("a", metadata.getString("title"));
		JSONObject format = metadata.getJSONArray("formats").getJSONObject(0);
		assertEquals("mp4", format.getString("ext"));
		assertEquals(AddOn.link(media, "a.mp4"), format.getString("previewUrl"));
		assertTrue(AddOn.rpc(token, "{\"action\":\"inspect\",\"url\":\"" +
			AddOn.link(media, "none.mp4") + "\"}").getString("error").contains("404"));
	}

	@Test public void downloadsVideoIntoSubfolder() throws Exception
	{
		String id = start("a.mp4",
			"\"mode\":\"video\",\"quality\":\"720\",\"container\":\"mkv\",\"subfolder\":\"Clips\"");
		AddOn.job(token, id, "processing");
		JSONObject job = AddOn.job(token, id, "complete error");
		assertEquals("complete", job.getString("state"));
		assertTrue(job.getString("filename").startsWith("content://media/"));
		assertEquals(saved("Clips/" + job.getString("title")).length(), job.getLong("size"));
		assertTrue(job.getLong("size") > 0);
	}

	@Test public void refusesBadFormatContainerAndLink() throws Exception
	{
		assertEquals("Formato no válido", AddOn.job(token,
			start("a.mp4", "\"videoId\":\"a+b\""), "error").getString("error"));
		assertEquals("Contenedor no válido", AddOn.job(token,
			start("a.mp4", "\"container\":\"avi\""), "error").getString("error"));
		long cursor = AddOn.events(token, 0).getLong("cursor");
		assertEquals("Enlace HTTP/HTTPS no válido", AddOn.rpc(token,
			"{\"action\":\"start\",\"url\":\"ftp://x\"}").getString("error"));
		assertEquals(cursor, AddOn.events(token, 0).getLong("cursor"));
	}

	@Test public void downloadsMp3AndReadsItBack() throws Exception
	{
		JSONObject job = AddOn.job(token,
			start("b.mp3", "\"mode\":\"mp3\",\"mp3Bitrate\":192"), "complete error");
		assertEquals("b.mp3", job.getString("title"));
		byte[] file = Files.readAllBytes(saved("b.mp3").toPath());
		assertTrue(file.length > 6 * 64 * 1024);
		assertArrayEquals(file, read(job.getString("filename")));
		assertEquals("Audio no autorizado", AddOn.rpc(token,
			"{\"action\":\"readAudio\",\"filename\":\"content://media/external/downloads/99\"}")
			.getString("error"));
		assertEquals("Posición no válida", AddOn.rpc(token, new JSONObject()
			.put("action", "readAudio").put("filename", job.getString("filename"))
			.put("offset", -1).toString()).getString("error"));
	}

	@Test public void keepsCompletedJobsAfterRestart() throws Exception
	{
		JSONObject job = AddOn.job(token, start("a.mp4", "\"mode\":\"mp3\""), "complete error");
		app.tap("Detener motor");
		app.tap("Activar motor");
		assertNotNull(app.service);
		assertEquals("complete", AddOn.job(token, job.getString("id"), "complete")
			.getString("state"));
		assertArrayEquals(Files.readAllBytes(saved("a.mp3").toPath()),
			read(job.getString("filename")));
	}

	@Test public void cancelsRunningJob() throws Exception
	{
		String id = start("a.mp4", "\"throttle\":1");
		AddOn.running(token, id);
		AddOn.rpc(token, "{\"action\":\"cancel\",\"id\":\"" + id + "\"}");
		assertEquals("canceled", AddOn.job(token, id, "canceled error complete")
			.getString("state"));
		AddOn.await(token, e -> e.optString("type").equals("settled") &&
			e.optString("id").equals(id));
	}

	@Test public void stoppingEngineCancelsRunningJob() throws Exception
	{
		String id = start("a.mp4", "\"throttle\":1");
		AddOn.running(token, id);
		Engine engine = app.service.get().server.engine;
		app.tap("Detener motor");
		for(int i = 0; i < 100 && engine.jobs.get(id).optString("state").equals("downloading"); i++)
			Thread.sleep(100);
		assertEquals("canceled", engine.jobs.get(id).getString("state"));
	}
}
