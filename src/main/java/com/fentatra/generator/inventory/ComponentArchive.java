/*
 * Pairs a component id and version with its archive file and that file's MD5 digest, which is read
 * once when the archive is built. Identity, hashing and ordering use only the id and version, so
 * two archives of the same release are equal even when their files or checksums differ.
 */
package com.fentatra.generator.inventory;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.types.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Fentatra component archive container.
 *
 */
public final class ComponentArchive implements Comparable {
	public final ComponentId componentId;
	public final Version version;
	public final File file;
	/**
	 * MD5 of the file contents, computed once in the constructor. A file that cannot be read makes
	 * construction fail with a FentatraException.
	 */
	public final byte[] checksum;

	public ComponentArchive(ComponentId componentId, Version version, File file) {
		this.componentId = componentId;
		this.version = version;
		this.file = file;
		// Try-with-resources closes the stream whether or not hashing succeeds. A missing or
		// unreadable file surfaces as an IOException, which is wrapped with the id and version in
		// the message.
		try (FileInputStream in = new FileInputStream(file)) {
			checksum = DigestUtils.md5(in);
		} catch (IOException e) {
			throw new FentatraException("Unable to calculate checksum for " + componentId + " " + version, e);
		}
	}

	@Override
	public final String toString() {
		return componentId.getId() + ':' + version;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ComponentArchive)) return false;
		ComponentArchive that = (ComponentArchive)o;
		return componentId == that.componentId && version.equals(that.version);
	}

	@Override
	public final int hashCode() {
		int hashCode = componentId.hashCode();
		hashCode = 31 * hashCode + version.hashCode();
		return hashCode;
	}

	@Override
	public final int compareTo(Object o) {
		// Orders by component id first, then by version. An argument that is not a
		// ComponentArchive throws ClassCastException.
		ComponentArchive that = (ComponentArchive)o;
		if (!componentId.equals(that.componentId)) {
			return componentId.compareTo(that.componentId);
		} else if (!version.equals(that.version)) {
			return version.compareTo(that.version);
		} else {
			return 0;
		}
	}
}
