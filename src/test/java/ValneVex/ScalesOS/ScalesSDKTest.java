/*
 * Tests ScalesSDK against a PtyDevice that plays the weighing module on target/scale-port and
 * exchanges newline-ended text lines with it. The pty is made once and shared. Each test takes the
 * SDK instance with a listener that records net, tare and stability, then opens the port. The
 * tests cover weight delivery through the main looper, commands and replies, holding weights back
 * while the app is in the background until setScaleAlwaysRead, firmware download, a factory
 * callback class found by name, and what Close stops.
 */
package ValneVex.ScalesOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import ValneVex.PtyDevice;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScalesSDKTest {
    private static PtyDevice module;
    /**
     * JUnit makes a fresh test object per test, so each test starts with an empty record of
     * listener calls.
     */
    private final List<double[]> weights = new ArrayList<>();
    private Context context;
    private ScalesSDK scale;

    /** Receives the module's lines once it is set as the factory callback. */
    public static class Factory {
        /**
         * Static because the callback method is static and is reached through its class name, not
         * through an instance.
         */
        static final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        static void OPO_OnOPOModule(String msg) {
            lines.add(msg);
        }
    }

    @Before
    public void openScale() throws Exception {
        if (module == null) {
            module = new PtyDevice(new File("target/scale-port"));
        }
        context = RuntimeEnvironment.getApplication();
        scale = ScalesSDK.getInstance(context, info ->
                weights.add(new double[] { info.getNetWeight(), info.getTareWeight(), info.isStable() ? 1 : 0 }));
        assertTrue(scale.Open(module.port));
    }

    @AfterClass
    public static void stopModule() {
        module.close();
    }

    /**
     * Polls up to 150 times, 20 ms apart (about 3 s), idling the main looper each time so posted
     * listener calls run. On timeout it returns quietly and leaves the failure to the assertions
     * that follow.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sends the lines, then waits until the SDK has taken the last one. */
    private void sendAndWait(String... lines) throws Exception {
        // The trailing newline ends the last line too, so the module side never holds a partial
        // line.
        module.send(String.join("\n", lines) + "\n");
        // The last line is a marker that is not a weight. Once GetResult shows it, every earlier
        // line has been taken.
        waitFor(() -> lines[lines.length - 1].equals(scale.GetResult()));
        // One more idle delivers listener calls posted for lines taken just before the marker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setAppImportance(int importance) throws InterruptedException {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = context.getPackageName();
        info.importance = importance;
        // ShadowActivityManager now reports this process with the given importance, which is what
        // isAPPBackground reads.
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
        Thread.sleep(2100); // ScalesSDK looks at the app's state once a second
    }

    @Test
    public void changedWeightsReachTheListenerOnTheMainThread() throws Exception {
        module.send("1.250,0.100,1\n");
        waitFor(() -> !weights.isEmpty());
        assertArrayEquals(new double[] { 1.25, 0.1, 1 }, weights.get(0), 1e-9);
        // The repeated weight changes nothing. "no weight" does not parse. "2.000,0.100,0" differs
        // only in stability, yet that is enough to count as a change.
        sendAndWait("1.250,0.100,1", "no weight", "2.000,0.100,0", "end");
        assertEquals(2, weights.size());
        assertArrayEquals(new double[] { 2.0, 0.1, 0 }, weights.get(1), 1e-9);
        assertEquals(2.0, scale.getWeihtInfo().getNetWeight(), 1e-9);
        assertEquals(0.1, scale.getWeihtInfo().getTareWeight(), 1e-9);
        assertFalse(scale.getWeihtInfo().isStable());

        // A port that does not exist makes Open return false.
        assertFalse(scale.Open(new File("target/no-such-port")));
    }

    @Test
    public void commandsReachTheModuleAndItsReplyComesBack() throws Exception {
        // Each command returns 1 and reaches the module as one uppercase text line; PreTare writes
        // its argument in decimal.
        assertEquals(1, scale.Zero());
        assertEquals("ZERO", module.readLine());
        assertEquals(1, scale.Tare());
        assertEquals("TARE", module.readLine());
        assertEquals(1, scale.PreTare(150));
        assertEquals("PRETARE 150", module.readLine());
        assertEquals(1, scale.ExitTare());
        assertEquals("EXITTARE", module.readLine());

        // OPOModuleSend waits for a reply, so a separate thread has to play the module's answer.
        new Thread(() -> {
            try {
                if (module.readLine().equals("SEND 1 2 0aff")) {
                    module.send("OK 1\n");
                }
            } catch (Exception e) {
            }
        }).start();
        // The final argument 2 limits the data to the first two bytes, sent as lowercase hex:
        // 0x0a, 0xff becomes "0aff" and the 7 is left out.
        assertEquals("OK 1", scale.OPOModuleSend(1, 2, new byte[] { 0x0a, (byte) 0xff, 7 }, 2));
        assertEquals("OK 1", scale.GetResult());
    }

    @Test
    public void readingFollowsTheAppUntilAlwaysRead() throws Exception {
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        sendAndWait("4.000,0.000,1", "background");
        // While the app is cached, the listener gets no weight.
        assertTrue(weights.isEmpty());

        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        sendAndWait("4.500,0.000,1", "foreground");
        assertEquals(1, weights.size());

        // The extra wait lets at least one state check pass, so that setScaleAlwaysRead takes hold
        // before the app goes back to the background.
        scale.setScaleAlwaysRead();
        Thread.sleep(2100);
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        sendAndWait("5.500,0.000,1", "always");
        assertEquals(2, weights.size());
        // The cached state no longer holds weights back, and 5.5 arrives as the second entry.
        assertEquals(5.5, weights.get(1)[0], 1e-9);
    }

    @Test
    public void firmwareReachesTheModuleWithProgress() throws Exception {
        byte[] firmware = new byte[1000];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        File file = new File("target/scale-firmware.bin");
        Files.write(file.toPath(), firmware);
        List<int[]> progress = new ArrayList<>();

        assertEquals(0, scale.DownLoadProgram(file.getPath(), (ret, position, length) ->
                progress.add(new int[] { ret, position, length })));
        assertArrayEquals(firmware, module.read(firmware.length));
        assertArrayEquals(new int[] { 0, 1000, 1000 }, progress.get(progress.size() - 1));

        // A missing file returns -1, so the null listener is never reached.
        assertEquals(-1, scale.DownLoadProgram("target/no-such-firmware.bin", null));
    }

    @Test
    public void factoryCallbackReceivesTheModulesLines() throws Exception {
        // Names are slash-separated, with $ for the nested class. An unknown name returns 0, and a
        // class that loads returns something nonzero.
        assertEquals(0, scale.SetFactoryCallBack("ValneVex/ScalesOS/NoSuchFactory"));
        assertNotEquals(0, scale.SetFactoryCallBack("ValneVex/ScalesOS/ScalesSDKTest$Factory"));
        module.send("FACTORY 1\n");
        assertEquals("FACTORY 1", Factory.lines.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void afterCloseLinesNoLongerReachTheListener() throws Exception {
        // Close returns 1, and a weight line sent while closed has not reached the listener after
        // 500 ms and one looper idle.
        assertEquals(1, scale.Close());
        module.send("6.000,0.000,1\n");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(weights.isEmpty());

        assertTrue(scale.Open(module.port)); // the line waited in the port
        waitFor(() -> !weights.isEmpty());
        // The held line is the first weight delivered after reopening.
        assertEquals(6.0, weights.get(0)[0], 1e-9);
    }
}
