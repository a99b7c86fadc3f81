// Stand-in for JVorbisComment's CommentField (no registry serves JVorbisComment), written from the app's calls.
package adamb.vorbis;

/**
 * Stand-in for JVorbisComment's comment field (no registry serves JVorbisComment), written from its callers: one "NAME=value" comment of an Ogg
 * Vorbis file.
 */
public class CommentField {

    /** The field name, e.g. TITLE. */
    public String name;
    /** The value. */
    public String value;

    public CommentField(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
