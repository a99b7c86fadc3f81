// Stand-in for GreenDroid's GDApplication (the app's own fork of GreenDroid; no registry serves it), written from the app's calls.
package greendroid.app;

import android.app.Application;
import android.content.Intent;

/**
 * Stand-in for GreenDroid's GDApplication (the app's own fork of GreenDroid, served by no
 * registry), written from its callers: the application class every GreenDroid app extends. The
 * app names its home screen and the intent of its main action by overriding the two methods.
 */
public abstract class GDApplication extends Application {

    /** The screen a GreenDroid "home" action goes back to; none unless the app names one. */
    public Class<?> getHomeActivityClass() {
        return null;
    }

    /** The intent of the application's main action; none unless the app names one. */
    public Intent getMainApplicationIntent() {
        return null;
    }
}
