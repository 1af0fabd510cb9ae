/*
 * Contract for payloads that go into an image archive: their entries, how they write themselves
 * under a directory, and an optional sysctl.conf.
 */
package com.fentatra.generator.image.archive;

import com.fentatra.base.payload.PayloadEntry;
import com.fentatra.base.types.Pair;
import com.fentatra.generator.payload.BasePayload;

import java.io.IOException;
import java.util.Map;

public interface Payload extends BasePayload {

    Map<String, PayloadEntry> entries();

    void writeTo(ArchiveBuilder archive, String directory) throws IOException;

    Pair<String, byte[]> sysctlConf();

}
