/*
 * Half-width character tests by Unicode range, and a cut of a string to a display width.
 */
package com.welrevia.android.bestshot.util;

public class StringUtil {

    public static boolean isHalfSizeKatakana(char c) {
        return (0xFF61<=c&&c<=0xFF9F)?true:false;
    }

    /**
     * Accepts printable ASCII 0x20 to 0x7E plus the range 0xFF61 to 0xFF9F.
     */
    public static boolean isHankaku(char c) {
        return   (  ((0x20 <= c) && (c <= 0x7E))
                  ||((0xFF61 <= c) && (c <= 0xFF9F))
                 )?true:false;
    }

    /**
     * Null or empty input comes back unchanged. "AB" then two full-width characters with length 5
     * counts 1, 2, 4, then 6, so the result is "AB" and the first full-width character.
     */
    public static String split(String str, int startIndex, int length){
        String retStr = str;
        if(str != null && str.length() > 0){
            int i = startIndex;
            int maxLength = str.length();
            char ch;
            int count = 0;
            StringBuilder sb = new StringBuilder();

            // 半角は1、全角は2として数え、lengthを超えたら打ち切る
            for(i = startIndex; i < maxLength; i ++){

                ch = str.charAt(i);

                if (isHankaku(ch)==true) {
                    count ++;
                } else {
                    count +=  2;
                }

                if(count > length){
                    break;
                }

                sb.append(ch);
            }
            retStr = sb.toString();
        }

        return retStr;
    }
}
