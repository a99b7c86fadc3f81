// Stand-in for JVorbisComment's VorbisIO, handing on to the served org.jcraft:jorbis (no registry serves JVorbisComment), written from the app's calls.
package adamb.vorbis;

import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.JOrbisException;
import com.jcraft.jorbis.VorbisFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for JVorbisComment's reader (no registry serves JVorbisComment), written from its callers: reads the comment header of an Ogg Vorbis
 * file through the served com.jcraft:jorbis (org.jcraft:jorbis 0.0.17).
 */
public final class VorbisIO {

    private VorbisIO() {
    }

    /** Reads the comments of the file's first logical stream. */
    public static VorbisCommentHeader readComments(File file) throws IOException {
        VorbisFile vorbis;
        try {
            vorbis = new VorbisFile(file.getPath());
        } catch (JOrbisException e) {
            throw new IOException("Not an Ogg Vorbis file: " + file, e);
        }
        try {
            Comment comment = vorbis.getComment(0);
            VorbisCommentHeader header = new VorbisCommentHeader();
            if (comment == null) {
                return header;
            }
            header.vendor = comment.vendor == null ? null : text(comment.vendor, comment.vendor.length);
            for (int i = 0; i < comment.comments; i++) {
                String field = text(comment.user_comments[i], comment.comment_lengths[i]);
                int eq = field.indexOf('=');
                if (eq > 0) {
                    header.fields.add(new CommentField(field.substring(0, eq), field.substring(eq + 1)));
                }
            }
            return header;
        } finally {
            vorbis.close();
        }
    }

    private static String text(byte[] bytes, int length) {
        int end = Math.min(length, bytes.length);
        // jorbis keeps a trailing NUL after each string.
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }
}
