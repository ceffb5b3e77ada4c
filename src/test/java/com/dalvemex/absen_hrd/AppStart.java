package com.dalvemex.absen_hrd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not a test): starts the stand-in server, opens the launcher on
 * Robolectric as the phone would (the permission granted, the seeded device id reported), prints
 * what the first screen shows and saves it as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        phone(HRD_DEVICE);
        splash_activity splash = open(splash_activity.class);
        login_activity login = open(login_activity.class, shadowOf(splash).getNextStartedActivity());
        waitFor("the device check", () -> login.findViewById(R.id.loginInput) != null && ((android.view.ViewGroup) login.findViewById(R.id.loginInput)).getChildCount() > 1);
        View screen = login.getWindow().getDecorView();
        System.out.println("=== " + login.getClass().getSimpleName() + " ===\n" + screenText(screen));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
