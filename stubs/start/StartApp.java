/*
 * The start command's host: runs the app from its launcher under Robolectric against the
 * stand-in server (stubs/java/stubserver) and prints what the main screen shows.
 * Run: mvn -q test -Dtest=StartApp [-Dsignin=true]
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilliancemobility.couture.R;
import com.galreza.stumblr.TestSupport;
import com.galreza.stumblr.mobile.MainActivity;
import com.galreza.stumblr.mobile.Splash;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server at " + TestSupport.server().getUrl());
        if (Boolean.getBoolean("signin")) {
            // Signing in is not rebuilt: the stand-in's user is saved as the signed-in user.
            TestSupport.signIn(RuntimeEnvironment.getApplication());
        }
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = TestSupport.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final View busy = main.findViewById(R.id.busy);
        TestSupport.waitFor(() -> busy.getVisibility() == View.GONE);
        ListView list = (ListView) main.findViewById(R.id.list);
        System.out.println(((TextView) main.findViewById(R.id.apptitle)).getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MobileBlog blog = (MobileBlog) list.getAdapter().getItem(i);
            System.out.println("  " + blog.getTitle() + "  (" + blog.getName() + ")");
        }
    }
}
