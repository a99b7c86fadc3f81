/*
 * Percent-encodes and decodes path strings one segment at a time. It also holds small checks on
 * file names and e-mail addresses, a size formatter and an MD5 hex digest. Static initializers
 * build ASCII character classes as 256-bit sets, each from earlier ones, ending in
 * ALLOWED_WITHIN_PATH, which is the pass-through set the encoders use. The split helpers cut on
 * '/', run encode or decode on each segment and rejoin, so the separators are never escaped.
 * getEncodedFileNameFromPath and splitToLastElement also split on '+' so that a literal plus
 * survives URL decoding and re-encoding.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import com.belnolix.android.androlog.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.BitSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * The local part is 1 to 256 letters, digits or any of + . _ % -, then '@', then a label
     * starting with a letter or digit, then one or more dot-prefixed labels; matches() requires
     * the whole string to fit.
     */
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    /**
     * Used by sizeToKoMoGo: one decimal place with thousands grouping, so 1536 / 1024.0 formats as
     * "1.5".
     */
    static final private DecimalFormat DCF = new DecimalFormat("#,##0.0");

    /**
     * Ends up holding the ASCII letters and digits, - _ . ! ~ * ' ( ) : @ + $ and the comma.
     * Encoding therefore escapes '/', '%', ';', '=', '?', '&', space and every non-ASCII byte.
     */
    public static final BitSet ALLOWED_WITHIN_PATH = new BitSet(256);
    protected static final BitSet PERCENT = new BitSet(256);
    protected static final char[] ROOTPATH = {'/'};

    static {
        PERCENT.set('%');
    }

    protected static final BitSet DIGIT = new BitSet(256);

    static {
        for (int i = '0'; i <= '9'; i++) {
            DIGIT.set(i);
        }
    }


    protected static final BitSet ALPHA = new BitSet(256);

    static {
        // a-z
        for (int i = 'a'; i <= 'z'; i++) {
            ALPHA.set(i);
        }
        // A-Z
        for (int i = 'A'; i <= 'Z'; i++) {
            ALPHA.set(i);
        }
    }

    public static final BitSet ALPHANUM = new BitSet(256);

    static {
        ALPHANUM.or(ALPHA);
        ALPHANUM.or(DIGIT);
    }

    protected static final BitSet HEX = new BitSet(256);

    static {
        HEX.or(DIGIT);
        for (int i = 'a'; i <= 'f'; i++) {
            HEX.set(i);
        }
        for (int i = 'A'; i <= 'F'; i++) {
            HEX.set(i);
        }

    }

    /**
     * Percent plus hex digits, the characters that make up an escape such as "%2f".
     */
    protected static final BitSet ESCAPED = new BitSet(256);

    static {
        ESCAPED.or(PERCENT);
        ESCAPED.or(HEX);
    }

    protected static final BitSet MARK = new BitSet(256);

    static {
        MARK.set('-');
        MARK.set('_');
        MARK.set('.');
        MARK.set('!');
        MARK.set('~');
        MARK.set('*');
        MARK.set('\'');
        MARK.set('(');
        MARK.set(')');
    }

    protected static final BitSet UNRESERVED = new BitSet(256);

    static {
        UNRESERVED.or(ALPHANUM);
        UNRESERVED.or(MARK);
    }

    protected static final BitSet RESERVED = new BitSet(256);

    static {
        RESERVED.set(';');
        RESERVED.set('/');
        RESERVED.set('?');
        RESERVED.set(':');
        RESERVED.set('@');
        RESERVED.set('&');
        RESERVED.set('=');
        RESERVED.set('+');
        RESERVED.set('$');
        RESERVED.set(',');
    }

    protected static final BitSet URIC = new BitSet(256);

    static {
        URIC.or(RESERVED);
        URIC.or(UNRESERVED);
        URIC.or(ESCAPED);
    }

    /**
     * FRAGMENT and QUERY are the URIC object itself, not copies, so a change to any one of them
     * changes all three.
     */
    protected static final BitSet FRAGMENT = URIC;

    protected static final BitSet QUERY = URIC;

    protected static final BitSet PCHAR = new BitSet(256);

    static {
        PCHAR.or(UNRESERVED);
        PCHAR.or(ESCAPED);
        PCHAR.set(':');
        PCHAR.set('@');
        PCHAR.set('&');
        PCHAR.set('=');
        PCHAR.set('+');
        PCHAR.set('$');
        PCHAR.set(',');
    }

    /**
     * Same object as PCHAR.
     */
    protected static final BitSet PARAM = PCHAR;

    protected static final BitSet SEGMENT = new BitSet(256);

    static {
        SEGMENT.or(PCHAR);
        SEGMENT.set(';');
        SEGMENT.or(PARAM);
    }

    protected static final BitSet PATH_SEGMENTS = new BitSet(256);

    static {
        PATH_SEGMENTS.set('/');
        PATH_SEGMENTS.or(SEGMENT);

    }

    protected static final BitSet ABS_PATH = new BitSet(256);

    static {
        ABS_PATH.set('/');
        ABS_PATH.or(PATH_SEGMENTS);
    }

    static {
        // Static blocks run in text order, and this one reads ABS_PATH, so it must stay below
        // every block that ABS_PATH depends on.
        ALLOWED_WITHIN_PATH.or(ABS_PATH);
        ALLOWED_WITHIN_PATH.clear('/');
        ALLOWED_WITHIN_PATH.clear(';');
        ALLOWED_WITHIN_PATH.clear('=');
        ALLOWED_WITHIN_PATH.clear('?');
        ALLOWED_WITHIN_PATH.clear('&');
        ALLOWED_WITHIN_PATH.clear('%');
    }

    protected StringUtils() {
    }

    /**
     * Decode the "%nn" escapes of the given characters in the given charset.
     *
     * @throws UnsupportedEncodingException if the charset is not supported or an escape is invalid
     */
    public static String decode(char[] s, String charset) throws UnsupportedEncodingException {
        String result;
        if (s == null) {
            result = null;
        } else {
            byte[] rawdata = null;
            try {
                rawdata = (new String(s)).getBytes(charset);
            } catch (UnsupportedEncodingException tmp) {
                throw new UnsupportedEncodingException("not supported " + charset + " encoding");
            }

            // Escapes are folded in place: index is the write position and never passes i, because
            // each escape reads three bytes and writes one.
            int length = rawdata.length;
            int index = 0;
            for (int i = 0; i < length; i++) {
                byte b = rawdata[i];
                // A '%' needs two bytes after it; with fewer, as in "ab%4", it is copied as a
                // plain byte.
                if (b == (byte) '%' && i + 3 <= length) {
                    // Character.digit gives -1 for any non-hex byte, including non-ASCII bytes,
                    // and -1 survives the byte cast, which triggers the throw below.
                    byte high = (byte) Character.digit((char) rawdata[++i], 16);
                    byte low = (byte) Character.digit((char) rawdata[++i], 16);
                    if (high == -1 || low == -1) {
                        throw new UnsupportedEncodingException("incomplete trailing escape pattern");
                    }
                    // Example: "%2f" gives high 2 and low 15, so b = 15 + (2 << 4) = 47, the '/'
                    // byte.
                    b = (byte) (low + (high << 4));
                }
                rawdata[index++] = b;
            }
            try {
                // Only the first index bytes are decoded output; the rest of the array is leftover
                // input.
                result = new String(rawdata, 0, index, charset);
            } catch (UnsupportedEncodingException tmp) {
                throw new UnsupportedEncodingException("not supported " + charset + " encoding");
            }
        }
        return result;
    }

    /**
     * Decodes each '/'-separated segment as UTF-8 and rejoins them with '/'. A leading '/'
     * survives as an empty first segment, but split drops trailing ones. It returns null for null
     * input, and also when a segment holds a bad escape, which is logged.
     */
    public static String dirSplitDecode(String str) {
        String encodedString = null;
        StringBuffer res = new StringBuffer();
        if (str != null) {
            try {
                String[] splitString = str.split("/");
                int length = splitString.length;
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        res.append(decode(splitString[i].toCharArray(), "utf-8"));
                        if (i < length - 1) {
                            res.append('/');
                        }
                    }
                }
                encodedString = res.toString();
            } catch (UnsupportedEncodingException e) {
                Log.e("solveLia", "UnsupportedEncodingException dirSplitDecode  " + str, e);
            }
        }
        return encodedString;
    }

    /**
     * Throws ParseException for a null string or a null allowed set. Escapes use lowercase hex: "a
     * b/é" with ALLOWED_WITHIN_PATH gives "a%20b%2f%c3%a9".
     */
    public static String encode(String original, BitSet allowed, String charset)
            throws UnsupportedEncodingException, ParseException {
        if (original == null) {
            throw new ParseException("URIException.PARSING null", 0);
        }
        if (allowed == null) {
            throw new ParseException("URIException.PARSING null allowed characters", 0);
        }
        byte[] rawdata = (original).getBytes(charset);
        // convert from a byte array to a char array
        StringBuffer buf = new StringBuffer(rawdata.length);
        for (byte rawdatum : rawdata) {
            // Bytes from 0x80 upward sign-extend to chars of 0xFF80 or more, past every set bit,
            // so they are always escaped; the & 0xf masks below drop that extension.
            char c = (char) rawdatum;
            if (allowed.get(c)) {
                buf.append(c);
            } else {
                buf.append('%');
                buf.append(Character.toLowerCase(Character.forDigit((rawdatum >> 4) & 0xf, 16)));
                buf.append(Character.toLowerCase(Character.forDigit(rawdatum & 0xf, 16)));
            }
        }
        return buf.toString();

    }

    /**
     * Encodes each '/'-separated segment and rejoins them with a literal '/': "/my dir/a" becomes
     * "/my%20dir/a". Null input gives null.
     */
    public static String fileSplitEncode(String url) throws UnsupportedEncodingException, ParseException {
        StringBuffer res = new StringBuffer();
        String encodedFilePath = null;
        if (url != null) {
            String[] splitFilePath = url.split("/");
            int length = splitFilePath.length;
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    res.append(encode(splitFilePath[i], ALLOWED_WITHIN_PATH, "utf-8"));
                    if (i < length - 1)
                        res.append('/');
                }
            }
            encodedFilePath = res.toString();
        }
        return encodedFilePath;
    }

    /**
     * Encodes each '+'-separated piece of the decoded last segment and joins the pieces with
     * "%2B", then turns an escaped slash into '!'. Example: "/x/a%2Fb+c" decodes to "a/b+c",
     * encodes to "a%2fb%2Bc" and ends as "a!b%2Bc". Any exception, a null path included, is logged
     * and gives null.
     */
    public static String getEncodedFileNameFromPath(String path) {
        String fileName = null;
        //remove everything except last path
        try {
            String[] splittedFileName = splitToLastElement(path).split("\\+");
            StringBuilder fileNameBuilder = new StringBuilder();
            for (int i = 0; i < splittedFileName.length; i++) {
                fileNameBuilder.append(encode(splittedFileName[i], ALLOWED_WITHIN_PATH, "UTF-8"));
                if(i < (splittedFileName.length -1)){
                    fileNameBuilder.append("%2B");
                    Log.e("solveLia", "encoding when transforming path into encoded filename ******* ");
                }
            }
            fileName = fileNameBuilder.toString();
            fileName = fileName.replaceAll("\\+", "%20");
            fileName = fileName.replaceAll("%2F", "!");
            fileName = fileName.replaceAll("%2f", "!");
        } catch (UnsupportedEncodingException e) {
            Log.e("solveLia", "Unsupported encoding when transforming path into encoded filename", e);
        } catch (Exception e) {
            Log.e("solveLia", "Unsupported encoding when transforming path into encoded filename", e);
        }
        return fileName;
    }

    /**
     * test equality and null and empty
     *
     * @param string1
     * @param currentName
     * @return
     */
    public static boolean isNotEquals(String string1, String currentName) {
        // True only when string1 is non-null, not blank and different from currentName; a null
        // currentName counts as different.
        if (string1 != null && !string1.equals(currentName) && string1.trim().length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validate the format of a given string as an email address.
     * Prior to validation, strings are converted to uppercase.
     *
     * @param aEmailAddress The email address to check.
     * @return True if email is valid, False otherwise.
     */
    public static boolean isValidEmail(String aEmailAddress) {
        // Match the given string
        Matcher mth = EMAIL_ADDRESS_PATTERN.matcher(aEmailAddress.toUpperCase());
        // Check whether match is found
        return mth.matches();
    }

    /**
     * verify that folder/file name does not contains slash or dot dot to prevent path traversal
     *
     * @param filename name of the file candidate
     * @return boolean valid or not
     */
    public static boolean isValidFileName(String filename) {
        // Throws for null input. An empty or blank name passes here, which is why
        // validateFolderName checks for that first.
        return !(".".equals(filename.trim()) || "..".equals(filename.trim()) || filename.indexOf('/') >= 0 || filename.indexOf('\\') >= 0);
    }

    /**
     * Transform a string to MD5
     *
     * @param s
     * @return
     */
    public static String md5(final String s) {
        // getBytes() uses the platform default charset, so the hash of non-ASCII text depends on
        // that encoding.
        byte[] base = s.getBytes();

        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(base);
            base = digest.digest();

        } catch (NoSuchAlgorithmException ex) {
            throw new Error("No MD5 support in this VM.");
        }
        StringBuilder toReturn = new StringBuilder();
        for (byte aBase : base) {
            // toHexString sign-extends negative bytes: -100 gives "ffffff9c", so the last two
            // digits are kept. 5 gives "5" and is padded to "05". The result is 32 lowercase hex
            // digits.
            String tmp = Integer.toHexString(aBase);
            if (tmp.length() == 1) {
                toReturn.append('0');
                toReturn.append(tmp.charAt(tmp.length() - 1));
            } else {
                toReturn.append(tmp.substring(tmp.length() - 2));
            }
        }
        return toReturn.toString();
    }

    /**
     * Index of the occurrence of needle after skipping nth earlier ones, or -1.
     */
    public static int nthOccurrence(String haystack, char needle, int nth) {
        int index = haystack.indexOf(needle);
        while (nth > 0 && index != -1) {
            index = haystack.indexOf(needle, index + 1);
            nth--;
        }
        return index;
    }

    /**
     * Return a mo, go string value if it is superior to 1024 starting with octets
     *
     * @param sizeValue
     * @return
     */
    static public String sizeToKoMoGo(long sizeValue) {
        // The thresholds are strict, so exactly 1024 stays as "1024" plus the oo suffix, while
        // 1536 gives "1.5" plus ko. Zero and negative sizes give " - ".
        return (sizeValue > 1073741824L) ? DCF.format(sizeValue / 1073741824.0) + DisplayResources.go
                :
                (sizeValue > 1048576L) ? DCF.format(sizeValue / 1048576.0) + DisplayResources.mo
                        :
                        (sizeValue > 1024L) ? DCF.format(sizeValue / 1024.0) + DisplayResources.ko
                                :
                                (sizeValue > 0) ? Long.toString(sizeValue) + DisplayResources.oo : " - ";
    }

    /**
     * Takes the last segment, ignoring trailing slashes, and URL-decodes it piece by piece between
     * '+' signs. URLDecoder would turn a '+' into a space, so this keeps it: "a+b%20c" becomes
     * "a+b c". A bad escape is logged and the raw segment is returned. A path made only of slashes
     * splits to an empty array, so the index is -1 and throws.
     */
    public static String splitToLastElement(String splitFilePath) {
        String result;
        String[] splittedFilePath = splitFilePath.split("/");
        result = splittedFilePath[splittedFilePath.length - 1];
        try {
            String[] splittedFileName = result.split("\\+");
            StringBuilder fileNameBuilder = new StringBuilder();
            for (int i = 0; i < splittedFileName.length; i++) {
                fileNameBuilder.append(URLDecoder.decode(splittedFileName[i], "UTF-8"));
                if(i<(splittedFileName.length-1)){
                    fileNameBuilder.append("+");
                }
            }
            result = fileNameBuilder.toString();

        } catch (UnsupportedEncodingException e) {
            Log.e("solveLia", "URLDecode problem", e);
        } catch (IllegalArgumentException e) {
            Log.e("solveLia", "URLDecode problem", e);
        }
        return result;
    }

    /**
     * Chooses the same segment as splitToLastElement but does not decode it.
     */
    public static String splitToLastElementUndecoded(String splitFilePath) {
        String result;
        String[] splittedFilePath = splitFilePath.split("/");
        result = splittedFilePath[splittedFilePath.length - 1];
        return result;
    }

    /**
     * Removes at most one trailing '/': "a//" becomes "a/".
     */
    public static String stripLastSlash(String dest) {
        if (dest.endsWith("/")) {
            dest = dest.substring(0, dest.length() - 1);
        }
        return dest;
    }

    public static String urlSplitEncode(String url) throws UnsupportedEncodingException, ParseException {
        StringBuffer res = new StringBuffer();
        String encodedFilePath = null;
        if (url != null && url.length() >= 10) {
            int position = nthOccurrence(url, '/', 2);
            String urlKumodm = url.substring(0, position);
            String filePath = url.substring(position);
            res.append(urlKumodm);
            String[] splitFilePath = filePath.split("/");
            int length = splitFilePath.length;
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    res.append(encode(splitFilePath[i], ALLOWED_WITHIN_PATH, "utf-8"));
                    if (i < length - 1)
                        res.append('/');
                }
            }
            encodedFilePath = res.toString();
        }
        return encodedFilePath;
    }

    /**
     * Return true if name is not null and match the pattern
     *
     * @param name
     * @return
     */
    public static boolean validateFileName(String name) {
        // The null and blank checks come first, so the regex only runs on a non-blank name.
        return name != null && name.trim().length() > 0 && name.matches("^[a-zA-Z0-9_\\s-.]+$");
    }


    /**
     * Test that a file name has been renamed with a valid name nor null nor completely empty
     *
     * @param newName
     * @param oldName
     * @return
     */
    static public boolean validateFileRenaming(String newName, String oldName) {
        // The && order means isValidFileName never sees null, because isNotEquals already rejects
        // null, blank and unchanged names.
        return isNotEquals(newName, oldName) && isValidFileName(newName);
    }

    /**
     * Return true if name is not null, not blank and a valid file name
     *
     * @param name
     * @return
     */
    public static boolean validateFolderName(String name) {
        // The null check comes first so that isValidFileName, which dereferences name, is never
        // called with null.
        return name != null && name.trim().length() > 0 && isValidFileName(name);
    }


}
