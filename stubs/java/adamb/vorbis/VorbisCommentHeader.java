// Stand-in for JVorbisComment's VorbisCommentHeader (no registry serves JVorbisComment), written from the app's calls.
package adamb.vorbis;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for JVorbisComment's comment header (no registry serves JVorbisComment), written
 * from its callers: the vendor string and the comment fields of an Ogg Vorbis file.
 */
public class VorbisCommentHeader {

    /** The vendor string. */
    public String vendor;
    /** The comment fields, in file order. */
    public List<CommentField> fields = new ArrayList<CommentField>();
}
