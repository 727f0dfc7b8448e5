/*
 * Keeps one record per track address: state, cached flag, local path, file name and progress.
 * Records are created on the first write to an address, while reads of unknown addresses get
 * CacheItem.empty() and add nothing. Lookups and inserts go through synchronized methods. setState
 * is the only setter that notifies statusListener. write and read store the whole map as JSON in
 * an app-private file, and the cache services call them from their background threads.
 */
package com.norbevel.adellamp3thebest;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by track address, with the folder their downloads go to. Each state
 * change goes to statusListener. AudioCacheSaver and AudioCacheLoader keep it as JSON.
 */
public class AudioCacheMap {

    interface EntryRemovalListener {
        void onEntryRemoved(String downloadUri, String filePath, boolean fileDeleted);
    }

    /** A map that stands for no cache at all. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set by the owner after construction; setState calls it only when it is non-null.
     */
    CacheController.StatusListener statusListener;
    EntryRemovalListener removalListener;
    /**
     * LinkedHashMap keeps insertion order, so toJson writes entries in the order their addresses
     * were first added. An address replaced by merge keeps its old position.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * Get-or-create: every setter goes through this, so writing any field of an unknown address
     * adds a default record for it.
     */
    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Never returns null. An unknown address gets the empty item without a record being added, so
     * hasItem stays false for it.
     */
    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    void setState(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    boolean isCached(String key) {
        final CacheItem item = getItem(key);
        // Both the flag and the file must hold: a record marked cached whose file has been deleted
        // reports false.
        return item.cached && new File(item.localPath).exists();
    }

    void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    /** The cached file of an address; a file path or name with no entry resolves in the folder. */
    String getPath(String key) {
        // A null key is sent to getItem and gets the empty item's path, instead of reaching new
        // File(null), which throws. Example: "a.mp3" with no record gives "<folder>/a.mp3", while
        // "/sdcard/a.mp3" is returned unchanged.
        if (hasItem(key) || key == null) {
            return getItem(key).localPath;
        }
        return new File(key).isAbsolute() ? key : new File(getFolder(), key).getAbsolutePath();
    }

    void setPath(String key, String path) {
        final CacheItem item = entry(key);
        item.localPath = path;
        // fileName is always derived from the path here, and the same happens in fromJson, so the
        // two cannot disagree.
        item.fileName = new File(path).getName();
    }

    void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    String getFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.norbevel.adellamp3thebest/files/audio_cache").getAbsolutePath();
    }

    /** A file in the folder named after the address, made unique with the address's hash. */
    String generatePath(String key) {
        // Two addresses that end in the same file name still get different files through the hex
        // hash prefix. Example: a hash of 255 gives "ff_" followed by the name, and a negative
        // hash gives eight hex digits.
        final String name = URLUtil.guessFileName(key, null, null);
        return new File(getFolder(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** Takes every entry of other, replacing its own entries of the same address. */
    synchronized void merge(AudioCacheMap other) {
        // The other != this test keeps the map from being put into itself. Records are shared, not
        // copied, so both maps then hold the same CacheItem objects.
        if ((other != null) && (other != this)) {
            synchronized (other) {
                items.putAll(other.items);
            }
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        final JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            // state is written by its enum name so that fromJson can restore it with valueOf.
            // fileName is not stored because it follows from path.
            entries.put(new JSONObject().put("key", e.getKey()).put("state", item.state.name())
                    .put("cached", item.cached).put("streamed", item.streamed)
                    .put("path", item.localPath).put("progress", item.progress));
        }
        return new JSONObject().put("entries", entries);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap(null);
        final JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; i < entries.length(); ++i) {
            final JSONObject e = entries.getJSONObject(i);
            final CacheItem item = map.entry(e.getString("key"));
            item.state = CacheItem.CacheState.valueOf(e.getString("state"));
            // getString and getBoolean throw JSONException when a field is missing. streamed and
            // progress use opt instead, defaulting to false and 0, so files without those fields
            // still load.
            item.cached = e.getBoolean("cached");
            item.streamed = e.optBoolean("streamed");
            item.localPath = e.getString("path");
            item.fileName = new File(item.localPath).getName();
            item.progress = e.optInt("progress");
        }
        return map;
    }

    /** Reads the map from a file in the app's files folder; FileNotFoundException when none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (FileInputStream in = context.openFileInput(filename)) {
            // The buffer is sized from the file's length at open. The loop reads until the buffer
            // is full or read returns -1. Math.max keeps -1 from being added to offset, so a
            // shorter read decodes only the bytes actually read.
            final byte[] data = new byte[(int) in.getChannel().size()];
            int offset = 0;
            for (int n = 0; (offset < data.length) && (n != -1); offset += Math.max(n, 0)) {
                n = in.read(data, offset, data.length - offset);
            }
            return fromJson(new JSONObject(new String(data, 0, offset, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            // Parse failures become IOException, so callers treat a corrupt file like a read
            // error. FileNotFoundException from openFileInput passes through unchanged, which lets
            // the loader and updater tell a missing file apart.
            throw new IOException("Bad cache file " + filename, e);
        }
    }

    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Unable to write " + filename, e);
        }
    }
}
