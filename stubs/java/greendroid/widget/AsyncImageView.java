// Stand-in for GreenDroid's AsyncImageView (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for GreenDroid's AsyncImageView (the app's own fork of GreenDroid, served by no
 * registry), written from its callers: an ImageView that shows a default image, then the image at
 * a URL, fetched in the background with the fork's HTTP Basic credentials ({@link #setLogin},
 * {@link #setPassword}). {@link #isLoaded()} tells whether the URL's image is shown; {@link #reload(boolean)}
 * fetches it again when it is not.
 */
public class AsyncImageView extends ImageView {

    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private int defaultImageResource;
    private String url;
    private String login;
    private String password;
    private boolean loaded;
    private boolean loading;
    private boolean failed;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImageResource(int resId) {
        defaultImageResource = resId;
        if (!loaded) {
            setImageResource(resId);
        }
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Shows the default image and fetches the image at {@code url} (none when null). */
    public void setUrl(String url) {
        if (url != null && url.equals(this.url) && (loaded || loading)) {
            return;
        }
        this.url = url;
        loaded = false;
        loading = false;
        failed = false;
        if (defaultImageResource != 0) {
            setImageResource(defaultImageResource);
        } else {
            setImageDrawable(null);
        }
        reload(false);
    }

    /** Whether the image of the current URL is shown (true when there is no URL). */
    public boolean isLoaded() {
        return url == null || loaded;
    }

    /**
     * Fetches the current URL's image unless it is shown or on its way; a fetch that failed is
     * tried again only when {@code force} is set.
     */
    public void reload(boolean force) {
        if (url == null || loaded || loading || (failed && !force)) {
            return;
        }
        loading = true;
        final String target = url;
        final String user = login;
        final String pass = password;
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(target, user, pass);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!target.equals(url)) {
                            return;
                        }
                        loading = false;
                        if (bitmap != null) {
                            loaded = true;
                            setImageBitmap(bitmap);
                        } else {
                            failed = true;
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url, String login, String password) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (login != null) {
                String credentials = login + ":" + (password == null ? "" : password);
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
