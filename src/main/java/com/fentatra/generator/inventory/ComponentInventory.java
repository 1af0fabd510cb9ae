package com.fentatra.generator.inventory;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Pair;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.HttpUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.IdUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StringUtils;
import com.fentatra.client.core.console.session.AppDetails;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fentatra component inventory.
 *
 */
public class ComponentInventory {
	private static final Logger LOG = LoggerFactory.getLogger(ComponentInventory.class);

	private final File inventoryDir;
	private final ComponentSource source;
	private final Proxy proxy;
	private final boolean insecure;
	/**
	 * Keyed by component and resolved version. Holds archives built from files on disk, each with
	 * its checksum already computed.
	 */
	private final Map<Pair<ComponentId, Version>, ComponentArchive> archiveCache = new HashMap<>();

	public ComponentInventory(ComponentSource source, Proxy proxy, boolean insecure, File inventoryDir) {
		this.source = source;
		this.proxy = proxy;
		this.insecure = insecure;
		this.inventoryDir = inventoryDir;
	}

	/**
	 * Resolves a component to a local archive and downloads it if missing. A null version picks
	 * the latest listed version. An unlisted version is still accepted when the component has a
	 * direct fetch URL for it.
	 */
	public final ComponentArchive getComponent(ComponentId id, Version version) {
		Map<ComponentId, SortedSet<Version>> availableVersions = listVersions(id);

		SortedSet<Version> idVersions = availableVersions.get(id);
		// Null here means the source had no entry for this id. An empty set means no version fell
		// inside the component's min/max range.
		if (idVersions == null || idVersions.isEmpty()) {
			throw new FentatraBugException("Unable to find any versions for " + id);
		}

		if (version == null) {
			// If no particular Version is specified, choose the latest one from available versions,
			// or choose the latest from local filesystem for offline mode.
			version = AppDetails.latestVersion(idVersions);
		} else if (!idVersions.contains(version) && id.getDirectFetchUrl(version) == null) {
			throw new FentatraException("Unknown version for " + id + ": " + version + " => possible choices: " + StringUtils.collectionToDelimitedString(idVersions, ", "));
		}

		String componentName = id + " " + version;

		Pair<ComponentId, Version> componentVersion = Pair.of(id, version);

		// The cache is consulted only after the version is resolved, so a null request is cached
		// under the concrete version.
		ComponentArchive archive = archiveCache.get(componentVersion);
		if (archive != null) {
			return archive;
		}

		// See if we can already find it in local inventory.
		archive = findLocal(id, version);
		if (archive != null) {
			LOG.debug(componentName + " found in local inventory");
			archiveCache.put(componentVersion, archive);
			return archive;
		}

		if (!source.isOnline()) {
			throw new FentatraException("Unable to download " + componentName + " as you are currently offline => ensure you are online and try again");
		} else {
			LOG.info("Downloading " + componentName + " ...");
		}

		// Download from online source and store in local inventory.
		ShellUtils.mkdir(getComponentDir(id));

		// The temp name is derived from the final path, so the temp file sits in the same
		// directory. Renaming only after the copy completes means findLocal never picks up a
		// partly written file.
		String url = source.getDownloadUrl(id, version);
		try {
			String componentFile = getComponentFilePath(id, version);
			String tmpFile = IdUtils.generateLocallyUniqueId(componentFile);
			IOUtils.copy(HttpUtils.downloadWithProgress(url, proxy, insecure), new File(tmpFile));
			ShellUtils.renameFile(new File(tmpFile), new File(componentFile));

		} catch (Exception e) {
			// If the component has no direct fetch URL, the message names "inventory" as the
			// source.
			String downloadUrl = id.getDirectFetchUrl(version);
			throw new FentatraException("Unable to download " + id + " " + version + " from " + (downloadUrl != null ? downloadUrl : "inventory"), e);
		}

		LOG.debug("Installed " + componentName + " in local inventory");

		// Find it locally and store in cache.
		archive = findLocal(id, version);
		// Reading the installed file back from disk builds the archive and its checksum.
		archiveCache.put(componentVersion, archive);

		return archive;
	}

	public final ComponentArchive findLocal(ComponentId id, Version version) {
		// The layout is <inventoryDir>/<id>/<id>-<version>.<format>. For example, version 1.2.3
		// gives <inventoryDir>/<id>/<id>-1.2.3.<format>.
		File file = new File(getComponentFilePath(id, version));
		if (!file.isFile()) {
			LOG.debug("Component not found in local inventory: " + file.getPath());
			return null;
		}

		return new ComponentArchive(id, version, file);
	}

	private String getComponentDir(ComponentId id) {
		return inventoryDir.getAbsolutePath() + "/" + id;
	}

	private String getComponentFilePath(ComponentId id, Version version) {
		return getComponentDir(id) + "/" + id + "-" + version + "." + id.getFormat();
	}

	/**
	 * Retrieve list of available versions of a component, taking into account any defined interval.
	 * In online mode, versions are retrieved from connected source.
	 * In offline mode, versions are retrieved from local inventory.
	 *
	 * @param id ComponentId to retrieve versions for.
	 * @return Map of ComponentId -> available Version list.
	 */
	public final Map<ComponentId, SortedSet<Version>> listVersions(ComponentId id) {
		Map<ComponentId, SortedSet<Version>> componentVersions = new TreeMap<>();

		if (!source.isOnline()) {
			// Offline mode.
			ComponentId[] allIds = id != null ? new ComponentId[]{id} : ComponentId.values();
			for (final ComponentId currentId : allIds) {
				File compDir = new File(getComponentDir(currentId));
				if (compDir.isDirectory() && compDir.canRead()) {
					componentVersions.put(currentId, parseVersions(currentId, compDir.list(new FilenameFilter() {
						@Override
						public final boolean accept(File dir, String name) {
							// Only the suffix is checked here; parseVersions extracts the version.
							return name.endsWith(currentId.getFormat());
						}
					})));
				} else {
					throw new FentatraException("No versions of " + currentId + " available offline.");
				}
			}
			return filterVersionRange(componentVersions);
		} else if (id == null) {
			// Online mode for all components.
			return filterVersionRange(source.getAvailableVersions());
		} else {
			// Online mode for a single component.
			componentVersions.put(id, source.getAvailableVersions().get(id));
			// If the source has no entry for this id, null is stored here and filterVersionRange
			// drops the entry.
			return filterVersionRange(componentVersions);
		}
	}

	/**
	 * Filter available version list to produce a list respecting version constraints.
	 *
	 * @param componentVersions Map of ComponentId -> Available versions
	 * @return Map of ComponentId -> Filtered list of versions
	 */
	private static Map<ComponentId, SortedSet<Version>> filterVersionRange(Map<ComponentId, SortedSet<Version>> componentVersions) {
		Map<ComponentId, SortedSet<Version>> filteredVersions = new TreeMap<>();
		for (Map.Entry<ComponentId, SortedSet<Version>> entry : componentVersions.entrySet()) {
			SortedSet<Version> versions = new TreeSet<>();
			ComponentId component = entry.getKey();
			// A null version set is left out entirely rather than mapped to an empty set.
			if (entry.getValue() != null) {
				for (Version v : entry.getValue()) {
					// Both bounds are inclusive.
					if (component.getMinVersion().compareTo(v) <= 0 && component.getMaxVersion().compareTo(v) >= 0) {
						versions.add(v);
					}
				}
				filteredVersions.put(component, versions);
			}
		}
		return filteredVersions;
	}

	private static SortedSet<Version> parseVersions(ComponentId id, String... files) {
		SortedSet<Version> availableVersions = new TreeSet<>();
		// The version is digits and dots only. For example, "<id>-1.10.2.<format>" yields version
		// 1.10.2.
		String exp = ".*" + id + "-([0-9\\.]+)\\." + id.getFormat();
		for (String file : files) {
			availableVersions.add(new Version(StringUtils.firstMatchingGroup(file, exp)));
		}
		// Reached when the directory exists but holds no file ending in the component's format.
		if (availableVersions.isEmpty()) {
			throw new FentatraException("No versions of " + id + " available offline.");
		}
		return availableVersions;
	}
}
