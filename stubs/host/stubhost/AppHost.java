/*
 * Stand-in for the Android device that hosts the app: Robolectric creates LocationApplication and
 * HomeActivity as the system would, with the stub backend from stubs/server on this machine and
 * a device location set through the host's LocationManager. It waits until the merchant screen
 * has loaded its merchant and foods, prints the texts it shows and writes target/merchant-screen.png.
 * Run: mvn test -Dtest=AppHost (see README).
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.home.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(Integer.getInteger("stub.port"), new File("stubs/server/seed.json"));
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(Double.parseDouble(System.getProperty("lat", "31.2305")));
            here.setLongitude(Double.parseDouble(System.getProperty("lng", "121.4738")));
            here.setTime(System.currentTimeMillis());
            // A device takes this fix from its GPS; here Robolectric's LocationManager shadow
            // keeps it as the last known GPS fix, which the LocationClient stub then hands to the
            // app.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            View screen = home.getWindow().getDecorView();
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end && !loaded(home)) {
                // On a device the main looper runs by itself; under Robolectric the test thread
                // must advance it, here in 50 ms steps, and the sleep gives background threads
                // time to finish their requests.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println(loaded(home) ? "merchant screen loaded:" : "merchant screen not loaded in 30 s:");
            print(screen, "");

            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/merchant-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static boolean loaded(HomeActivity home) {
        TextView name = home.findViewById(R.id.merchant_name_tv);
        ViewGroup lists = home.findViewById(R.id.list_view_container);
        return name != null && name.getText().length() > 0 && lists.getChildCount() > 0
                && ((ListView) lists.getChildAt(0)).getChildCount() > 0;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + (view instanceof ListView ? "  " : ""));
            }
        }
    }
}
