/*
 * Contract for where components come from: whether the source is reachable, the download URL for
 * one id and version, and the known versions of every id.
 */
package com.fentatra.generator.inventory;

import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;

import java.util.Map;
import java.util.SortedSet;

/**
 * Interface for a Component source to implement.
 *
 */
public interface ComponentSource {
	boolean isOnline();

	String getDownloadUrl(ComponentId id, Version version);

	Map<ComponentId, SortedSet<Version>> getAvailableVersions();
}
