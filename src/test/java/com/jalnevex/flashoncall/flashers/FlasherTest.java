package com.jalnevex.flashoncall.flashers;

import static org.junit.Assert.assertEquals;

import com.jalnevex.flashoncall.TestApp;
import com.jalnevex.flashoncall.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(Arrays.asList("0 on", "1 on", "0 off", "1 off"), flashOnce());
    }
}
