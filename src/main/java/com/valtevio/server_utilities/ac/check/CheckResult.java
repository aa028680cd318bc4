/*
 * The outcome of one check callback: whether it flagged, a detail text and a violation weight.
 */
package com.valtevio.server_utilities.ac.check;

public record CheckResult(boolean flagged, String detail, int weight) {
    public static final CheckResult PASS = new CheckResult(false, "", 0);

    public static CheckResult flag(final String detail, final int weight) {
        return new CheckResult(true, detail, weight);
    }
}
