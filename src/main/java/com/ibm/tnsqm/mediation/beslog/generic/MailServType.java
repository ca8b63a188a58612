/*
 * Mail server types, each with a display name returned by toString, an abbreviation matched
 * against directory names, and a numeric id. resolve maps an abbreviation ignoring case and
 * returns null for null or unknown input.
 */
package com.ibm.tnsqm.mediation.beslog.generic;

public enum MailServType {
    EXCHANGE("Microsoft Exchange", "E", 1),
    DOMINO("Lotus Domino", "D", 2);

    private String name;
    private String abbrev;
    private Integer id;

    private MailServType(String name, String abbrev, int id) {
        this.name = name;
        this.abbrev = abbrev;
        this.id = id;
    }

    public String getAbbrev() {
        return abbrev;
    }

    /**
     * Returns the display name rather than the constant name, so valueOf(toString()) does not
     * round-trip.
     */
    @Override
    public String toString() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    public static MailServType resolve(String abbrev) {
        if (abbrev == null)
            return null;

        MailServType[] values = MailServType.values();
        for (MailServType msType : values) {
            if (msType.getAbbrev().equalsIgnoreCase(abbrev)) {
                return msType;
            }
        }
        return null;
    }
}
