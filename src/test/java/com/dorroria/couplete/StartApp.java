package com.dorroria.couplete;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command (mvn test -Dtest=StartApp), not part of the test run: opens the
 * launcher activity as a user does, against the replacement server, and follows each screen it
 * hands over to, printing its activity and visible texts and saving a picture under target/screens.
 * With -Dstart.couple=true the app first signs two accounts up and pairs them (as AccountJobsTest
 * does through its screens), then opens as one of them.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.couple")) {
            // The app signs two accounts up and pairs them through its own screens, then opens as him.
            new AccountJobsTest().twoAccountsSignUpPairAndReachMainScreen();
        }
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        for (int i = 1; screen != null && i <= 10; i++) {
            final Activity shown = screen;
            try {
                waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null);
            } catch (AssertionError lastScreen) {
                // stays on this screen
            }
            show(i, screen);
            screen = follow(screen);
        }
    }

    static void show(int n, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("Screen " + n + ": " + activity.getClass().getName());
        for (String t : texts) System.out.println("    " + t);
        File dir = new File("target/screens");
        dir.mkdirs();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("    (picture: " + file.getPath() + ")");
        }
    }

    static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
