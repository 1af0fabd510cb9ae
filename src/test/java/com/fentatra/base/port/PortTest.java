/*
 * Checks that Port parses a spec made of a number with an optional protocol after a slash and
 * rebuilds the same port from toSpec. It also checks that Port refuses numbers outside 1 to 65535
 * and any protocol it does not know.
 */
package com.fentatra.base.port;

import com.fentatra.base.exception.FentatraException;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PortTest {
    @Test
    void parsesNumberAndProtocol() {
        Port port = Port.of("8080/http");
        assertEquals(8080, port.getNumber());
        assertEquals(Protocol.HTTP, port.getProtocol());
        assertEquals(port, Port.of(port.toSpec()));
        // A spec without a slash gets TCP, and the trailing newline must not make the spec
        // invalid.
        assertEquals(Protocol.TCP, Port.of("10080\n").getProtocol());
        assertEquals(Port.of(443, Protocol.HTTPS, null), Port.of("443", PortName.HTTPS.getProtocol()));
    }

    @Test
    void acceptsOnlyOneTo65535AndKnownProtocols() {
        assertEquals(1, Port.of("1").getNumber());
        assertEquals(65535, Port.of("65535/udp").getNumber());
        // 99999999999 is beyond the int range and must be refused rather than wrap. "80/" has an
        // empty protocol and "http" has no number.
        for (String spec : Arrays.asList("0", "65536", "99999999999", "-1", "http", "80/ftp", "80/")) {
            assertThrows(FentatraException.class, () -> Port.of(spec), spec);
        }
        assertThrows(FentatraException.class, () -> Port.of(0, Protocol.TCP, null));
    }
}
