package com.melrevio.taxi133shaherkord;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app from its launcher against the dispatch stand-in, prints the screen that
 * is up with its texts and saves a picture of it to target/screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        launch();
        // launch may return while posts are still running, so this waits for the login screen with
        // its sign-up form shown.
        Activity a = waitUntil(() -> top() instanceof LoginActivity && top().findViewById(R.id.signupL).getVisibility() == View.VISIBLE);
        System.out.println("Screen: " + a.getClass().getSimpleName());
        System.out.println("Texts: " + texts(a));
        View root = a.getWindow().getDecorView();
        // The picture takes the decor view's laid-out size. NATIVE graphics mode is what makes
        // draw() produce real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist, otherwise FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
