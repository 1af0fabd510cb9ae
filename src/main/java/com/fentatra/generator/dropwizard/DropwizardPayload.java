package com.fentatra.generator.dropwizard;

import com.fentatra.generator.jar.app.AppJarPayload;

/**
 * App jar payload that can supply its own fentatra.yml. A null result makes DropwizardGenerator use
 * a bundled default.
 */
public interface DropwizardPayload extends AppJarPayload {

    byte[] getFentatraYml();
}
