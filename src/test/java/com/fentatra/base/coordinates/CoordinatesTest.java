/*
 * Checks how image and app coordinates are parsed from text of the form owner/name:version,
 * falling back to a default owner when the text names none, and which texts are refused.
 */
package com.fentatra.base.coordinates;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Version;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CoordinatesTest {
    /**
     * The default owner differs from owner1, so each assertion shows whether the owner came from
     * the text or the fallback.
     */
    private static final Owner DEFAULT_OWNER = new Owner("owner2");

    @Test
    void imageTextNamesOwnerAndVersion() {
        ImageCoordinates image = new ImageCoordinates("owner1/my-app:1.2", DEFAULT_OWNER);
        assertEquals(new Owner("owner1"), image.getOwner());
        assertEquals(AppName.of("my-app"), image.getName());
        assertEquals(new Version("1.2"), image.getVersion());
        assertEquals("owner1/my-app:1.2", image.getCoordinates());
    }

    @Test
    void imageTextWithoutOwnerOrVersion() {
        // With no owner in the text the default is filled in and getCoordinates spells it out:
        // "my-app:1.2" gives "owner2/my-app:1.2".
        assertEquals("owner2/my-app:1.2", new ImageCoordinates("my-app:1.2", DEFAULT_OWNER).getCoordinates());
        ImageCoordinates versionless = new ImageCoordinates("owner1/my-app", DEFAULT_OWNER);
        // The version is optional for an image: without it getVersion is null and the canonical
        // text has no colon part.
        assertNull(versionless.getVersion());
        assertEquals("owner1/my-app", versionless.getCoordinates());
    }

    @Test
    void appTextWithAndWithoutOwner() {
        assertEquals("owner2/my-app", new AppCoordinates("my-app", DEFAULT_OWNER).getCoordinates());
        assertEquals(new AppCoordinates(new Owner("owner1"), AppName.of("my-app")), new AppCoordinates("owner1/my-app", null));
    }

    @Test
    void invalidTextIsRejected() {
        // Each text must fail both validate and the constructor, so the two stay in agreement.
        for (String text : Arrays.asList("owner1/my-app:1.x", "a/b/c", "my.app:1", "/my-app", "My-App", "owner1/")) {
            assertFalse(ImageCoordinates.validate(text, DEFAULT_OWNER), text);
            assertThrows(FentatraException.class, () -> new ImageCoordinates(text, DEFAULT_OWNER), text);
        }
        // With no default owner an ownerless text is invalid, both through validate with null and
        // through the constructor that takes no owner.
        assertFalse(AppCoordinates.validate("my-app", null));
        assertFalse(AppCoordinates.validate("my-app-1.0.jar", DEFAULT_OWNER));
        assertThrows(FentatraException.class, () -> new ImageCoordinates("my-app:1"));
    }
}
