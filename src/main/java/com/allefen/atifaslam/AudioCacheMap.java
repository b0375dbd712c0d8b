package com.allefen.atifaslam;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache index: download key (the track URI) to CacheItem, and the directory the files live in.
 * Thread-safe: the saver reads it on a worker while the service changes it on the main thread.
 * Null or empty keys are ignored by every setter and answer absent or "" in every getter.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private String directory;

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** Complete, and its file is present. */
    public synchronized boolean isCached(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.complete && item.fileName.length() > 0 && new File(getPath(key)).exists();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Creates the entry when needed and tells the status listener, on every call. */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(key);
            if (item == null) return;
            item.state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized void setComplete(String key, boolean complete) {
        CacheItem item = entry(key);
        if (item != null) item.complete = complete;
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = entry(key);
        if (item != null) item.size = size;
    }

    /** The path a key's file gets: the same for the same key, unique per key (hash plus the name guessed from the key). */
    public synchronized String createPath(String key) {
        if (key == null || key.length() == 0) return "";
        String name = URLUtil.guessFileName(key, null, null).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + "/" + String.format("%08x", key.hashCode()) + "_" + name;
    }

    /** Stores the file's name (not its directory) as the entry's fileName. */
    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        if (item != null) item.fileName = path == null ? "" : new File(path).getName();
    }

    /** For a key, the absolute path of its file ("" when it has none); any other name is a file name in the cache directory. */
    public synchronized String getPath(String name) {
        if (name == null || name.length() == 0) return "";
        CacheItem item = items.get(name);
        if (item != null) return item.fileName.length() > 0 ? getDirectory() + "/" + item.fileName : "";
        return getDirectory() + "/" + name;
    }

    public synchronized String getDirectory() {
        if (directory != null && directory.length() > 0) return directory;
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.allefen.atifaslam/files/audio_cache").getAbsolutePath();
    }

    /** Copies in the entries of {@code other} whose keys are absent here. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                if (!items.containsKey(e.getKey())) items.put(e.getKey(), e.getValue());
            }
        }
    }

    private CacheItem entry(String key) {
        if (key == null || key.length() == 0) return null;
        CacheItem item = items.get(key);
        if (item == null) items.put(key, item = CacheItem.empty());
        return item;
    }

    /** Writes the cache file: JSON {directory, items:[{key, fileName, state, complete, size}]}, through a temp file. */
    synchronized void writeTo(File file) throws IOException {
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                list.put(new JSONObject().put("key", e.getKey()).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("complete", item.complete).put("size", item.size));
            }
            byte[] bytes = new JSONObject().put("directory", getDirectory()).put("items", list).toString().getBytes(StandardCharsets.UTF_8);
            File temp = File.createTempFile(file.getName(), ".tmp", file.getAbsoluteFile().getParentFile());
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(bytes);
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a cache file written by writeTo; unknown state names become NONE. */
    static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            map.directory = json.optString("directory", null);
            JSONArray list = json.getJSONArray("items");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                CacheItem item = map.entry(o.getString("key"));
                if (item == null) continue;
                item.fileName = o.optString("fileName", "");
                item.complete = o.optBoolean("complete");
                item.size = o.optInt("size");
                for (CacheItem.CacheState s : CacheItem.CacheState.values()) {
                    if (s.name().equals(o.optString("state"))) item.state = s;
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean successful);
    }
}
