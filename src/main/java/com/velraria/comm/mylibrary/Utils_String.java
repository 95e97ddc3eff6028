/*
 * Puts Bluetooth MAC addresses into one text form, so the same device's address compares equal
 * however it was written.
 */
package com.velraria.comm.mylibrary;

public class Utils_String {

    /**
     * Upper case, colon separated: "a4c1385d2e0f" and "a4-c1-38-5d-2e-0f" give "A4:C1:38:5D:2E:0F".
     * Text that is not six bytes of hex is only upper-cased.
     */
    public static String normalizeMacAddress(String macAddress) {
        // Dropping every non-hex character lets any separator work; a null argument throws here.
        String hex = macAddress.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        if (hex.length() != 12) {
            return macAddress.toUpperCase();
        }
        StringBuilder normalized = new StringBuilder(hex.substring(0, 2));
        for (int i = 2; i < 12; i += 2) {
            normalized.append(':').append(hex, i, i + 2);
        }
        return normalized.toString();
    }
}
