/*
 * Static helpers for text replies written as tag=[value]. Other helpers split delimited lists into
 * arrays the caller supplies, count separators, and recover an account and password from a Base64
 * string. The four- and five-argument ParseString join tag and opening marker and return the text
 * up to the next closing marker. The two-argument form fixes the markers to "=[" and "]", and the
 * throwable form raises on an empty result. An empty string means not found.
 */
package com.jalsaria.utils;

import android.util.Base64;

import com.jalsaria.system.DebugMessage;

public class StringParser {

    /**
     * location is where the delimiter search starts, so callers can step through repeated tags.
     * Example: src "a=[1] b=[22]", tag "b", location 0. "b=[" is found at 6, the value starts at
     * 9, "]" is at 11, so the result is "22". The tag is matched as a plain substring, so "b" also
     * matches inside "ab=[".
     */
    public static String ParseString(String src, String XmlTag,String Right,String Left, int location) {
        String delimeter = null;
        String retStr = "";
        int rightLocation = 0;

        if (src == null || XmlTag == null || Right == null || Left == null)
            return retStr;

        delimeter = XmlTag + Right;

        rightLocation = src.indexOf(delimeter, location);
        if (rightLocation != -1) {
            rightLocation = rightLocation + delimeter.length();

            // If there is no closing marker after the value, the result is "".
            if (src.indexOf(Left, rightLocation) != -1)
                retStr = src.substring(rightLocation, src.indexOf(Left, rightLocation));
        }

        return retStr;
    }

    public static String ParseString(String src, String XmlTag, String Right, String Left) {
        String delimeter = null;
        String retStr = "";
        int rightLocation = 0;

        if (src == null || XmlTag == null || Right == null || Left == null)
            return retStr;

        delimeter = XmlTag + Right;

        rightLocation = src.indexOf(delimeter);
        if (rightLocation != -1) {
            rightLocation = rightLocation + delimeter.length();

            if (src.indexOf(Left, rightLocation) != -1)
                retStr = src.substring(rightLocation, src.indexOf(Left, rightLocation));
        }

        return retStr;
    }

    public static String ParseString(String src, String XmlTag) {
        String retStr = "";

        if (src == null || XmlTag == null)
            return retStr;

        retStr = ParseString(src, XmlTag, "=[", "]");

        return retStr;
    }

    /**
     * A present but empty value such as "tag=[]" looks the same as a missing tag and also throws
     * when throwable is set.
     */
    public static String ParseString(String src, String XmlTag, boolean throwable) throws Exception {
        String retStr = "";

        if (src == null || XmlTag == null) {

            if (throwable)
                throw new Exception("Error happens while parsing target (" + XmlTag + ")");
            else
                return retStr;
        }

        retStr = ParseString(src, XmlTag);

        if (retStr.equals("")) {
            if (throwable)
                throw new Exception("Error happens while parsing target (" + XmlTag + ")");
            else
                return retStr;
        }

        return retStr;
    }

    /**
     * Every element must be followed by the separator. "1,2,3," with "," and count 3 fills 1, 2,
     * 3. "1,2,3" fills only 1 and 2, because no comma follows 3. Slots that are not reached keep
     * their old values. ret needs at least count slots, and non-numeric pieces make parseInt
     * throw.
     */
    public static void ParseStringArray(String src, String Left, int count, int[] ret) {
        int leftIndex = 0;
        int rightIndex = 0;

        int index = 0;

        if (src.equals("") == true)
            return;

        for (index = 0; index < count; index++) {
            rightIndex = src.indexOf(Left, leftIndex);
            if (rightIndex == -1)
                return;

            ret[index] = Integer.parseInt(src.substring(leftIndex, rightIndex).trim());

            if (index + 1 >= count)
                break;

            leftIndex = rightIndex + 1;
        }
    }

    /**
     * Same walk as the int version, but each piece is stored trimmed as text.
     */
    public static void ParseStringArray(String src, String Left, int count, String[] ret) {
        int leftIndex = 0;
        int rightIndex = 0;

        int index = 0;

        if (src.equals("") == true)
            return;

        for (index = 0; index < count; index++) {
            rightIndex = src.indexOf(Left, leftIndex);
            if (rightIndex == -1)
                return;

            ret[index] = src.substring(leftIndex, rightIndex).trim();

            if (index + 1 >= count)
                break;

            leftIndex = rightIndex + 1;
        }
    }

    /**
     * Example: "a,b," with "," gives 2 (the commas at 1 and 3). "a,b" gives 1. The search advances
     * by a single character, so a longer separator can overlap: "aaa" with "aa" gives 2.
     */
    public static int SeperateCounter(String src, String Left) {
        int ret = 0;
        int leftIndex = 0;

        while ((leftIndex = src.indexOf(Left, leftIndex)) != -1) {
            // A separator at the very end counts once more
            if (++leftIndex >= src.length())
                return ++ret;
            ret++;
        }

        return ret;
    }

    /**
     * Decodes source from Base64 and XORs each byte with a six-byte mask cycled by index. The
     * result is split on newlines, giving the pieces in order.
     */
    public static String[] getUserAndPWFromMD5(String MD5,String source){
        StringBuilder sb = new StringBuilder();

        byte[] basedData = source.getBytes();
        byte[] decodedData = Base64.decode(basedData, Base64.DEFAULT);

        byte[] mask = new byte[6];
        byte temp = 0;
        for(int i = 0; i < 6; i++){
            // The mask bytes come from hex pairs of MD5 at offsets 5, 8, 11, 14, 17 and 20, so MD5
            // needs at least 22 characters.
            temp = (byte) Integer.parseInt(MD5.substring(5+i*3, 7+i*3), 16);
            mask[i] = temp;
        }

        for(int j = 0;j < decodedData.length; j++){
            // The cast through byte sign-extends, so decoded bytes of 0x80 and above become chars
            // from U+FF80 upward.
            sb.append((char)(byte)(decodedData[j]^mask[j%6]));
        }

        String[] AccountAndPW = null;
        try{
            AccountAndPW = sb.toString().split("\n");
        }catch(NullPointerException e){
            DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_EXCEPTION);
        }


        return AccountAndPW;
    }


}
