package com.veldato.datalib;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLibTest {
    @Test
    public void smoke() {
        Context ctx = RuntimeEnvironment.getApplication();
        DataLib lib = new DataLib(ctx);
        lib.configurateLibrary(1, 1024, 10.0);
        assertTrue(lib.getEndBillingDateDataLib() > lib.getStartBillingDateDataLib());
        assertEquals(0, lib.getMobileConsumption());
        assertFalse(lib.setBillingDate(40));
    }
}
