/*
 * Downloads one track to external storage as an AsyncTask while showing a progress notification.
 * onPreExecute runs first on the UI thread: it takes a partial wake lock, posts the notification
 * and checks the write-storage permission, storing the outcome in a field that doInBackground
 * reads. doInBackground streams the URL into the file given by getFile, publishing progress at a
 * few fixed percentages. onPostExecute releases the lock, records a successful item in DBContext
 * and cancels the notification, while onCancelled does this cleanup when the task is cancelled.
 */
package ru.syvitro.vkplayer.back;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.syvitro.vkplayer.R;
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.vkplayer.db.DBContext;
import ru.syvitro.vkplayer.model.MusicItem;

public class DownloadTask extends AsyncTask<MusicItem, Integer, String> {

    private static final String TAG = DownloadTask.class.getSimpleName();

    /**
     * The maximum number of characters kept from the artist and from the title in a file name.
     */
    private static final int NAME_LENGTH_LIMIT = 50;
    /**
     * Request code passed to requestPermissions; the answer goes to the activity's
     * onRequestPermissionsResult, not to this task.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 26;
    /**
     * Set in onPreExecute and read in doInBackground; it starts false, so the download runs only
     * when the permission was already granted before the task started.
     */
    private boolean permission = false;

    /**
     * Held for the task's lifetime; it must be an Activity when the permission is missing, because
     * it is cast for the permission request.
     */
    @SuppressLint("StaticFieldLeak")
    private Context context;

    private PowerManager.WakeLock wLock;
    /**
     * Kept from doInBackground so onPostExecute can store the item in the database.
     */
    private MusicItem item;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public DownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if(pm != null)
            wLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // The lock is held for at most 600000 ms (10 minutes), even if it is never released.
        wLock.acquire(600000);

        notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starts as a determinate bar at 0 of 100; the text is added once the item is known.
        notificationBuilder = new NotificationCompat.Builder(context, Constant.NOTIFICATION_CHANNEL_PROGRESS_ID)
                .setProgress(100, 0, false)
                .setContentTitle(context.getResources().getString(R.string.txt_downloading))
                .setSmallIcon(R.drawable.download);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification needs a channel, so the channel is created here before
        // the first notify.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(Constant.NOTIFICATION_CHANNEL_PROGRESS_ID, Constant.NOTIFICATION_CHANNEL_PROGRESS_NAME, importance);
            if (mNotificationManager != null)
                mNotificationManager.createNotificationChannel(mChannel);
        }

        notificationManager.notify(Constant.NOTIFICATION_PROGRESS_ID, notificationBuilder.build());

        // When the permission is missing, both branches request it, and permission stays false, so
        // this task's doInBackground returns PERMISSION_DENIED_ACTION.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                permission = false;

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            permission = true;
        }
        if (permission) {
            Toast.makeText(context, R.string.txt_downloading, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected String doInBackground(MusicItem... arguments) {
        // Only the first argument is downloaded; a null argument yields ITEM_NULL_ACTION.
        item = arguments[0];
        if (item != null) {
            String artist = item.getArtist();
            String title = item.getTitle();
            String url = item.getUrl();

            // Only the builder changes here; the text appears with the next notify in
            // onProgressUpdate.
            notificationBuilder.setContentText(artist + " - " + title);

            if (permission) {

                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    URL mURL = new URL(url);
                    connection = (HttpURLConnection) mURL.openConnection();
                    // A non-200 response returns a message string instead of an action constant,
                    // and onPostExecute treats it as a failure.
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();

                    // download the file
                    input = connection.getInputStream();

                    // The default directory is created when missing. mkdir makes only the last
                    // level.
                    File directory = getDirectory(context);
                    if (!directory.exists()) {
                        directory.mkdir();
                    }

                    File outFile = getFile(context, artist, title);
                    String dirPath = directory.getCanonicalPath();
                    // Canonical paths resolve "..", so an artist or title that would place the
                    // file outside the download directory fails this prefix test, and the task
                    // ends with EXCEPTION_ACTION.
                    if (!outFile.getCanonicalPath().startsWith(dirPath + File.separator))
                        throw new IOException("Invalid file name: " + outFile.getName());
                    output = new FileOutputStream(outFile);

                    byte[] data = new byte[1024];
                    long total = 0;
                    int count;
                    // Cancellation is checked once per read of up to 1024 bytes, so it takes
                    // effect within one chunk.
                    while ((count = input.read(data)) != -1) {
                        // stop if the task was cancelled
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0) // only if total length is known
                        {
                            // Progress is published only when the percentage is exactly 0, 25, 50,
                            // 75 or 99, and the same value may be sent for several chunks. For a
                            // 4096-byte file read in full 1024-byte chunks, the totals give 25,
                            // 50, 75 and 100, so 25, 50 and 75 are published and 100 is not.
                            int progress = (int) (total * 100 / fileLength);
                            if (progress == 0) publishProgress(progress);
                            else if (progress == 25) publishProgress(progress);
                            else if (progress == 50) publishProgress(progress);
                            else if (progress == 75) publishProgress(progress);
                            else if (progress == 99) publishProgress(progress);
                        }
                        output.write(data, 0, count);
                    }

                    return Constant.DOWNLOAD_SUCCESSFUL_ACTION;
                } catch (Exception e) {
                    e.printStackTrace();
                    return Constant.EXCEPTION_ACTION;
                } finally {
                    // Both streams are closed on every path, including the cancel and error
                    // returns, and errors from close are ignored.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            } else {
                return Constant.PERMISSION_DENIED_ACTION;
            }
        } else {
            return Constant.ITEM_NULL_ACTION;
        }
    }

    /**
     * The folder chosen in FolderChooserDialog, or, while "file_path" holds the resource default,
     * that folder under external storage.
     */
    public static File getDirectory(Context context) {
        String defaultPath = context.getString(R.string.file_path);
        String savedPath = PreferenceManager.getDefaultSharedPreferences(context).getString(Constant.pref_file_path, defaultPath);
        return savedPath.equals(defaultPath)
                ? new File(Environment.getExternalStorageDirectory().toString() + defaultPath)
                : new File(savedPath);
    }

    /**
     * The file a track is written to and played from once downloaded: "artist - title.mp3" in
     * getDirectory().
     */
    public static File getFile(Context context, String artist, String title) {
        // Parts of 50 or more characters are cut to their first 50, so a 70-character title keeps
        // 50. A null part stays null and appears in the name as the text "null".
        if (artist != null && artist.length() >= NAME_LENGTH_LIMIT)
            artist = artist.substring(0, NAME_LENGTH_LIMIT);

        if (title != null && title.length() >= NAME_LENGTH_LIMIT)
            title = title.substring(0, NAME_LENGTH_LIMIT);

        String fileName = artist + " - " + title + ".mp3";
        return new File(getDirectory(context), fileName);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Posting again with the same id updates the existing progress notification instead of
        // adding a new one.
        notificationBuilder.setProgress(100, progress[0], false);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(Constant.NOTIFICATION_CHANNEL_PROGRESS_ID, Constant.NOTIFICATION_CHANNEL_PROGRESS_NAME, importance);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(Constant.NOTIFICATION_PROGRESS_ID, notificationBuilder.build());
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Log.d(TAG, "onPostExecute: " + result);

        // The wake lock is released before the result is handled, and any failure to release it is
        // ignored.
        if (wLock != null) {
            try {
                wLock.release();
                Log.v(TAG, "Releasing wakelock");
            } catch (Throwable th) {
                // ignored
            }
        }

        // Only DOWNLOAD_SUCCESSFUL_ACTION stores the item and shows the success toast. Every other
        // result, such as an HTTP message, PERMISSION_DENIED_ACTION or ITEM_NULL_ACTION, shows the
        // error toast.
        switch (result) {
            case Constant.DOWNLOAD_SUCCESSFUL_ACTION:
                DBContext.getInstance(context).insertItem(item);
                Toast.makeText(context, R.string.txt_download_successful, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(context, R.string.txt_download_error, Toast.LENGTH_LONG).show();
                break;
        }

        notificationManager.cancel(Constant.NOTIFICATION_PROGRESS_ID);
    }

    /**
     * After a cancel, AsyncTask calls this instead of onPostExecute, so the wake lock and the
     * notification are cleaned up here; the lock is released only while it is still held.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (wLock != null && wLock.isHeld()) wLock.release();
        notificationManager.cancel(Constant.NOTIFICATION_PROGRESS_ID);
    }
}
