package ru.fensazo.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import ru.fensazo.android.activity.LoginActivity;

/**
 * Starts the app in its host: the launcher activity under Robolectric, against the API server
 * stand-in. Prints the texts that the first screen shows and writes target/start.png.
 * Run it with: mvn -B -ntp test -Dtest=AppHost
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTestBase {
    @Test
    public void start() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        idleFor(1000);
        View root = activity.getWindow().getDecorView();
        System.out.println("The first screen shows: " + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
