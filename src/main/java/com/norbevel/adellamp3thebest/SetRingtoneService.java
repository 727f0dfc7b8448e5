/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * asset folder and sound type from extras named with PREFIX. setAsSound copies the file, inserts
 * it into the media store and changes the default sound. The outcome is posted as one local
 * broadcast that carries either the new sound's URI or the exception message. Any IOException or
 * RuntimeException along the way, including one from a missing item, becomes the ERROR answer
 * instead of escaping the service.
 */
package com.norbevel.adellamp3thebest;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset, or a file at an http(s) address) into the ringtones folder, adds it
 * to the media store and makes it the default sound of the requested RingtoneManager type. It
 * answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespace for every extra and action this service reads and sends; callers and receivers
     * must build their names from it.
     */
    static final String PREFIX = "com.norbevel.adellamp3thebest.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the phone ringtone is the one replaced.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final Intent answer = new Intent();
        // Because of this category, a receiver's filter must list CATEGORY_DEFAULT to match the
        // answer.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            final Uri uri = setAsSound(item, folder, type);
            answer.setAction(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is present on
            // every error answer.
            answer.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Sent on both paths, so each handled intent gets exactly one answer; a null intent gets
        // none.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private Uri setAsSound(AudioItem item, String folder, int type) throws IOException {
        // Null when external storage is not available, which leads to the IOException below.
        final File dir = getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
        if ((dir == null) || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException("No folder for ringtones");
        }
        final File file = new File(dir, new File(Uri.parse(item.path).getPath()).getName());
        // Remote items are read straight from their URL and local ones from the app's assets under
        // the given folder; try-with-resources closes both streams even when the copy fails.
        try (InputStream in = item.isRemote() ? new URL(item.path).openStream()
                : getAssets().open(AudioItem.assetPath(folder, item.path));
             OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        final ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // From Android 10 on, the media store refuses a given _data path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        // For the three known types exactly one flag is true; any other type leaves all three
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // When the insert gives no row URI, the plain file URI is used as the default sound
        // instead.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            uri = Uri.fromFile(file);
        }
        // If the system refuses the settings write, the resulting RuntimeException reaches
        // onHandleIntent and is answered as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
