/*
 * Launches the app under Robolectric as a home screen would, choosing the launcher activity whose
 * class name ends with the -Dscreen value, or the first one found. It prints the screen's title,
 * its list rows, its player controls and the now-playing line. It then draws the window's decor
 * view into a bitmap and saves it as a PNG under target. rows builds every list row through the
 * adapter itself instead of relying on what is laid out.
 */
package com.lorvedex.maherzain;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command: starts the app on Robolectric as a launcher does, with the screen named by
 * -Dscreen (default the first launcher entry), prints what it shows and writes a screenshot to
 * target/screen-NAME.png. Run it with: mvn test -Dtest=StartApp [-Dscreen=Audio526199]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Device is closed when the block ends, even if a lookup or cast throws.
        try (Device device = new Device()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(device.app.getPackageName());
            List<ResolveInfo> launchers = device.app.getPackageManager().queryIntentActivities(main, 0);
            // With the default empty value the suffix is a lone dot, which no class name ends
            // with, so the first launcher is kept.
            String asked = System.getProperty("screen", "");
            String name = launchers.get(0).activityInfo.name;
            for (ResolveInfo launcher : launchers) {
                // Later matches overwrite earlier ones, so the last matching launcher wins.
                if (launcher.activityInfo.name.endsWith("." + asked))
                    name = launcher.activityInfo.name;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
            Activity activity = device.launch(screen).get();
            System.out.println("Screen: " + screen.getSimpleName() + "  Title: " + activity.getTitle());
            RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
            System.out.println("Playlist rows: " + rows(recycler));
            StringBuilder controls = new StringBuilder();
            for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat}) {
                ImageButton button = (ImageButton) activity.findViewById(id);
                // Any state other than VISIBLE, whether INVISIBLE or GONE, is reported as hidden.
                controls.append(button.getContentDescription()).append(button.getVisibility() == View.VISIBLE ? "" : " (hidden)").append("  ");
            }
            System.out.println("Controls: " + controls);
            System.out.println("Now playing: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                    + " / " + text(activity, R.id.time_total) + "  seek bar " + (((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));
            View decor = activity.getWindow().getDecorView();
            // The decor must already be laid out, since createBitmap rejects a zero width or
            // height.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screen-" + screen.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        }
    }

    /** Each row of the list as the adapter binds it: its title and description. */
    static String rows(RecyclerView recycler) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
        StringBuilder rows = new StringBuilder();
        // A missing adapter yields an empty string rather than a failure.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position, so rows off screen are listed
            // too; the printed numbering starts at 1.
            RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.append("\n  ").append(i + 1).append(". ").append(((TextView) holder.itemView.findViewById(R.id.title)).getText())
                    .append(" - ").append(((TextView) holder.itemView.findViewById(R.id.description)).getText());
        }
        return rows.toString();
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
