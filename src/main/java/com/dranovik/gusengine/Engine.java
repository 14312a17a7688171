/*
 * Runs yt-dlp downloads on Android behind a JSON action interface, and reports progress through a
 * polled event log. rpc dispatches each action: inspection runs yt-dlp in metadata-only mode, and
 * start queues a job on a single worker thread. run then downloads into a per-job cache folder and
 * copies the single finished file into the shared Downloads collection through MediaStore. Every
 * state change goes through publish and emit into a bounded, sequence-numbered log that clients
 * read with events(after). Playlists must be inspected first so they are stored by id, and
 * startPlaylist then downloads their entries one by one as mp3 jobs on the same worker. close sets
 * the shared closed flag, which every running step checks.
 */
package com.dranovik.gusengine;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

final class Engine {
  final Context context;
  /**
   * One thread serializes all work, so a running playlist holds the worker until its entries
   * finish, and jobs started meanwhile wait behind it.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Insertion-ordered map from job id to job JSON; reads and writes happen under the engine's
   * monitor, through synchronized methods or synchronized blocks.
   */
  final Map<String, JSONObject> jobs = new LinkedHashMap<>();
  /**
   * Ids whose downloads must stop; it is a concurrent set because the rpc caller adds ids while
   * the worker thread checks them.
   */
  final Set<String> canceled = ConcurrentHashMap.newKeySet();
  final Map<String, JSONObject> playlists = new ConcurrentHashMap<>();
  /**
   * Holds at most the 300 newest events; older ones are dropped, so a client polling too slowly
   * misses them.
   */
  final ArrayDeque<JSONObject> log = new ArrayDeque<>();
  /**
   * Last sequence number handed out; events() also returns it as the client's next cursor.
   */
  long seq;
  /**
   * Volatile because the worker thread reads it without taking the lock.
   */
  volatile boolean closed;
  boolean initialized;

  Engine(Context context) {
    this.context = context;
    try {
      // Restores only finished jobs whose filename is a MediaStore content URI. A parse failure
      // ends the restore silently and keeps the jobs read so far.
      JSONArray saved = new JSONArray(context.getSharedPreferences("downloads", Context.MODE_PRIVATE).getString("complete", "[]"));
      for (int i = 0; i < saved.length(); i++) {
        JSONObject job = saved.getJSONObject(i);
        if (job.optString("filename").startsWith("content://media/") && job.optString("state").equals("complete")) {
          jobs.put(job.getString("id"), job);
          // Each restored job is also logged, so the first poll after startup lists it.
          emit(new JSONObject().put("type", "job").put("job", job));
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Rewrites the whole saved list from every job currently marked complete; apply() stores the
   * preferences asynchronously.
   */
  synchronized void saveCompleted() {
    JSONArray completed = new JSONArray();
    for (JSONObject job : jobs.values()) {
      if (job.optString("state").equals("complete")) completed.put(job);
    }
    context.getSharedPreferences("downloads", Context.MODE_PRIVATE).edit().putString("complete", completed.toString()).apply();
  }

  /**
   * Synchronized and guarded by a flag, so the rpc caller and the worker can both call it while
   * the libraries are initialized once.
   */
  synchronized void init() throws Exception {
    if (initialized) return;
    YoutubeDL.getInstance().init(context);
    FFmpeg.getInstance().init(context);
    initialized = true;
  }

  static String url(String value) throws Exception {
    URI uri = new URI(value);
    if (value.length() > 8192 ||
      (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) ||
      uri.getHost() == null || uri.getUserInfo() != null) {
      throw new Exception("Enlace HTTP/HTTPS no válido");
    }
    return value;
  }

  /**
   * Replaces control characters and <>:"/\|?* with "_", collapses whitespace, trims, and caps the
   * result at 100 characters. For example, "a/b   c" becomes "a_b c", and a blank value yields
   * "Descarga", which run treats as "no subfolder".
   */
  static String name(String value) {
    String safe = value.replaceAll("[\\p{Cntrl}<>:\"/\\\\|?*]", "_").replaceAll("\\s+", " ").trim();
    return safe.isEmpty() ? "Descarga" : safe.substring(0, Math.min(safe.length(), 100));
  }

  /**
   * Stamps each event with the next sequence number, so the numbers in the log strictly increase.
   */
  synchronized void emit(JSONObject event) {
    try {
      event.put("sequence", ++seq);
      log.add(event);
      while (log.size() > 300) log.remove();
    } catch (Exception ignored) {}
  }

  /**
   * Returns the events newer than the cursor. For example, with sequences 1–5 logged and after=3,
   * it returns events 4 and 5 and cursor 5.
   */
  synchronized JSONObject events(long after) throws Exception {
    JSONArray array = new JSONArray();
    for (JSONObject event : log) if (event.getLong("sequence") > after) array.put(event);
    return new JSONObject().put("events", array).put("cursor", seq);
  }

  /**
   * Mutates the shared job but logs a deep copy made through a JSON string round trip, so later
   * changes to the job don't alter events already logged.
   */
  synchronized void publish(JSONObject job, String state, int progress, String error) {
    try {
      job.put("state", state).put("progress", progress);
      if (error != null) job.put("error", error);
      emit(new JSONObject().put("type", "job").put("job", new JSONObject(job.toString())));
    } catch (Exception ignored) {}
  }

  JSONObject hello() throws Exception {
    return new JSONObject().put("type", "hello").put("engineKind", "android").put("protocolVersion", 1)
      .put("appVersion", "0.1.0").put("version", "yt-dlp Android")
      .put("outputDir", "Descargas/Gus Downloader")
      .put("capabilities", new JSONArray(Arrays.asList("androidQueueV1", "audioChunks")));
  }

  /**
   * Every yt-dlp call starts from these options and from the URL check, so no user config file or
   * cache changes its behaviour.
   */
  YoutubeDLRequest request(String value) throws Exception {
    YoutubeDLRequest request = new YoutubeDLRequest(url(value));
    request.addOption("--no-config");
    request.addOption("--no-cache-dir");
    request.addOption("--socket-timeout", 25);
    request.addOption("--retries", 3);
    request.addOption("--no-check-formats");
    return request;
  }

  /**
   * Runs yt-dlp without downloading and parses its stdout as one JSON document. A playlist is
   * listed flat, without resolving each video, and capped at 500 entries.
   */
  JSONObject raw(String value, boolean playlist) throws Exception {
    init();
    YoutubeDLRequest request = request(value);
    request.addOption("--dump-single-json");
    request.addOption("--skip-download");
    if (playlist) {
      request.addOption("--flat-playlist");
      request.addOption("--playlist-end", 500);
      request.addOption("--compat-options", "no-youtube-unavailable-videos");
    } else {
      request.addOption("--no-playlist");
    }
    return new JSONObject(YoutubeDL.getInstance().execute(request, null, null).getOut());
  }

  /**
   * Reduces up to 500 formats to the listed fields and skips DRM formats. When there is no formats
   * array, the info object itself is treated as the single format with id "direct". A URL under
   * 4096 characters, including an empty one, is kept as previewUrl.
   */
  JSONObject summary(JSONObject info) throws Exception {
    JSONArray formats = new JSONArray();
    JSONArray source = info.optJSONArray("formats");
    if (source == null) source = new JSONArray().put(info);
    String[] fields = {"format_id", "ext", "width", "height", "fps", "tbr", "abr", "filesize", "filesize_approx",
      "language", "format_note", "vcodec", "acodec"};
    for (int i = 0; i < Math.min(500, source.length()); i++) {
      JSONObject f = source.getJSONObject(i);
      if (f.optBoolean("has_drm")) continue;
      JSONObject reduced = new JSONObject();
      for (String key : fields) if (f.has(key)) reduced.put(key, f.get(key));
      reduced.put("format_id", f.optString("format_id", "direct"));
      if (f.optString("url").length() < 4096) reduced.put("previewUrl", f.optString("url"));
      formats.put(reduced);
    }
    return new JSONObject().put("title", info.optString("title", "Vídeo")).put("duration", info.optDouble("duration", 0))
      .put("thumbnail", info.optString("thumbnail")).put("webpageUrl", info.optString("webpage_url"))
      .put("isLive", info.optBoolean("is_live")).put("formats", formats).put("subtitles", new JSONObject());
  }

  JSONObject inspectPlaylist(String value) throws Exception {
    JSONObject info = raw(value, true);
    JSONArray entries = new JSONArray();
    JSONArray source = info.optJSONArray("entries");
    if (source == null) throw new Exception("Este enlace no contiene una lista");
    // The index counts only kept entries, so skipped null entries leave no gaps in numbering.
    for (int i = 0; i < Math.min(500, source.length()); i++) {
      JSONObject e = source.optJSONObject(i);
      if (e == null) continue;
      String ref = e.optString("webpage_url", e.optString("url"));
      // An entry without an http reference gets a YouTube watch URL built from its id; url() then
      // validates every reference, and one bad reference fails the whole inspection.
      if (!ref.startsWith("http")) ref = "https://www.youtube.com/watch?v=" + e.optString("id");
      entries.put(new JSONObject().put("index", entries.length()).put("id", e.optString("id"))
        .put("url", url(ref)).put("title", e.optString("title", "Tema"))
        .put("duration", e.optDouble("duration", 0)).put("state", "pending"));
    }
    String id = UUID.randomUUID().toString();
    JSONObject playlist = new JSONObject().put("id", id).put("title", info.optString("title", "Playlist"))
      .put("url", value).put("entries", entries).put("total", entries.length()).put("state", "ready");
    playlists.put(id, playlist);
    return playlist;
  }

  JSONObject rpc(JSONObject request) throws Exception {
    String action = request.optString("action");
    switch (action) {
      case "ping": return hello();
      case "configure": throw new Exception("Android guarda en Descargas/Gus Downloader; no utiliza rutas Windows");
      case "inspect": return new JSONObject().put("metadata", summary(raw(request.getString("url"), false)));
      case "inspectPlaylist": return new JSONObject().put("playlist", inspectPlaylist(request.getString("url")));
      case "start": return new JSONObject().put("id", start(request));
      case "startPlaylist": return startPlaylist(request);
      case "pausePlaylist": case "resumePlaylist": case "stopPlaylist": case "skipPlaylist": {
        JSONObject playlist = null;
        for (JSONObject item : playlists.values()) {
          // Matches by taskId when the request gives one, otherwise by playlist id; if several
          // playlists match, the last one wins.
          if (!request.optString("taskId").isEmpty() && item.optString("taskId").equals(request.optString("taskId")) || item.optString("id").equals(request.optString("id"))) playlist = item;
        }
        if (playlist == null) throw new Exception("Lista no encontrada");
        // Pause and resume only change state; the playlist loop polls that state between entries.
        if (action.equals("stopPlaylist")) playlist.put("state", "stopping");
        else if (action.equals("pausePlaylist")) playlist.put("state", "paused");
        else if (action.equals("resumePlaylist")) playlist.put("state", "running");
        // Stop and skip both kill the entry in progress, whose run then publishes "canceled"; skip
        // leaves the state alone, so the loop continues with the next entry.
        if (action.equals("stopPlaylist") || action.equals("skipPlaylist")) {
          String current = playlist.optString("current");
          canceled.add(current);
          YoutubeDL.getInstance().destroyProcessById(current);
        }
        emit(new JSONObject().put("type", "playlist").put("playlist", new JSONObject(playlist.toString())));
        return new JSONObject().put("ok", true);
      }
      case "cancel": {
        String id = request.getString("id");
        canceled.add(id);
        YoutubeDL.getInstance().destroyProcessById(id);
        return new JSONObject().put("ok", true);
      }
      // Acknowledged without effect, because downloads stay serialized on the single worker.
      case "setConcurrency": return new JSONObject().put("ok", true);
      case "openFile": case "openFolder": throw new Exception("Abre la aplicación Archivos y entra en Descargas/Gus Downloader");
      case "validatePlaylistDestination": return new JSONObject().put("outputDir", "Descargas/Gus Downloader/" + name(request.optString("folderName")));
      case "readAudio": return audio(request);
      default: throw new Exception("Esta función aún no está disponible en el motor Android: " + action);
    }
  }

  synchronized String start(JSONObject request) throws Exception {
    if (closed) throw new Exception("Motor detenido");
    // Complete jobs are left out of the count, as they are restored at each start; the other
    // finished jobs still count until the engine restarts.
    if (jobs.values().stream().filter(job -> !job.optString("state").equals("complete")).count() > 200) throw new Exception("Demasiadas tareas; reinicia el motor cuando terminen");
    // Validates the link now, so a bad URL fails the call itself instead of surfacing later as a
    // job error.
    url(request.getString("url"));
    String id = UUID.randomUUID().toString();
    JSONObject job = new JSONObject().put("id", id).put("title", request.optString("title", "Descarga"))
      .put("mode", request.optString("mode", "video")).put("taskId", request.optString("taskId"));
    jobs.put(id, job);
    publish(job, "starting", 0, null);
    worker.execute(() -> run(request, job));
    return id;
  }

  void run(JSONObject request, JSONObject job) {
    String id = job.optString("id");
    // Each job downloads into its own cache folder named by its id, so the single-file check below
    // sees only that job's output.
    File tmp = new File(context.getCacheDir(), "jobs/" + id);
    try {
      // A job canceled while still queued ends here as "canceled" without running yt-dlp.
      if (closed || canceled.contains(id)) throw new InterruptedException();
      init();
      tmp.mkdirs();
      YoutubeDLRequest ytdl = request(request.getString("url"));
      ytdl.addOption("--no-playlist");
      ytdl.addOption("--newline");
      // The file name is the title truncated to 100 bytes plus the extension.
      ytdl.addOption("-o", new File(tmp, "%(title).100B.%(ext)s").toString());
      ytdl.addOption("--no-mtime");
      String audioFormat = request.optString("audioId", "auto");
      String videoFormat = request.optString("videoId", "auto");
      // Format ids may contain only these characters, so they cannot add selector syntax such as
      // "+" or "/".
      if (!audioFormat.matches("[A-Za-z0-9_.-]{1,80}") || !videoFormat.matches("[A-Za-z0-9_.-]{1,80}")) throw new Exception("Formato no válido");
      String mode = request.optString("mode", "video");
      String container = request.optString("container", "mp4");
      if (!Arrays.asList("mp4", "mkv", "webm").contains(container)) throw new Exception("Contenedor no válido");
      if (mode.equals("mp3")) {
        ytdl.addOption("-f", audioFormat.equals("auto") ? "bestaudio/best" : audioFormat);
        ytdl.addOption("-x"); ytdl.addOption("--audio-format", "mp3");
        int bitrate = request.optInt("mp3Bitrate", 320);
        // Any bitrate outside the four allowed values falls back to 320.
        if (!Arrays.asList(128, 192, 256, 320).contains(bitrate)) bitrate = 320;
        ytdl.addOption("--audio-quality", bitrate + "K");
      } else {
        String q = request.optString("quality", "best");
        // A quality of "720" gives "[height<=720]"; "best" or any other value gives no limit. With
        // both formats "auto", the selector becomes
        // "bestvideo[height<=720]+bestaudio/best[height<=720]/best".
        String limit = q.matches("[0-9]{3,4}") ? "[height<=" + Integer.parseInt(q) + "]" : "";
        // The height limit only applies when the video format is chosen automatically.
        String selector = videoFormat.equals("auto") ? (audioFormat.equals("auto")
          ? "bestvideo" + limit + "+bestaudio/best" + limit + "/best"
          : "bestvideo" + limit + "+" + audioFormat)
          : (audioFormat.equals("auto") ? videoFormat + "+bestaudio/" + videoFormat
          : (videoFormat.equals(audioFormat) ? videoFormat : videoFormat + "+" + audioFormat));
        ytdl.addOption("-f", selector); ytdl.addOption("--merge-output-format", container);
      }
      int throttle = request.optInt("throttle", 0);
      // The throttle is in KB/s and is applied only between 1 and 100000.
      if (throttle > 0 && throttle <= 100000) ytdl.addOption("--limit-rate", throttle + "K");
      publish(job, "downloading", 0, null);
      // Blocks until yt-dlp exits. The id lets destroyProcessById kill this process, progress is
      // capped at 99 so that 100 means complete, and updates stop once the job is canceled.
      YoutubeDL.getInstance().execute(ytdl, id, (progress, eta, line) -> {
        if (!canceled.contains(id)) publish(job, "downloading", Math.min(99, progress.intValue()), null);
        return Unit.INSTANCE;
      });
      // A killed process may return here without throwing, so cancellation is checked again before
      // the result is used.
      if (closed || canceled.contains(id)) throw new InterruptedException();
      publish(job, "processing", 99, null);
      // Leftover .part and .ytdl files are ignored; exactly one finished file is required.
      File[] generated = tmp.listFiles(f -> f.isFile() && !f.getName().endsWith(".part") && !f.getName().endsWith(".ytdl"));
      if (generated == null || generated.length != 1) throw new Exception("No se obtuvo un único archivo terminado");
      // Falls back to "subdirectory"; an empty or blank value becomes "Descarga" and maps to the
      // base folder.
      String subfolder = name(request.optString("subfolder", request.optString("subdirectory", "")));
      String relativePath = Environment.DIRECTORY_DOWNLOADS + "/Gus Downloader/" +
        (subfolder.equals("Descarga") ? "" : subfolder + "/");
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, generated[0].getName());
      values.put(MediaStore.Downloads.MIME_TYPE, mode.equals("mp3") ? "audio/mpeg" : "video/" + (container.equals("mkv") ? "x-matroska" : container));
      values.put(MediaStore.Downloads.RELATIVE_PATH, relativePath);
      // IS_PENDING 1 hides the entry from other apps while it is being written. It is cleared only
      // after a full copy.
      values.put(MediaStore.Downloads.IS_PENDING, 1);
      Uri target = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (target == null) throw new Exception("No se pudo crear el archivo en Descargas");
      // Copies in 64 KiB chunks and checks cancellation before each write. Any failure deletes the
      // half-written MediaStore entry before the error is rethrown.
      try (InputStream input = new FileInputStream(generated[0]); OutputStream output = context.getContentResolver().openOutputStream(target)) {
        byte[] buffer = new byte[1 << 16]; int read; while ((read = input.read(buffer)) != -1) {
          if (closed || canceled.contains(id)) throw new InterruptedException();
          output.write(buffer, 0, read);
        }
      } catch (Exception error) { context.getContentResolver().delete(target, null, null); throw error; }
      values.clear(); values.put(MediaStore.Downloads.IS_PENDING, 0);
      context.getContentResolver().update(target, values, null, null);
      // Locked because audio() and saveCompleted iterate jobs from other threads.
      synchronized (this) { job.put("filename", target.toString()).put("size", generated[0].length()).put("title", generated[0].getName()); }
      publish(job, "complete", 100, null);
      saveCompleted();
    } catch (Exception error) { publish(job, !closed && !canceled.contains(id) && !(error instanceof InterruptedException) ? "error" : "canceled", 0, error.getMessage()); }
    finally {
      File[] files = tmp.listFiles(); if (files != null) for (File file : files) if (file.isFile()) file.delete();
      // A "settled" event is logged for every job, whatever the outcome, once its temporary folder
      // is cleared.
      tmp.delete(); try { emit(new JSONObject().put("type", "settled").put("taskId", request.optString("taskId")).put("id", id)); } catch (Exception ignored) {}
    }
  }

  JSONObject startPlaylist(JSONObject request) throws Exception {
    JSONObject playlist = playlists.get(request.optString("id", request.optString("playlistId")));
    if (playlist == null) throw new Exception("Vuelve a cargar los datos de la lista");
    playlist.put("taskId", request.optString("taskId")).put("state", "running");
    // Runs on the shared worker and calls run directly, so list entries never overlap with each
    // other or with queued single jobs.
    worker.execute(() -> {
      try {
        JSONArray entries = playlist.getJSONArray("entries");
        for (int i = 0; i < entries.length() && !closed && !playlist.optString("state").equals("stopping"); i++) {
          while (playlist.optString("state").equals("paused") && !closed) Thread.sleep(200);
          // A list stopped while paused ends here instead of starting the next entry.
          if (playlist.optString("state").equals("stopping")) break;
          JSONObject entry = entries.getJSONObject(i);
          // Each entry reuses the list request but is forced to mp3 and filed under the folder
          // name or list title. The blank taskId keeps per-entry "settled" events separate from
          // the list's taskId.
          JSONObject child = new JSONObject(request.toString());
          child.put("taskId", ""); child.put("url", entry.getString("url")).put("title", entry.optString("title")).put("mode", "mp3")
            .put("subfolder", request.optString("folderName", playlist.optString("title")));
          String id = UUID.randomUUID().toString();
          JSONObject job = new JSONObject().put("id", id).put("title", entry.optString("title")).put("mode", "mp3");
          synchronized (this) { jobs.put(id, job); }
          playlist.put("current", id); entry.put("state", "downloading");
          emit(new JSONObject().put("type", "playlist").put("playlist", new JSONObject(playlist.toString())));
          run(child, job);
          // The entry takes its final state and filename from the job that run just finished.
          entry.put("state", job.optString("state")).put("jobId", id).put("filename", job.optString("filename")).put("mode", "mp3");
          emit(new JSONObject().put("type", "playlist").put("playlist", new JSONObject(playlist.toString())));
          // The pause between entries is clamped to 0–60 seconds; for example, a delay of 90 waits
          // 60 seconds, and the default is 5.
          if (i + 1 < entries.length()) Thread.sleep(Math.max(0, Math.min(60, request.optInt("delay", 5))) * 1000L);
        }
        // A list ends "complete" only if it was neither closed nor stopped; otherwise it ends
        // "stopped".
        playlist.put("state", !closed && !playlist.optString("state").equals("stopping") ? "complete" : "stopped");
        emit(new JSONObject().put("type", "playlist").put("playlist", new JSONObject(playlist.toString())));
      } catch (Exception ignored) {}
    });
    return new JSONObject().put("ok", true);
  }

  /**
   * Serves only the content URIs of completed mp3 jobs, in chunks of up to 384 KiB (6 × 64 KiB).
   * For example, a 1,000,000-byte file read from offset 0 returns up to 393216 bytes, and
   * nextOffset equals offset plus the bytes read. An offset equal to the size returns an empty
   * chunk whose nextOffset equals the offset.
   */
  synchronized JSONObject audio(JSONObject request) throws Exception {
    String value = request.getString("filename");
    boolean authorized = false;
    for (JSONObject job : jobs.values()) if (job.optString("state").equals("complete") && job.optString("mode").equals("mp3") && job.optString("filename").equals(value)) authorized = true;
    if (!authorized) throw new Exception("Audio no autorizado");
    long offset = request.optLong("offset", 0);
    if (offset < 0) throw new Exception("Posición no válida");
    try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(Uri.parse(value), "r");
         FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
      long size = descriptor.getStatSize();
      if (size > 256 * 1024 * 1024 || offset > size) throw new Exception("Tamaño o posición no compatible");
      input.getChannel().position(offset);
      byte[] buffer = new byte[6 * 64 * 1024]; int read = input.read(buffer); if (read < 0) read = 0;
      return new JSONObject().put("audio", Base64.encodeToString(Arrays.copyOf(buffer, read), Base64.NO_WRAP))
        .put("size", size).put("offset", offset).put("nextOffset", offset + read);
    }
  }

  synchronized void close() {
    // The flag is set first so that every check in run and in the playlist loop sees it before the
    // processes are killed.
    closed = true;
    for (String id : new ArrayList<>(jobs.keySet())) { canceled.add(id); YoutubeDL.getInstance().destroyProcessById(id); }
    // shutdownNow interrupts the worker thread, which ends a playlist's sleeps and discards queued
    // jobs.
    worker.shutdownNow();
  }
}
