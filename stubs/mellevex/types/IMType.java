// Stand-in for the PACS host's field type system: conversion of DICOM values to SQL values.
package mellevex.types;

/**
 * A field type of the PACS tables. Only the date/time type {@code Dt} is known here.
 */
public class IMType
{
    private static final IMType DT = new IMType();

    /**
     * @param name the type name
     * @return the type, or null for an unknown name
     */
    public static IMType getTypeFor(String name)
    {
        return "Dt".equals(name) ? DT : null;
    }

    /**
     * Converts a DICOM date/time ({@code YYYYMMDD[HHMMSS[.FFFFFF]][&ZZXX]}, or a date and time joined) or an SQL
     * date/time ({@code YYYY-MM-DD HH:MM:SS[.F]}) to the SQL form {@code YYYY-MM-DD HH:MM:SS}; missing parts
     * count as the start of the period.
     *
     * @param value the date/time
     * @return the SQL date/time, or null where the value holds no year
     */
    public String convertSQL(String value)
    {
        if (value == null)
            return null;
        String v = value.trim();
        int dot = v.indexOf('.');
        if (dot >= 0)
            v = v.substring(0, dot);
        if (v.indexOf('-') != 4) { // DICOM: cut a time zone offset
            int zone = Math.max(v.indexOf('+'), v.indexOf('-'));
            if (zone >= 0)
                v = v.substring(0, zone);
        }
        String digits = v.replaceAll("[^0-9]", "");
        if (digits.length() < 4)
            return null;
        StringBuilder d = new StringBuilder(digits.length() > 14 ? digits.substring(0, 14) : digits);
        if (d.length() < 8)
            d.append("0101".substring(d.length() - 4));
        while (d.length() < 14)
            d.append('0');
        return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8) + " " + d.substring(8, 10) + ":"
                + d.substring(10, 12) + ":" + d.substring(12, 14);
    }
}
