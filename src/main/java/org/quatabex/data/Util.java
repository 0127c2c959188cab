/*
 * Holds static helpers for console logging, speed and distance unit conversion, and number
 * formatting. All of them share mutable static state (the logging flag, the conversion factor and
 * the formatters), so a change to that state affects every caller.
 */
package org.quatabex.data;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Util {

    public static final String LOG_SETTINGS_KEY = "debug";

    private static boolean logging = true;
    public static final double STD_TO_KNOTS = 0.00194384449;
    public static final int CM_PER_SEC_TO_STD = 10;

    /**
     * Starts as STD_TO_KNOTS and is the only factor that speedInCurrentUnits and speedAsString
     * apply.
     */
    private static double currentConversionFactor = STD_TO_KNOTS;

    /**
     * These formatters use the default locale, and the static block fixes their digits: nf1 has
     * exactly one decimal, nf3 exactly three, and intFormat none with grouping.
     */
    private static NumberFormat intFormat = DecimalFormat.getInstance();
    private static NumberFormat nf1 = DecimalFormat.getInstance();
    private static NumberFormat nf3 = DecimalFormat.getInstance();

    static {
        nf1.setMinimumFractionDigits(1);
        nf1.setMaximumFractionDigits(1);
        nf3.setMinimumFractionDigits(3);
        nf3.setMaximumFractionDigits(3);
        intFormat.setMaximumFractionDigits(0);
        intFormat.setGroupingUsed(true);
    }

    /**
     * Logging starts enabled and stays so until setLogging changes it; each printed message is
     * flushed at once.
     */
    public static void log( String msg ) {
        if ( logging ) {
            System.out.println( msg );
            System.out.flush();
        }
    }

    public static String speedAsString( int s ) {
        return nf3.format( speedInCurrentUnits(s));
    }

    public static String speedAsString( double s ) {
        return nf3.format( speedInCurrentUnits(s));
    }

    public static String format3( double d ) {
        return nf3.format(d);
    }

    /**
     * Divides by 1000, so an input of 9810 gives 9.81.
     */
    public static double accelerationInMS2( double d ) { return d/1000.0; }

    public static String accelerationInMS2String( double d ) {
        return nf3.format(accelerationInMS2(d));
    }

    public static String format1( double d ) {
        return nf1.format(d);
    }

    public static String formatLong( long l ) {
        return intFormat.format(l);
    }

    public static double speedInCurrentUnits( int s ) {
        return s* currentConversionFactor;
    }

    public static double speedInCurrentUnits( double s ) {
        return s* currentConversionFactor;
    }

    /**
     * The cast to long comes before the multiplications, so 5000 m gives 5,000,000,000 without int
     * overflow.
     */
    public static long metersToInternalDistance( int distance ) {
        return ((long)distance) * 1000 * 1000;
    }

    public static double internalDistanceToMeters( long distance ) {
        return distance / (1000.0 * 1000.0);
    }

    /**
     * @return is difference less than +/- 2% of the distance?
     */
    public static boolean closeEnoughDistance( int distance, double actualDistance ) {
        // With distance 100, 101.5 gives 0.015 and true, but 102 gives exactly 0.02 and false; a
        // distance of 0 yields an infinite or NaN ratio and so false.
        double diff = actualDistance - distance;
        double relativeDiff = diff / distance;
        return Math.abs( relativeDiff ) < 0.02;
    }

    public static boolean isLogging() {
        return logging;
    }

    public static void setLogging(boolean logging) {
        Util.logging = logging;
    }
}
