/*
 * Runs TinyDataUploader.uploader under Robolectric with the test application as context, then
 * checks that MiTinyDataClient's static uploaded list holds the same item.
 */
package com.xiaomi.mipush.sdk;

import static org.junit.Assert.assertTrue;

import com.xiaomi.push.go_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tiny-data item goes on to the push client. */
@RunWith(RobolectricTestRunner.class)
public class TinyDataUploaderTest {
    @Test
    public void uploaderHandsTheItemToTheClient() {
        go_2 item = new go_2();
        new TinyDataUploader().uploader(RuntimeEnvironment.getApplication(), item);
        // uploaded is static and shared across tests, so the check looks for this fresh item,
        // matched by identity since go_2 does not override equals, rather than counting entries.
        assertTrue(MiTinyDataClient.uploaded.contains(item));
    }
}
