/*
 * Runs TestFlasher threads in Robolectric against two cameras with flashes, ids 0 and 1, and
 * checks which torches turn on and off depending on the main and front flash settings. flashOnce
 * records torch changes for one flash of 50 ms on and 50 ms off, then joins the thread, so the
 * list is complete when it is returned. The second test forces SDK_INT to 22 so the flasher uses
 * the legacy Camera, and the LastCamera shadow keeps the last Camera opened so the test can check
 * that it was released.
 */
package com.jalnevex.flashoncall.flashers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Build;

import com.jalnevex.flashoncall.TestApp;
import com.jalnevex.flashoncall.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlasherTest {
    private Utils u;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        TestApp.addCamera("0");
        TestApp.addCamera("1");
        u = Utils.getInstance(TestApp.app());
    }

    private List<String> flashOnce() throws InterruptedException {
        List<String> torch = TestApp.recordTorch();
        TestFlasher flasher = new TestFlasher(50, 50, 1, TestApp.app());
        flasher.start();
        flasher.join();
        return torch;
    }

    @Test
    public void theChosenFlashesLight() throws Exception {
        // Utils.isFlashOk finds the second camera's flash: it is the front one.
        u.isFlashOk();
        assertEquals(Arrays.asList("0 on", "0 off"), flashOnce());

        u.putBoolean(Utils.MAIN_FLASH_ACTIVE, false);
        u.putBoolean(Utils.FRONT_FLASH_ACTIVE, true);
        assertEquals(Arrays.asList("1 on", "1 off"), flashOnce());

        u.putBoolean(Utils.MAIN_FLASH_ACTIVE, true);
        // With both flashes active, both torches turn on before either turns off, and the test
        // expects exactly that order.
        assertEquals(Arrays.asList("0 on", "1 on", "0 off", "1 off"), flashOnce());
    }

    /** Robolectric's legacy camera, keeping the last one opened. */
    @Implements(Camera.class)
    public static class LastCamera extends ShadowCamera {
        static Camera last;

        @Implementation
        protected static Camera open() {
            // The assignment keeps the very Camera handed to the flasher, so shadowOf(last) checks
            // that same instance.
            return last = ShadowCamera.open();
        }
    }

    @Test
    @Config(shadows = LastCamera.class)
    public void belowApi23TheCameraRestsTheOffTimeAndIsReleased() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is restored in finally; otherwise it would stay at 22
        // for later tests in the same process.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            long start = System.nanoTime();
            TestFlasher flasher = new TestFlasher(0, 300, 1, TestApp.app());
            flasher.start();
            flasher.join();
            // With an on time of 0 and an off time of 300 ms, the thread must take at least
            // 300,000,000 ns, which shows the off time is still waited for.
            assertTrue(System.nanoTime() - start >= 300_000_000L);
            assertTrue(shadowOf(LastCamera.last).isReleased());

            // Interrupted while lit, it still lets the camera go.
            flasher = new TestFlasher(5000, 0, 1, TestApp.app());
            flasher.start();
            // The 300 ms sleep gives the thread time to open the camera and begin its 5000 ms on
            // time before the interrupt.
            Thread.sleep(300);
            flasher.interrupt();
            flasher.join();
            assertTrue(shadowOf(LastCamera.last).isReleased());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
