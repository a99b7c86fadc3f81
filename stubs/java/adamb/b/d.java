// Stand-in for JVorbisComment's VorbisIO, obfuscated adamb.b.d, handing on to the served org.jcraft:jorbis (no registry serves JVorbisComment), written from the app's calls.
package adamb.b;

import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.JOrbisException;
import com.jcraft.jorbis.VorbisFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for JVorbisComment's reader ("VorbisIO", obfuscated {@code adamb.b.d}; no registry
 * serves JVorbisComment), written from its callers: reads the comment header of an Ogg Vorbis
 * file through the served com.jcraft:jorbis (org.jcraft:jorbis 0.0.17).
 */
public final class d {

    private d() {
    }

    /** Reads the comments of the file's first logical stream. */
    public static b a(File file) throws IOException {
        VorbisFile vorbis;
        try {
            vorbis = new VorbisFile(file.getPath());
        } catch (JOrbisException e) {
            throw new IOException("Not an Ogg Vorbis file: " + file, e);
        }
        try {
            Comment comment = vorbis.getComment(0);
            b header = new b();
            if (comment == null) {
                return header;
            }
            header.a = comment.vendor == null ? null : text(comment.vendor, comment.vendor.length);
            for (int i = 0; i < comment.comments; i++) {
                String field = text(comment.user_comments[i], comment.comment_lengths[i]);
                int eq = field.indexOf('=');
                if (eq > 0) {
                    header.b_3.add(new a(field.substring(0, eq), field.substring(eq + 1)));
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
