/*
 * Checks that the string resource app_name has one fixed id and that the running application
 * resolves it to "Eldorado".
 */
package com.tellenix.eldorado.sku2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void compiledResourcesAreFoundThroughTheGeneratedR() {
        assertEquals(0x7f050000, R.string.app_name);
        assertEquals("Eldorado", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
