package com.calritec.k_4g_m_key.utils;

public class StringUtils {

    /**
     * Parses a decimal integer, or returns def when the text is null or not a number.
     */
    public static int atoi(String text, int def)
    {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * "0A1b" gives {0x0A, 0x1B}. A trailing odd digit is ignored.
     */
    public static byte[] hex_str2buf(String hex)
    {
        byte[] buf = new byte[hex.length() / 2];
        for (int i = 0; i < buf.length; i++)
            buf[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return buf;
    }

    /**
     * Upper-case hex, two digits a byte, no separators.
     */
    public static String buf2hex_str(byte[] buf)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : buf)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
