package pr.adcda.bilbaora;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import pr.adcda.bilbaora.activities.MainActivity;
import pr.adcda.bilbaora.activities.SplashActivity;

/**
 * The start command (see README), not part of the test run: the host's part only. It starts the
 * backend stand-in, launches the app at its splash, follows the activities it starts until
 * MainActivity shows, prints the texts on screen and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        // Same start as fetchConfig, but the activity the splash started is kept and launched.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> splash.isFinishing());
        Activity screen = follow(splash);
        // A screen other than MainActivity is reported, not failed, so its texts and picture are
        // still saved.
        System.out.println("Showing " + screen.getClass().getSimpleName() + (screen instanceof MainActivity ? "" : " (not MainActivity)"));
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // NATIVE graphics mode is what makes draw produce real pixels. setup has laid the window
        // out, so its width and height are not zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder has to exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
    }

    private static void printTexts(View view) {
        // Only visible TextViews are printed, depth first; a hint is added when one is set.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  text: \"" + text.getText() + "\"" + (text.getHint() != null ? " hint: \"" + text.getHint() + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
