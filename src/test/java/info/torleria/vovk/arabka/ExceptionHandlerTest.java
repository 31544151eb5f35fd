/*
 * Checks that an exception thrown and not caught on a plain worker thread reaches the
 * ExceptionHandler installed by GameRulesActivity, which then finishes that screen.
 */
package info.torleria.vovk.arabka;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

    @Test
    public void anExceptionOnAWorkerThreadClosesTheScreen() throws Exception {
        GameRulesActivity screen = Robolectric.setupActivity(GameRulesActivity.class);
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("A worker of the screen failed.");
        });
        worker.start();
        worker.join();
        // The handler posts finish to the UI thread, so the test waits for it instead of checking
        // right after join.
        Peer.waitFor(screen::isFinishing);
    }
}
