package com.cytato.liveclass.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

/**
 * Server time (device clock plus the offset the channel's join ack gives), time spans and the
 * random trace ids requests carry. Times are unix milliseconds.
 */
public class TimeUtils {
    private static long timeError = 0;
    private static Random random = new Random();

    public static void updateTimeError(long serverTime) {
        timeError = serverTime - System.currentTimeMillis();
    }

    public static long getServerTime() {
        return System.currentTimeMillis() + timeError;
    }

    /**
     * Milliseconds from the given unix time (ms, as text) to server time now.
     */
    public static long getMsgTimeSpan(String time) {
        return getServerTime() - Long.parseLong(time);
    }

    public static String getRandomNumber() {
        return String.format(Locale.ENGLISH, "%d%04d", System.currentTimeMillis(), random.nextInt(10000));
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" time into the given pattern; text that does not parse is
     * given back as it is.
     */
    public static String getTimebyFormat(String time, String pattern) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            return new SimpleDateFormat(pattern, Locale.CHINA).format(in.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
    }
}
