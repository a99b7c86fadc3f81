package com.belnolix.android.cloudnasfrontend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.CloudServer;

/**
 * Starts the program under Robolectric as its host would, and writes what the screen shows. Not a
 * test (surefire's default includes leave it out); run it with
 * {@code mvn -B -q test -Dtest=Launch -Dlaunch.user=alice@example.com:secret}: it starts the
 * replacement server with that user, points the app at it (api.root, telemetry.root), lets
 * Robolectric create the manifest's Application, sends the launcher's intent to StartActivity,
 * starts the screens the app asks for, and writes the visible texts (stdout and
 * {@code <launch.dir>/launch.txt}) and a picture ({@code <launch.dir>/launch.png}); launch.dir
 * defaults to target. It clicks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;

    private static CloudServer server;

    // Runs before Robolectric creates the Application, so its onCreate already sees the setting.
    @BeforeClass
    public static void startServer() {
        server = CloudServer.start(Integer.getInteger("launch.port", 0),
                System.getProperty("launch.user", "alice@example.com:secret"));
        System.setProperty("api.root", "http://127.0.0.1:" + server.port());
        System.setProperty("telemetry.root", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launch() throws Exception {
        CloudNasFrontEndApplication app = (CloudNasFrontEndApplication) RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StringBuilder out = new StringBuilder("Server " + System.getProperty("api.root") + " with "
                + System.getProperty("launch.user", "alice@example.com:secret").replaceAll(":.*", "") + "\nApplication "
                + app.getClass().getName() + "\nLauncher " + intent + "\n");
        Activity top = null;
        while (intent != null) {
            // The host starts the app's own screens it is asked for, and lets background work (the
            // greeting, a login) settle.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            top = Robolectric.buildActivity(type, intent).setup().get();
            out.append("Started ").append(type.getSimpleName()).append('\n');
            intent = null;
            long end = System.currentTimeMillis() + 5000;
            while (intent == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(top).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    intent = next;
                } else if (next != null) {
                    out.append("Asked for ").append(next).append('\n');
                }
            }
        }

        Bitmap picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        out.append("\n== ").append(top.getClass().getSimpleName()).append(top.isFinishing() ? " (finishing)" : "").append('\n');
        draw(top.getWindow().getDecorView(), canvas, WIDTH, HEIGHT, out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("\n== dialog ").append(dialog.getClass().getSimpleName()).append('\n');
                canvas.drawColor(0x99000000);
                draw(dialog.getWindow().getDecorView(), canvas, WIDTH * 9 / 10, HEIGHT * 9 / 10, out);
            }
        }

        File dir = new File(System.getProperty("launch.dir", "target"));
        dir.mkdirs();
        Files.write(new File(dir, "launch.txt").toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
        try (OutputStream png = new FileOutputStream(new File(dir, "launch.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.print(out);
    }

    /** Lays the window out width wide, at most height high, draws it centred and lists its visible texts. */
    private static void draw(View root, Canvas canvas, int width, int height, StringBuilder out) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, height == HEIGHT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        canvas.save();
        canvas.translate((WIDTH - root.getMeasuredWidth()) / 2f, (HEIGHT - root.getMeasuredHeight()) / 2f);
        if (root.getBackground() == null) {
            canvas.drawColor(Color.WHITE);
        }
        root.draw(canvas);
        canvas.restore();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        for (String text : texts) {
            out.append(text).append('\n');
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText && ((EditText) view).getText().length() == 0 && ((EditText) view).getHint() != null) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof WebView) {
            ShadowWebView.LoadData data = shadowOf((WebView) view).getLastLoadData();
            if (data != null) {
                texts.add(data.data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
