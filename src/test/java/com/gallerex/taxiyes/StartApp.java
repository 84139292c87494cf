/*
 * Launches the activity that the app's manifest marks as its launcher, then draws its first screen
 * into target/first-screen.png and prints where the file went and which server address was used.
 * Native graphics mode makes the drawing real pixels rather than the blank bitmaps of the legacy
 * mode.
 */
package com.gallerex.taxiyes;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app in Robolectric, its host here, against the replacement server: `mvn test -Dtest=StartApp`. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity is looked up in the package manager rather than named, so the test
        // follows whatever the manifest declares; setClassName then makes the intent explicit for
        // it.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        View screen = activity.getWindow().getDecorView();
        // setup() has laid out the window, so the decor view has its real size; a zero width or
        // height would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/first-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        out.close();
        System.out.println("TaxiYes started (" + activity.getClass().getSimpleName() + ") against " + server.url()
                + "; first screen: " + file.getAbsolutePath());
    }
}
