// Stand-in for JVorbisComment's VorbisCommentHeader, obfuscated adamb.b.b (no registry serves JVorbisComment), written from the app's calls.
package adamb.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for JVorbisComment's comment header ("VorbisCommentHeader", obfuscated
 * {@code adamb.b.b}; no registry serves JVorbisComment), written from its callers: the vendor
 * string and the comment fields of an Ogg Vorbis file. The field list is named {@code b_3} as the
 * decompiled caller reads it.
 */
public class b {

    /** The vendor string. */
    public String a;
    /** The comment fields, in file order. */
    public List<a> b_3 = new ArrayList<a>();
}
