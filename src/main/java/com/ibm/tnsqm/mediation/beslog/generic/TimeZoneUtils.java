package com.ibm.tnsqm.mediation.beslog.generic;

import com.comnitel.sm.mediation.spi.ConfigurationItem;
import com.ibm.icu.util.TimeZone;

import java.util.Date;

public class TimeZoneUtils {
    /**
     * Used when timezone.bes is not configured.
     */
    private TimeZone besTz = TimeZone.getDefault();

    public TimeZoneUtils(ConfigurationItem cfg) {
        String besTzStr = cfg.getString("timezone.bes", null);
        if (besTzStr != null) {
            besTz = getTimeZone(besTzStr);
        }
    }

    public TimeZone getBESTimeZone() {
        return besTz;
    }

    /**
     * A zone with a non-zero raw offset is accepted as is. A zero offset must match a listed ID,
     * otherwise IllegalArgumentException is thrown. A null name returns null.
     */
    public TimeZone getTimeZone(String tzName) {
        TimeZone tz = null;
        if (tzName != null) {
            tz = TimeZone.getTimeZone(tzName);
            // getTimeZone never returns null --> we dont know if this is a valid
            // timezone or a generic one
            if (tz.getRawOffset() == 0) {
                // possible that this is not an error
                // check if this is one of the base location timezones
                String[] locs = TimeZone.getAvailableIDs();
                boolean correctLocation = false;
                for (int i = 0; i < locs.length; i++) {
                    if (locs[i].equals(tz.getID())) {
                        correctLocation = true;
                        break;
                    }
                }

                if (!correctLocation) {
                    throw new IllegalArgumentException("Invalid timezone : " + tz);
                }
                return tz;
            }
        }
        return tz;
    }

    public long getBESTzOffset(long date) {
        if (besTz == null)
            return 0;

        if (besTz.inDaylightTime(new Date(date))) {
            // Adds the zone's daylight saving amount. Example: a raw offset of +1 h with one hour
            // of daylight saving gives 7200000 ms, formatted as "+0200".
            return (besTz.getRawOffset() + besTz.getDSTSavings());
        } else {
            return (besTz.getRawOffset());
        }
    }

    public String getBESOffsetStr(long date) {
        long offset = getBESTzOffset(date);
        return formatOffset(offset);
    }

    /**
     * Example: -9000000 ms gives "-0230". Hours truncate toward zero, and minutes use the absolute
     * remainder.
     */
    private String formatOffset(long offset) {
        StringBuilder buf = new StringBuilder();
        long hrs = offset / (60 * 60 * 1000);
        if (hrs < 0) {
            buf.append("-");
            hrs *= -1;
        } else {
            buf.append("+");
        }

        if (hrs < 10)
            buf.append("0");

        buf.append(hrs);
        // remaining minutes of the offset, without sign
        long mins = Math.abs(offset % (60 * 60 * 1000)) / (60 * 1000);
        if (mins < 10)
            buf.append("0");

        buf.append(mins);
        return buf.toString();
    }
}
