// Stand-in for JVorbisComment's CommentField, obfuscated adamb.b.a (no registry serves JVorbisComment), written from the app's calls.
package adamb.b;

/**
 * Stand-in for JVorbisComment's comment field ("CommentField", obfuscated {@code adamb.b.a}; no
 * registry serves JVorbisComment), written from its callers: one "NAME=value" comment of an Ogg
 * Vorbis file.
 */
public class a {

    /** The field name, e.g. TITLE. */
    public String a;
    /** The value. */
    public String b;

    public a(String name, String value) {
        this.a = name;
        this.b = value;
    }
}
