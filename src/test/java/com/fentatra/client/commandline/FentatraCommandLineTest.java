package com.fentatra.client.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FentatraCommandLineTest extends StandInTest {

    @Test
    void inventoryPrintsTheComponentTableOfTheConsole() {
        Result result = fentatra("inventory");
        assertEquals(0, result.exitCode, result.toString());
        assertTrue(result.out.contains("Account: demo (Demo)"), result.toString());
        // The (?s) flag lets .* span lines, so the linux row may sit anywhere in the table.
        assertTrue(result.out.matches("(?s).*\\| linux +\\| 4\\.14\\.49 +\\| 3\\.18\\.140 +\\|.*"), result.toString());
    }

    @Test
    void anUnknownSettingIsRefused() {
        Result result = fentatra("ls", "-colour=blue");
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.err.contains("Invalid Fentatra configuration settings: colour"), result.toString());
    }
}
