/*
 * Checks that the Glide instance Glide.get builds for the test application prefers ARGB_8888
 * decoding, by reading Glide's private decodeFormat field through reflection.
 */
package com.mivorio.dev413647.app930516;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Without a field of this name, getDeclaredField throws NoSuchFieldException and the test
        // fails.
        Field f = Glide.class.getDeclaredField("decodeFormat");
        f.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, f.get(glide));
    }
}
