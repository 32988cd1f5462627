package com.telrovik.fuga.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Times are stored in the provider and sent to the server as UTC "yyyy-MM-dd HH:mm:ss"; the
 * screens show them in the device's time zone as "dd MMM yyyy" and "hh:mm a".
 */
public class Utils {

    /**
     * Resolved once, when the class loads.
     */
    public static final String LOCAL_RESOURCE_PATH = Environment.getExternalStorageDirectory().getPath() + "/Fuga/";

    /**
     * Fixed-width fields make these strings sort as text in time order. For example, "2015-03-09
     * 08:05:00" sorts before "2015-03-10 00:00:00".
     */
    private static final String SQLITE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "dd MMM yyyy";
    private static final String TIME_FORMAT = "hh:mm a";
    /**
     * Default last-sync time. Until a sync time is stored, every stored time is later than it.
     */
    private static final String NEVER = "1970-01-01 00:00:00";

    /**
     * A new format is made on each call because SimpleDateFormat is not thread-safe, so none is
     * shared.
     */
    private static SimpleDateFormat utcFormat(String pattern) {
        // Locale.US keeps the digits, English month names and "AM"/"PM" whatever the device
        // language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static SimpleDateFormat localFormat(String pattern) {
        // No zone is set, so this uses the device's default time zone.
        return new SimpleDateFormat(pattern, Locale.US);
    }

    private static Date parseUTC(String time) throws ParseException {
        return utcFormat(SQLITE_FORMAT).parse(time);
    }

    /**
     * A stored time in another format, in the device's time zone; "" when it cannot be parsed.
     */
    private static String fromUTC(String time, String to) {
        try {
            return localFormat(to).format(parseUTC(time));
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Changes the format of a text, in the same time zone; "" when it cannot be parsed.
     */
    private static String reformat(String text, String from, String to) {
        try {
            // Parsing is lenient. For example, "32-01-2015" as "dd-MM-yyyy" becomes "01 Feb 2015",
            // while "09-03-2015" becomes "09 Mar 2015".
            return localFormat(to).format(localFormat(from).parse(text));
        } catch (ParseException e) {
            return "";
        }
    }

    public static String getCurrentUTCTime() {
        return utcFormat(SQLITE_FORMAT).format(new Date());
    }

    /**
     * The current time as the provider stores times, for comparisons in its queries.
     */
    public static String getCurrentTime() {
        return getCurrentUTCTime();
    }

    public static String formatDateMilliSecondToUTC(long milliseconds) {
        return utcFormat(SQLITE_FORMAT).format(new Date(milliseconds));
    }

    /**
     * Display date of a stored time.
     */
    public static String absoluteDate(String time) {
        return fromUTC(time, DATE_FORMAT);
    }

    /**
     * Display time of a stored time.
     */
    public static String absoluteTime(String time) {
        return fromUTC(time, TIME_FORMAT);
    }

    /**
     * The UTC day ("yyyy-MM-dd") of a "yyyy-MM-dd HH:mm:ss" time.
     */
    public static String absoluteDateUTC(String time) {
        // Takes the first ten characters without parsing, and a shorter string throws. "2015-03-09
        // 23:30:00" gives "2015-03-09", which may differ from absoluteDate's local day.
        return time.substring(0, "yyyy-MM-dd".length());
    }

    public static String formatConversionSQLite(String time) {
        return absoluteDate(time);
    }

    /**
     * "dd-MM-yyyy" from a date picker to the display date.
     */
    public static String formatDate(String date) {
        return reformat(date, "dd-MM-yyyy", DATE_FORMAT);
    }

    /**
     * "HH:mm" from a time picker to the display time.
     */
    public static String formatTime(String time) {
        // For example, "14:05" gives "02:05 PM".
        return reformat(time, "HH:mm", TIME_FORMAT);
    }

    /**
     * A display date and time ("dd MMM yyyy hh:mm a") to the stored UTC time; "" when it cannot
     * be parsed.
     */
    public static String dateSQLite(String dateTime) {
        try {
            // Parsed in the device zone and written in UTC. In UTC+2, "09 Mar 2015 02:05 PM"
            // becomes "2015-03-09 12:05:00". Seconds are always 00.
            return utcFormat(SQLITE_FORMAT).format(localFormat(DATE_FORMAT + " " + TIME_FORMAT).parse(dateTime));
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Now minus the stored time, in milliseconds: positive once the time has passed.
     */
    public static long calculateTimeDifferenceFromNow(String time) {
        try {
            // An unparseable time throws unchecked, unlike the display helpers, which return "".
            return System.currentTimeMillis() - parseUTC(time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * to minus from, in milliseconds.
     */
    public static long calculateTimeDifferenceInMilli(String from, String to) {
        try {
            return parseUTC(to).getTime() - parseUTC(from).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Pads to at least two digits: 5 gives "05", while 123 stays "123".
     */
    public static String pad(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Sets an error on an empty field.
     */
    public static boolean validate(TextView textView) {
        // Text that is only whitespace counts as empty.
        if (TextUtils.isEmpty(textView.getText().toString().trim())) {
            textView.setError("Required");
            return false;
        }
        textView.setError(null);
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The national number (digits only) of a phone number valid in the device's country or given
     * with its country code; "" when the number cannot be used.
     */
    public static String formatToNational(String number) {
        String country = Locale.getDefault().getCountry();
        // Null when the number cannot be made E.164 for the device's country.
        String e164 = PhoneNumberUtils.formatNumberToE164(number, country);
        if (e164 == null) {
            return "";
        }
        // The international form is "+<country code> <national number>".
        String international = PhoneNumberUtils.formatNumber(e164, country);
        // This relies on formatNumber putting a space after the country code. If "+4915112345678"
        // formats as "+49 ...", countryCode is "49" and the result is "15112345678".
        String countryCode = international.substring(1, international.indexOf(' '));
        return e164.substring(1 + countryCode.length());
    }

    /**
     * First letters of the first two words, upper case.
     */
    public static String getInitlas(String name) {
        StringBuilder initials = new StringBuilder();
        // "  ada  king lovelace" gives "AK". A blank name gives "".
        for (String word : name.trim().split("\\s+")) {
            if (word.length() > 0 && initials.length() < 2) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return initials.toString();
    }

    public static String getRandomImageName() {
        // The random suffix, 0 to 9999, separates names made in the same millisecond, though not
        // surely.
        return "IMG_" + System.currentTimeMillis() + "_" + new Random().nextInt(10000) + ".jpg";
    }

    public static Intent pickImage() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * The camera writes its picture to LOCAL_RESOURCE_PATH + name.
     */
    public static Intent captureImage(String name, Context context) {
        // Gives the camera a directory to write into. mkdirs returns false when the directory
        // exists, so its result is ignored.
        new File(LOCAL_RESOURCE_PATH).mkdirs();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(LOCAL_RESOURCE_PATH + name)));
        return intent;
    }

    /**
     * The file path behind a content URI, or the URI's own path.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        String path = uri.getPath();
        // Only a URI whose query returns a DATA column yields a file path. Otherwise uri.getPath()
        // is returned.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) != -1) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Writes the image at path, scaled down to at most 1024 pixels a side, as a JPEG to
     * LOCAL_RESOURCE_PATH + name. The source may be that same file.
     */
    public static void saveImage(String path, String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, not the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits. 4000x3000 gives 4 and decodes to
        // 1000x750. If the path is not an image, the sizes are -1 and the loop ends at once.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 1024) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // The whole image is decoded before the output is opened, which is why the source may be
        // the output file.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            Log.d("Utils", "Not an image: " + path);
            return;
        }
        new File(LOCAL_RESOURCE_PATH).mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(LOCAL_RESOURCE_PATH + name);
            // JPEG quality 85 out of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
        } catch (IOException e) {
            Log.d("Utils", "Image not saved: " + e);
        }
        // Frees the pixel memory at once rather than waiting for collection.
        bitmap.recycle();
    }

    /**
     * Each of these three getters returns NEVER until a sync time is stored under its key.
     */
    public static String getOffersLastSyncTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("offers_sync_time", NEVER);
    }

    public static String getDiscoverLastSyncTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("discover_sync_time", NEVER);
    }

    public static String getEventsLastSyncTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("events_sync_time", NEVER);
    }
}
