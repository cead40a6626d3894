/*
 * Turns typed frequency text into hertz, and hertz back into zero-padded text. toHz lowercases the
 * input, splits off a signed offset after "+" or "-", reads an optional MHz or kHz suffix as the
 * multiplier, parses the number and adds the offset. The ranged overloads then scale and check
 * that result. getFormat runs the same suffix search only to learn the unit, which hzToFormat uses
 * to print a value.
 */
package ntc.gui.utils;

import java.text.DecimalFormat;

public class FrequencyParser {

    public static final int HZ = 1;
    public static final int KHZ = 1000;
    public static final int MHZ = 1000000;

    public static final String[] SUFFIX_MHz = new String[]{"МГц", "мгц", "mhz", "m", "м"};
    public static final String[] SUFFIX_KHz = new String[]{"КГц", "кгц", "khz", "k", "к"};

    /**
     * Returns HZ, KHZ or MHZ from the suffix in v, treating a comma as the decimal point; the
     * number is not validated and v is not lowercased.
     */
    public static int getFormat(String v) {
        int mult = HZ;

        v = v.replace(",", ".");

        // search mHz suffix
        for (String s : SUFFIX_MHz) {
            if (v.contains(s)) {
                if (mult != HZ) {
                    throw new IllegalArgumentException("Suffix parsing error.");
                } else {
                    mult = MHZ;
                    // Cutting out the matched suffix stops its shorter forms, such as "m" inside
                    // "mhz", from counting as a second suffix and throwing.
                    v = v.replace(s, "");
                }
            }
        }
        // search kHz suffix
        for (String s : SUFFIX_KHz) {
            if (v.contains(s)) {
                if (mult != HZ) {
                    throw new IllegalArgumentException("Suffix parsing error.");
                } else {
                    mult = KHZ;
                    v = v.replace(s, "");
                }
            }
        }
        return mult;
    }

    /**
     * Divides by the unit multiplier and pads to a fixed width, e.g. 145500000 gives "145.500000"
     * for MHZ and "145500.000" for KHZ; the separator follows the default locale, and an unknown
     * format gives "".
     */
    public static String hzToFormat(int format, int hz) {
        StringBuilder b = new StringBuilder();

        double hzD = hz;
        hzD /= format;

        if (format == HZ) {
            DecimalFormat df = new DecimalFormat("000000000");
            b.append(df.format(hzD));
        } else if (format == KHZ) {
            DecimalFormat df = new DecimalFormat("000000.000");
            b.append(df.format(hzD));
        } else if (format == MHZ) {
            DecimalFormat df = new DecimalFormat("000.000000");
            b.append(df.format(hzD));
        }

        return b.toString();
    }

    /*
    * return offset part of the string, or null if there is none
     */
    private static String getOffset(String v) {
        // Spaces are stripped after "-" so the sign can be glued on, and an empty first part means
        // the minus signs the number itself, as in "-145m"; split drops trailing empty parts, so
        // "145+" has no offset.
        if (v.contains("+")) {
            String[] v2 = v.split("\\+");
            if (v2.length == 2) {
                return v2[1];
            }
        } else if (v.contains("-")) {
            String[] v2 = v.split("\\-");
            if (v2.length == 2 && !v2[0].isEmpty()) {
                return "-" + v2[1].replaceAll(" ", "");
            }
        }
        return null;
    }

    /*
    * return frequency part of the string without offset
     */
    private static String removeOffset(String v) {
        // Only called once getOffset has found an offset.
        if (v.contains("+")) {
            String[] v2 = v.split("\\+");
            if (v2.length == 2) {
                return v2[0];
            }
        } else if (v.contains("-")) {
            String[] v2 = v.split("\\-");
            if (v2.length == 2) {
                return v2[0];
            }
        }
        return v;
    }

    /*
    * Return offset Hz
     */
    private static double calcOffset(String v) {
        // calculate offset
        String offset = getOffset(v);
        if (offset != null) {
            // The ranged toHz scales a bare "6" up to 60000 Hz; "-600k" recurses without looping,
            // since getOffset ignores a leading minus.
            return FrequencyParser.toHz(offset, 12500, 10000000);
        }
        return 0;
    }

    /**
     * "145,5M+600k" becomes "145.5m+600k"; offset 600000 is taken and cut off, "m" sets MHZ, and
     * 145.5 * 1000000 + 600000 gives 146100000. Any IllegalArgumentException,
     * NumberFormatException included, is rethrown with one message.
     */
    public static double toHz(String v) {
        try {
            v = v.replace(",", ".");
            v = v.toLowerCase();

            // calculate offset in hz
            double off = calcOffset(v);

            // remove offset from string
            if (getOffset(v) != null) {
                v = removeOffset(v);
            }

            int mult = HZ;

            // search mHz suffix
            for (String s : SUFFIX_MHz) {
                if (v.contains(s)) {
                    if (mult != HZ) {
                        throw new IllegalArgumentException("Suffix parsing error.");
                    } else {
                        mult = MHZ;
                        v = v.replace(s, "");
                    }
                }
            }

            // search kHz suffix
            for (String s : SUFFIX_KHz) {
                if (v.contains(s)) {
                    if (mult != HZ) {
                        throw new IllegalArgumentException("Suffix parsing error.");
                    } else {
                        mult = KHZ;
                        v = v.replace(s, "");
                    }
                }
            }

            double value = Double.parseDouble(v);
            value *= mult;

            value += off;
            return value;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Parsing error, incorrect frequency.");
        }
    }

    public static double toHz(String v, double low, double high) {
        double result = toHz(v);

        double temp = Math.abs(result);

        // Zero can never reach low by multiplying, so it is rejected first.
        if (result == 0) {
            throw new IllegalArgumentException("0");
        }

        // The magnitude grows by tens until it reaches low, so "6" with low 12500 becomes 60000;
        // passing high on the way is a range error, and the sign is restored below.
        while (temp < low) {
            temp = temp * 10;
            if (temp > high) {
                throw new IllegalArgumentException("Range error.");
            }
        }

        if (temp > high) {
            throw new IllegalArgumentException("Range error.");
        }

        if (result < 0) {
            temp *= -1;
        }

        return temp;
    }

    public static double toHz(String v, double low, double high, double step) {
        double hz = toHz(v, low, high);

        // With step 12500, 145010000 leaves 10000 and is rejected.
        if (hz % step != 0) {
            throw new IllegalArgumentException("Step error.");
        }

        return hz;
    }


}
