package com.valtavel.riad.asalehen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the screen on the Robolectric device, prints the tracks it lists and the
 * now-playing line after tapping the first one, and writes target/screen.png. Run with
 * `mvn -B test -Dtest=AppStart`; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio221421 activity = host.open().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            System.out.println("Track " + (i + 1) + ": " + ((AudioItem) adapter.getItem(i)).title);
        }
        activity.onItemClick(0);
        host.run();
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
