/*
 * Checks TlsType.ensureSupports across every AppType value: ACM throws a FentatraException for
 * each type except LOAD_BALANCED_HTTPS, and NONE is accepted for all of them.
 */
package com.fentatra.client.core;

import com.fentatra.base.enums.AppType;
import com.fentatra.base.enums.TlsType;
import com.fentatra.base.exception.FentatraException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The check made before an app is created: an ACM certificate needs a load-balanced HTTPS app.
 */
class TlsTypeSupportTest {

    @Test
    void acmIsRefusedForAppsWithoutHttpsLoadBalancer() {
        // The loop runs over values(), so an AppType added later is covered too; the type's name
        // becomes the failure message.
        for (AppType appType : AppType.values()) {
            if (appType != AppType.LOAD_BALANCED_HTTPS) {
                assertThrows(FentatraException.class, () -> TlsType.ACM.ensureSupports(appType), appType.getName());
            }
        }
    }

    @Test
    void acmWithHttpsLoadBalancerAndNoTlsForAnyAppAreAccepted() {
        assertDoesNotThrow(() -> TlsType.ACM.ensureSupports(AppType.LOAD_BALANCED_HTTPS));
        for (AppType appType : AppType.values()) {
            assertDoesNotThrow(() -> TlsType.NONE.ensureSupports(appType), appType.getName());
        }
    }
}
