/*
 * A lazily created singleton holds the application context for the network check and a two-thread
 * executor; the rest are static utilities. Track size and bitrate both come from one byte length.
 * For a url that length is the server's Content-Length, and for a uri it is the file's length. A
 * length of -1 makes both format as an empty string.
 */
package ru.syvitro.vkplayer.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network state, a shared executor, time formatting and the size and bitrate of a track, read from
 * the server's Content-Length or from the local file.
 */
public class Helper {
    @SuppressLint("StaticFieldLeak")
    private static Helper instance;
    private final Context context;
    private final ExecutorService executorService = Executors.newFixedThreadPool(2);

    private Helper(Context context) {
        // Only the application context is stored, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized Helper getInstance(Context context) {
        if (instance == null) {
            instance = new Helper(context);
        }
        return instance;
    }

    public boolean isNetworkReady() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not ready.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // Children are removed first, but their results are not checked. A child that stays makes
        // this final delete, and so the return value, fail.
        return dir.delete();
    }

    public static String convertSecondsToMinutes(int seconds) {
        String minutes = getMinutes(seconds);
        // Example: 125 seconds gives minutes "02" and seconds 125 - 2 * 60 = 5, so "02:05".
        return minutes + ":" + getSeconds(seconds, Integer.parseInt(minutes));
    }

    public static String getMinutes(int seconds) {
        return String.format(Locale.US, "%02d", seconds / 60);
    }

    public static String getSeconds(int seconds, int minutes) {
        return String.format(Locale.US, "%02d", seconds - minutes * 60);
    }

    public static String getSize(String url) {
        return formatSize(getLength(url));
    }

    public static String getSizeUri(Context context, String uri) {
        return formatSize(getLengthUri(uri));
    }

    public static String getQuality(String url, String duration) {
        return formatQuality(getLength(url), duration);
    }

    public static String getQualityUri(Context context, String uri, String duration) {
        return formatQuality(getLengthUri(uri), duration);
    }

    private static long getLength(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Opens a connection on the calling thread, so this must run off the Android main
            // thread. Any status other than 200, any failure and an unknown length all give -1.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getContentLengthLong() : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static long getLengthUri(String uri) {
        File file = new File(Uri.parse(uri).getPath());
        // A file that does not exist gives -1, the value that formats as empty.
        return file.exists() ? file.length() : -1;
    }

    private static String formatSize(long bytes) {
        // Example: 5242880 bytes gives "5.00 MB".
        return bytes < 0 ? "" : String.format(Locale.US, "%.2f MB", bytes / (1024f * 1024f));
    }

    /**
     * Bits per second over the whole track, in kilobits: size * 8 / duration / 1000.
     */
    private static String formatQuality(long bytes, String duration) {
        try {
            int seconds = Integer.parseInt(duration);
            // Example: 4800000 bytes over "200" seconds gives 4800000 * 8 / 1000 / 200 = 192. An
            // unknown size or a zero duration gives "".
            return bytes < 0 || seconds <= 0 ? "" : String.valueOf(Math.round(bytes * 8 / 1000f / seconds));
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
