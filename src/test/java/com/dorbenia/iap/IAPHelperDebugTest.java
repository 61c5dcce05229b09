/*
 * Checks that, with the debug log tag on, a gems purchase the store already holds when the helper
 * starts is consumed, so gems lists as not purchased and the store ends empty.
 */
package com.dorbenia.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Runs in its own surefire execution, with log_tag_MAKIAP=DEBUG in the environment.
@RunWith(RobolectricTestRunner.class)
public class IAPHelperDebugTest {
    private final IAPHelperTest app = new IAPHelperTest();

    @Test
    public void consumesOwnedProductsAtInit() throws Exception {
        assertEquals("DEBUG", IAPHelper.readProperty("log.tag.MAKIAP"));
        // Called by hand, because JUnit runs IAPHelperTest's @Before and @After only for its own
        // tests.
        app.setUp();
        PlayStore.addPurchase(IAPHelperTest.GEMS);
        IAPHelper helper = app.init();
        assertFalse(IAPHelperTest.product(helper, IAPHelperTest.GEMS).getBoolean("purchased"));
        assertTrue(PlayStore.getPurchases().isEmpty());
        app.tearDown();
    }
}
