/*
 * Starts the launcher activity at a fixed screen size and prints the texts it shows and any open
 * dialog's texts. It writes a rendering to target/screens/main.png, then checks the main menu. The
 * decor view is measured and laid out by hand to 720 by 1280 pixels, which is 360 by 640 dp at
 * xhdpi's factor of two, so drawing and isShown work on a real layout. collectTexts walks the view
 * tree depth first and skips hidden branches. Native graphics mode lets the drawn bitmap hold real
 * pixels.
 */
package com.valtavik.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavik.library.common.ads.ConsentDialog;
import com.valtavik.ta.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: launches the launcher activity, prints what the screen shows and writes
 * target/screens/main.png. Run with {@code mvn -q test -Dtest=AppStartTest}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startShowsTheMainMenu() throws Exception {
        TarotAfricainActivity activity = Robolectric.buildActivity(TarotAfricainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor to the full screen size, whatever its content asks for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);

        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("Screen (" + activity.getClass().getSimpleName() + "): " + texts);
        // On a first start this is the consent dialog; it is printed here and checked at the end.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> dialogTexts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
            System.out.println("Dialog (" + dialog.getClass().getSimpleName() + "): " + dialogTexts);
        }

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens/main.png");
        // Creates target/screens if it is missing, since the output stream cannot create the
        // directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        assertTrue(activity.findViewById(R.id.StartButton).isShown());
        assertTrue(activity.findViewById(R.id.Stats).isShown());
        assertTrue(activity.findViewById(R.id.share).isShown());
        assertTrue(activity.findViewById(R.id.gappsMenuIcon).isShown());
        assertTrue(texts.containsAll(Arrays.asList("Theme", "Options", "Help")));
        // A first start has no game to resume, so Resume stays gone.
        assertEquals(View.GONE, activity.findViewById(R.id.Resume).getVisibility());
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
        assertTrue(png.length() > 0);
        // the ad banner is placed in the menu
        assertTrue(activity.findViewById(R.id.adView).isShown());
        // first start: the ads consent is asked
        assertTrue(dialog instanceof ConsentDialog);
        assertTrue(dialog.isShowing());
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty text views are left out. Image views are listed by their content description in
        // brackets, so icons appear in the printed list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            texts.add("[" + view.getContentDescription() + "]");
        }
        // Recurses into each child in order, so texts are listed in tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
