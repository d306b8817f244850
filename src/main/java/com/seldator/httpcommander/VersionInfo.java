/*
 * Splits a dot-separated version string into up to seven integers, in the order major, minor,
 * minor1, minor2, year, month, day, and checks whether the version is 5.4 or later.
 */
package com.seldator.httpcommander;

public class VersionInfo {
    String versionString;

    int major;
    int minor;
    int minor1;
    int minor2;

    int year;
    int month;
    int day;

    public VersionInfo(String versionString) {
        this.versionString = versionString;

        parseString();
    }

    private void parseString() {
        String[] parts = versionString.split("\\.");

        switch (parts.length) {
            case 0:
                break;
            case 7:
                day = Integer.parseInt(parts[6]);
            case 6:
                month = Integer.parseInt(parts[5]);
            case 5:
                year = Integer.parseInt(parts[4]);
            case 4:
                minor2 = Integer.parseInt(parts[3]);
            case 3:
                minor1 = Integer.parseInt(parts[2]);
            case 2:
                minor = Integer.parseInt(parts[1]);
            case 1:
                major = Integer.parseInt(parts[0]);

                break;
            default:
                break;
        }
    }

    /**
     * Example: 5.3 gives false, 5.4 gives true and 6.0 gives true; minor is ignored once major
     * exceeds 5.
     */
    public boolean is54AndLater() {
        return major > 5 || (major == 5 && minor >= 4);
    }
}
