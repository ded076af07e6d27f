/*
 * Gathers static helpers for dates, connectivity, colours, streams and styled text. None keeps
 * state, and the class cannot be instantiated.
 */
package com.bridania.master.util;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.bridania.master.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

public final class Utils {

    private Utils() {
    }

    /**
     * Full years between the birth date (month 1-12) and today.
     */
    public static int calculateAge(int month, int day, int year) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        // Calendar months run 0-11, so one is added to compare with the 1-12 birth month.
        int thisMonth = today.get(Calendar.MONTH) + 1;
        // Subtracts a year while this year's birthday is still ahead. For birth month 6, day 10
        // and a year difference of 24, the age is 23 on month 6 day 9 and 24 on day 10.
        if (thisMonth < month || (thisMonth == month && today.get(Calendar.DAY_OF_MONTH) < day)) {
            age--;
        }
        return age;
    }

    public static boolean hasNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Having no active network counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Moves each colour channel the given share of the way to white, keeping alpha.
     */
    public static int colorLighter(int color, float factor) {
        // With factor 0.5, a red of 100 becomes 100 + 155 * 0.5 = 177.5, truncated to 177. Factor
        // 0 keeps the colour, and factor 1 gives white.
        int red = (int) (Color.red(color) + (255 - Color.red(color)) * factor);
        int green = (int) (Color.green(color) + (255 - Color.green(color)) * factor);
        int blue = (int) (Color.blue(color) + (255 - Color.blue(color)) * factor);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    public static InputStream download(String url) throws IOException {
        // The caller owns the returned stream and must close it, for example by passing it to
        // streamToString.
        return new URL(url).openStream();
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String streamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int read; (read = inputStream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        // Decoding only after all bytes are read keeps multi-byte characters that were split
        // across buffer reads intact.
        return bytes.toString("UTF-8");
    }

    /**
     * A screen title in the festival's colour.
     */
    public static CharSequence formatTitleText(Context context, String title) {
        SpannableString text = new SpannableString(title);
        text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.main_fest_color)), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
