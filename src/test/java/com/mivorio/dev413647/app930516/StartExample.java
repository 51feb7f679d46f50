/*
 * Launches the screen through ScreenHost with no starting data and prints its title, track rows,
 * playing track with current and total time, controls and options menu. It then draws the whole
 * window into a bitmap and saves it as a PNG. Every step reads the screen field that launch sets,
 * so launch must run first.
 */
package com.mivorio.dev413647.app930516;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and shows what its screen shows: printed, and drawn to
 * target/screen.png. Not one of the tests (see README, "Start").
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends ScreenHost {
    @Test
    public void start() throws Exception {
        launch(null, 0);
        System.out.println("Title:    " + screen.getTitle());
        System.out.println("Tracks:   " + rows());
        System.out.println("Playing:  " + text(R.id.track_title) + "  " + text(R.id.time_current) + " / " + text(R.id.time_total));
        System.out.println("Controls: " + controls());
        Menu menu = shadowOf(screen).getOptionsMenu();
        StringBuilder items = new StringBuilder();
        // Items are joined by commas; an item with a submenu is followed by its entries in
        // brackets, joined by "|" and with "*" after each checked one, as in Sort [Name*|Date].
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            items.append(i > 0 ? ", " : "").append(item.getTitle());
            if (item.hasSubMenu())
                for (int j = 0; j < item.getSubMenu().size(); j++)
                    items.append(j > 0 ? "|" : " [").append(item.getSubMenu().getItem(j).getTitle())
                            .append(item.getSubMenu().getItem(j).isChecked() ? "*" : "");
            items.append(item.hasSubMenu() ? "]" : "");
        }
        System.out.println("Menu:     " + items);
        View decor = screen.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so the decor view must already be laid out;
        // the NATIVE graphics mode is what makes the draw below produce real pixels.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:  target/screen.png (" + picture.getWidth() + "x" + picture.getHeight() + ")");
    }
}
