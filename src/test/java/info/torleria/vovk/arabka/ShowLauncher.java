/*
 * Opens the launcher under Robolectric with native graphics. It prints the text or hint of every
 * visible text view and the current dialog message, then draws the decor view into a PNG under
 * target/.
 */
package info.torleria.vovk.arabka;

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
import java.io.OutputStream;

/**
 * The README's start: opens the launcher under Robolectric, prints the texts that it shows and
 * saves a picture of it as target/launcher.png. Run with: mvn -q test -Dtest=ShowLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowLauncher {

    @Test
    public void show() throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        View screen = launcher.getWindow().getDecorView();
        printTexts(screen);
        System.out.println("Message: " + Peer.dialogMessage());

        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw produce
        // real pixels, so the saved PNG shows the screen.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream file = new FileOutputStream("target/launcher.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Picture: target/launcher.png");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint in parentheses instead, so blank inputs still show
            // what they ask for.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            // View groups are walked depth-first in child order, so texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
