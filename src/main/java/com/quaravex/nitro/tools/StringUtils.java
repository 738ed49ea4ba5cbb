package com.quaravex.nitro.tools;

import android.content.Context;
import android.text.TextUtils;

import com.quaravex.nitro.NitroApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;

/**
 * Contains various utilities related to String objects, Hashing specifically
 */
public class StringUtils {

    /**
     * Null string is used by some services, field/keys that use this value should be considered null.
     */
    public static final String NULL_STRING = "null";

    /**
     * Upper-case digits, so hashes come out as upper-case hex.
     */
    private static char[] sHexChars = "0123456789ABCDEF".toCharArray();


    public static Context getApplicationContext() {
        return NitroApplication.getInstance();
    }

    /**
     * Computes the MD5 Hash for a @param text.
     *
     * @param text is the text we want to calculate the hash from
     * @return {@link String} with the resulted hash as upper case hex
     */
    public static String getMD5Hash(String text) throws NoSuchAlgorithmException {
        // Null text is logged and rejected with NullPointerException instead of being hashed.
        if (text == null) {
            LoggerManager.error("HashUtils failed to hash the text, Text is Null");
            throw new NullPointerException("Text for MD5 hashing cant be null");
        }

        MessageDigest digester = MessageDigest.getInstance("MD5");

        // Reset the digester before providing any input
        digester.reset();

        // Get the digested bytes
        digester.update(text.getBytes(StandardCharsets.UTF_8));
        // Return the digested bytes as an hexadecimal string
        return bytesToHex(digester.digest());
    }

    private static String bytesToHex(byte[] byteArray) {
        char[] hexChars = new char[byteArray.length * 2];
        for (int j = 0; j < byteArray.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255 so the table index is never
            // negative. Example: byte -1 becomes 255, which gives "FF". A 16-byte MD5 digest gives
            // 32 characters.
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = sHexChars[v >>> 4];
            hexChars[j * 2 + 1] = sHexChars[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Expects an even number of hex digits, in either case. An odd length throws at charAt(i + 1).
     * Example: "1F" gives (1 << 4) + 15 = 31.
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    public static boolean stringIsEmpty(String testString) {
        // The literal "null" counts as empty, like null and "".
        return TextUtils.isEmpty(testString) || NULL_STRING.equals(testString);
    }

    public static String wrapToHtml(String content, String fontName, String fontSize, String lineSpacing, String bgColor) {
        String htmlTemplate = "<style type=\"text/css\">" +
                "@font-face { " +
                "font-family: font_name; " +
                "src: url(\"file:///android_asset/font_path\") " +
                "} " +
                "div { " +
                "font-family: font_name; " +
                "font-size: font_sizepx; " +
                "line-height: line_spacingpx; " +
                "} " +
                "</style>" +
                "<body style=\"background-color: background_color\"><div>message</div></body>";

        // fontName must contain ".ttf" after its last '/', otherwise substring throws. Example:
        // "fonts/Roboto.ttf" gives "Roboto".
        String fontFile = fontName.substring(fontName.lastIndexOf('/') + 1, fontName.lastIndexOf(".ttf"));

        // Each placeholder is replaced everywhere it occurs. "font_size" sits before "px", so "14"
        // becomes "14px". The message goes in last, so words in the content are never treated as
        // placeholders.
        htmlTemplate = htmlTemplate.replaceAll("font_name", fontFile);
        htmlTemplate = htmlTemplate.replaceAll("font_path", fontName);
        htmlTemplate = htmlTemplate.replaceAll("font_size", fontSize);
        htmlTemplate = htmlTemplate.replaceAll("line_spacing", lineSpacing);
        htmlTemplate = htmlTemplate.replaceAll("background_color", bgColor);
        // The content is inserted literally, so '$' and '\' in it are kept as text
        htmlTemplate = htmlTemplate.replaceAll("message", Matcher.quoteReplacement(content));

        return htmlTemplate;
    }

}
