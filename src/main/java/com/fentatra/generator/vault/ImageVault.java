/*
 * Keeps a local directory of .fentatra image archives and syncs it with a remote vault reached
 * through a VaultClient. Local images are loaded lazily into a map sorted by coordinates. Each
 * call to loadImages rebuilds that map, and storeImage and removeLocal call it again through
 * refresh after they change the directory. Remote presence comes from client.getApps(), which
 * resolve and resolveVersion combine with local presence to turn a user string into coordinates.
 * push encrypts an image with a key from startUpload and sends it as parallel parts that
 * completeUpload confirms; pull downloads, decrypts and checks an RSA signature before saving.
 */
package com.fentatra.generator.vault;

import com.fentatra.base.coordinates.AppCoordinates;
import com.fentatra.base.coordinates.ImageCoordinates;
import com.fentatra.base.coordinates.Owner;
import com.fentatra.base.crypto.CryptoUtils;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.types.Proxy;
import com.fentatra.base.types.Version;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.DateUtils;
import com.fentatra.base.util.HttpUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ProgressBar;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StopWatch;
import com.fentatra.base.util.TimeFormat;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.app.AppRecord;
import com.fentatra.generator.image2.FileImage;
import com.fentatra.generator.image2.Image;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local store of .fentatra image files in dir, cached in memory by coordinates, alongside the
 * remote vault reached through client. Only images whose owner matches are pushed, pulled or
 * purged.
 */
public class ImageVault {
    public static final Logger log = LoggerFactory.getLogger(ImageVault.class);
    private final VaultClient client;
    public final Owner owner;
    private final Proxy proxy;
    private final boolean insecure;
    public final File dir;
    /**
     * Null until the first getImages or refresh; loadImages replaces the whole map instead of
     * updating it in place.
     */
    private SortedMap<ImageCoordinates, Image> images;

    public ImageVault(VaultClient client, Owner owner, Proxy proxy, boolean insecure, File dir) {
        this.client = client;
        this.owner = owner;
        this.proxy = proxy;
        this.insecure = insecure;
        this.dir = dir;
    }

    /**
     * Writes the stream to dir/<id>.fentatra, then rescans the whole directory so the new file
     * enters the cache, and returns a new FileImage for it rather than the cached instance.
     */
    private Image storeImage(String id, InputStream data) {
        ShellUtils.mkdir(dir);
        File file = new File(dir.getPath() + "/" + id + ".fentatra");
        try {
            IOUtils.copy(data, new FileOutputStream(file));
        } catch (IOException e) {
            throw new FentatraException("Unable to create Image: " + e.getMessage());
        }
        refresh();
        return new FileImage(file);
    }

    public final OutputStream openImageStream(String id) {
        ShellUtils.mkdir(dir);
        try {
            // The cache is not refreshed here, so the caller must close the stream and then call
            // refresh before the new image can be found or listed.
            return new BufferedOutputStream(new FileOutputStream(new File(dir.getPath() + "/" + id + ".fentatra")), 256 * 1024);
        } catch (FileNotFoundException e) {
            throw new FentatraException("Unable to create Image: " + e.getMessage());
        }
    }

    public final SortedSet<Image> listImages() {
        // A fresh copy ordered by Image's natural ordering, so callers may change it without
        // touching the cache.
        SortedSet<Image> set = new TreeSet<Image>();
        set.addAll(getImages().values());
        return set;
    }

    public final SortedSet<Image> listImagesOf(AppCoordinates appCoords, Version version) {
        SortedSet<Image> matchingImages = new TreeSet<Image>(listImages());
        for (Iterator<Image> it = matchingImages.iterator(); it.hasNext(); ) {
            Image image = it.next();
            // A null version keeps every version of the app; otherwise both the app and the exact
            // version must match.
            if (!image.getImageCoordinates().getAppCoordinates().equals(appCoords) ||
                    !(version == null || image.getImageCoordinates().getVersion().equals(version))) {
                it.remove();
            }
        }
        return matchingImages;
    }

    public final Image findImage(ImageCoordinates imageCoords) {
        if(imageCoords == null) return null;
        return getImages().get(imageCoords);
    }

    public final Image findImageByFingerprint(int fingerprint) {
        // Linear scan in coordinate order; the first image with that fingerprint wins, or null
        // when none has it.
        for (Image image : getImages().values()) {
            if (image.getMetadata().fingerprint() == fingerprint) return image;
        }
        return null;
    }

    public final void refresh() {
        loadImages();
    }

    private SortedMap<ImageCoordinates, Image> getImages() {
        if (images == null) loadImages();
        return images;
    }

    /**
     * Only readable regular files ending in .fentatra that are zip archives are read. A file that
     * FileImage cannot parse is logged and skipped, so one bad file does not abort the scan. If
     * two files carry the same coordinates, the later one in listFiles order replaces the earlier.
     */
    private void loadImages() {
        images = new TreeMap<ImageCoordinates, Image>();
        // A missing directory leaves an empty cache rather than failing.
        if (!dir.isDirectory()) return;
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public final boolean accept(File file) {
                if (file.isFile() && file.canRead() && file.getName().endsWith(".fentatra") &&
                        ZipUtils.isZipFile(file)) return true;
                return false;
            }
        });
        // listFiles returns null on an I/O error, which also leaves the cache empty.
        if (files == null) return;
        for (File file : files) {
            try {
                FileImage image = new FileImage(file);
                images.put(image.getImageCoordinates(), image);
            } catch (Exception e) {
                log.warn("Unable to read Image: " + file.getAbsolutePath() + " (" + e.getMessage() + ")");
            }
        }
    }

    /**
     * Searches the vault's app records for a version whose stored image id equals imageId,
     * returning the first match or null; it does not look at local images.
     */
    public final ImageCoordinates findCoordinatesById(int imageId) {
        for (Map.Entry<AppCoordinates, AppRecord> appRecord : client.getApps().entrySet()) {
            for (Map.Entry<Version, Integer> imageRecord : appRecord.getValue().versions.entrySet()) {
                if (imageRecord.getValue().equals(imageId)) return new ImageCoordinates(appRecord.getKey(), imageRecord.getKey());
            }
        }
        return null;
    }

    public final boolean existsInVault(ImageCoordinates coords) {
        // Based only on the app records from client.getApps(), never on the local directory.
        AppRecord appRecord = client.getApps().get(coords.getAppCoordinates());
        if (appRecord != null && appRecord.versions.containsKey(coords.getVersion())) return true;
        return false;
    }

    /**
     * Parses s against this vault's owner. If validation fails and validExists is false, null is
     * returned; when validExists is true, parsing is tried anyway and the constructor decides.
     * With a version present, validExists turns the local and vault requirements into exceptions,
     * and without it the coordinates are returned unchecked. Without a version,
     * allowVersionResolution picks the latest version through resolveVersion; otherwise the result
     * is null, or an exception when validExists is true.
     */
    public final ImageCoordinates resolve(String s, boolean requireLocal, boolean requireVault, boolean validExists, boolean allowVersionResolution) {
        final ImageCoordinates coords;
        if ((ImageCoordinates.validate(s, owner) || validExists)) {
            coords = new ImageCoordinates(s, owner);
        } else {
            return null;
        }
        if (coords.getVersion() != null) { // Version is specified - easy, nothing to resolve
            if (validExists && !exists(coords))
                throw new FentatraException(coords + " doesn't exist => use fuse to create");
            if (validExists && requireLocal && !existsLocally(coords))
                throw new FentatraException(coords + " not found locally => pull from Fentatra Vault to get");
            if (validExists && requireVault && !existsInVault(coords))
                throw new FentatraException(coords + " not found in the Fentatra Vault => push to make it available");
            return coords;
        }
        if (allowVersionResolution) { // Version is not specified => auto-resolving latest Version of this Image
            Version version = resolveVersion(coords.getAppCoordinates(), requireLocal, requireVault, validExists);
            return new ImageCoordinates(coords.getAppCoordinates(), version);
        } else {
            if (validExists)
                throw new FentatraException("Incomplete coordinates: " + s + " => also specify the version, not just the app. Example: myapp:1.2.3");
        }
        return null;
    }

    /**
     * Picks the highest candidate version. Example: local has 1.0 and 1.2, the vault's last key is
     * 1.1, and no flag is set, giving 1.2. With requireVault the local images are ignored and 1.1
     * is returned; with requireLocal the vault version is ignored, giving 1.2. An app unknown to
     * the vault still resolves to its local version, unless requireVault left localVersion null.
     */
    private Version resolveVersion(AppCoordinates appCoordinates, boolean requireLocal, boolean requireVault, boolean validExists) {
        Version localVersion = null;

        if (!requireVault) { // Only perform local version resolution if not requireVault
            Set<ImageCoordinates> localCoords = getImages().keySet();
            for (ImageCoordinates imageCoordinates : localCoords) {
                if (imageCoordinates.getAppCoordinates().equals(appCoordinates))
                    localVersion = maxVersion(localVersion, imageCoordinates.getVersion());
            }
        }

        // requireLocal fails here, before the vault is queried, when no local image of the app
        // exists.
        if (requireLocal && localVersion == null) {
            if (validExists) throw new FentatraException("No Images found for " + appCoordinates + " => use fuse to create one");
            return null;
        }

        AppRecord appRecord = client.getApps().get(appCoordinates);
        if (appRecord == null) {
            if (localVersion == null) {
                if (validExists) throw new FentatraException("Unknown App: " + appCoordinates + " => log in to your Fentatra account, create it and try again");
                return null;
            } else {
                return localVersion;
            }
        }

        Version vaultVersion = null;

        // The vault candidate is the last key of the record's versions map; an empty map yields no
        // candidate.
        if (!requireLocal && !appRecord.versions.isEmpty()) vaultVersion = appRecord.versions.lastKey();

        if (localVersion == null && vaultVersion == null) {
            if (validExists) throw new FentatraException("No Images found for " + appCoordinates);
            return null;
        }

        return maxVersion(vaultVersion, localVersion);
    }

    /**
     * Either argument may be null; the result is null only when both are, and a tie returns left.
     */
    private static Version maxVersion(Version left, Version right) {
        if(left == null) return right;
        if(right == null) return left;
        if(left.compareTo(right) >= 0) return left;
        return right;
    }

    public final boolean existsLocally(ImageCoordinates coords) {
        return getImages().keySet().contains(coords);
    }

    public final boolean exists(ImageCoordinates coords) {
        if (existsLocally(coords) || existsInVault(coords)) return true;
        return false;
    }

    /**
     * Deletes every local image of the app, whatever its version. The file is taken before destroy
     * is called and removed afterwards, and the cache is rebuilt once at the end.
     */
    public final void removeLocal(AppCoordinates appCoords) {
        SortedSet<Image> images = listImagesOf(appCoords, null);
        log.info("Removing all locally available Images of " + appCoords + " ...");
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        for (Image image : images) {
            log.info("Removing Image " + image.getImageCoordinates() + " ...");
            File file = image.getFile();
            image.destroy();
            ShellUtils.deleteFile(file);
        }
        stopWatch.stop();
        log.info("Successfully removed all locally available Images of " + appCoords + " in " + TimeFormat.format(stopWatch.getTotalTimeMillis()));
        refresh();
    }

    /**
     * Refuses images of another owner or when offline, and skips images the vault already lists.
     * The startUpload reply supplies the AES key and a list of images the vault removed, which are
     * only logged. The whole file is read into memory and encrypted before upload.
     * FentatraExceptions pass through unchanged; any other failure is wrapped with the
     * coordinates.
     */
    public final void push(Image image) {
        if (image == null) throw new FentatraException("You must specify the Image to push");
        if (!image.getImageCoordinates().getOwner().equals(owner)) throw new FentatraException("You can only push your own Images to the Fentatra Vault.");
        if (!client.isOnline()) throw new FentatraException("You must be online to push => check your internet connection and try again.");
        if (existsInVault(image.getImageCoordinates())) {
            log.info(image.getImageCoordinates() + " already exists in the Fentatra Vault. No need to push.");
            return;
        }
        try {
            log.info("Pushing " + image.getImageCoordinates() + " ...");
            Map<String, Object> info = client.startUpload(image.getId(), image.getImageCoordinates(),
                    ByteArrayUtils.toHex(image.getSignature()), image.getSize(), DateUtils.toUtcDateTimeString(image.getGenerated()), image.getManifest());
            byte[] key = ByteArrayUtils.fromHex((String) info.get("key"));
            List<String> purged = (List<String>) info.get("purged");
            for (String uuid : purged) {
                log.warn("Removed " + uuid + " from Vault as it was full => upgrade to a larger plan to retain more Images");
            }

            // Encrypt the image with the key from the vault and upload it in parts
            byte[] imageBytes = IOUtils.copyToByteArray(image.getFile());
            byte[] encryptedBytes = CryptoUtils.aesEncrypt(imageBytes, key);
            uploadParts(image, encryptedBytes);
        } catch (FentatraException e) {
            throw e; // Just re-throw API exceptions
        } catch (Exception e) {
            throw new FentatraException("Unable to push " + image.getImageCoordinates(), e);
        }
    }

    // Uploads the image bytes in parts of 5 MB and has the vault verify the upload afterwards
    private void uploadParts(final Image image, final byte[] imageBytes) throws Exception {
        // Each part is sent to the vault with its length and MD5 hex, so requestUploadParts can
        // hand back one upload URL per part.
        final int partSize = 5 * 1024 * 1024;
        final List<byte[]> parts = ByteArrayUtils.split(imageBytes, partSize);
        final List<Map<String, Object>> partsInfo = new ArrayList<Map<String, Object>>();
        for (byte[] part : parts) {
            Map<String, Object> partInfo = new HashMap<String, Object>();
            partInfo.put("size", part.length);
            partInfo.put("md5", ByteArrayUtils.toHex(CryptoUtils.md5Digest(part)));
            partsInfo.add(partInfo);
        }
        Map<String, Object> partUrls = client.requestUploadParts(image.getId(), image.getImageCoordinates(), imageBytes.length, partsInfo);
        final List<String> urls = (List<String>) partUrls.get("partUrls");
        final ProgressBar progressBar = new ProgressBar(imageBytes.length);
        // Indexed by part position, so the list sent to completeUpload stays in part order however
        // the threads finish; each task writes only its own slot, and Future.get makes those
        // writes visible here.
        final String[] etags = new String[parts.size()];

        // Push the parts in parallel
        ExecutorService executor = Executors.newFixedThreadPool(4);
        final List<Future<?>> uploads = new ArrayList<Future<?>>();
        try {
            // Loops over the returned URLs rather than the parts, so the vault's URL count decides
            // how many parts are sent; partNumber is 1-based.
            for(int x = 0; x < urls.size(); x++) {
                final int index = x;
                final int partNumber = x + 1;
                final String md5 = (String) partsInfo.get(index).get("md5");

                uploads.add(executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        log.debug("Pushing " + image.getImageCoordinates() + " (part " + partNumber + "/" + urls.size() + ") ...");
                        etags[index] = HttpUtils.putWithProgress(progressBar, partNumber, urls.get(index), parts.get(index), md5, proxy, insecure);
                        log.debug("Pushed part " + partNumber + " -> " + etags[index]);
                    }
                }));
            }
            // No new tasks are accepted; waits up to 60 minutes for running uploads. The first part
            // that failed fails the push with its own message.
            executor.shutdown();
            if (!executor.awaitTermination(60, TimeUnit.MINUTES)) {
                throw new FentatraException("Unable to push " + image.getImageCoordinates() + " within 60 minutes");
            }
            for (Future<?> upload : uploads) {
                try {
                    upload.get();
                } catch (ExecutionException e) {
                    throw new FentatraException(e.getCause().getMessage(), e.getCause());
                }
            }
        } catch (Exception e) {
            // On any failure, running uploads are interrupted before the rethrow, so
            // completeUpload is reached only when every part has succeeded.
            executor.shutdownNow();
            throw e;
        }

        // Let the vault verify the upload when done
        log.info("Verifying " + image.getImageCoordinates() + " ...");
        // The vault receives the ETags in part order to check the upload.
        client.completeUpload(image.getId(), Arrays.asList(etags));
    }

    /**
     * An image already present locally is returned from the cache, before the owner and online
     * checks. Otherwise getImageDetails supplies the image id, download URL, AES key and RSA
     * public key. The decrypted archive must hold <id>.sig and <id>.manifest, plus the disk as
     * <id>.disk.gz, or as <id>.disk when the gzip lookup returns null. Only a verified archive is
     * written through storeImage, and any failure, a bad signature included, is wrapped as "Unable
     * to pull".
     */
    public final Image pull(ImageCoordinates imageCoords) {
        if (imageCoords == null) throw new FentatraException("You must specify the Image to pull");
        if (existsLocally(imageCoords)) {
            log.info(imageCoords + " already exists locally. No need to pull.");
            return findImage(imageCoords);
        }
        if (!imageCoords.getOwner().equals(owner)) throw new FentatraException("You can only pull your own Images from the Fentatra Vault.");
        if (!client.isOnline()) throw new FentatraException("You must be online to pull => check your internet connection and try again.");
        if (!existsInVault(imageCoords)) throw new FentatraException("Unknown Image: " + imageCoords);

        try {
            log.info("Pulling " + imageCoords + " ...");
            Map<String, Object> imageInfo = client.getImageDetails(imageCoords);
            String id = (String) imageInfo.get("id");
            String url = (String) imageInfo.get("url");
            byte[] key = ByteArrayUtils.fromHex((String) imageInfo.get("key"));
            byte[] publicKey = ByteArrayUtils.fromHex((String) imageInfo.get("publicKey"));

            byte[] encryptedBytes = HttpUtils.downloadWithProgress(url, proxy, insecure);
            log.info("Verifying " + imageCoords + " ...");
            byte[] imageBytes = CryptoUtils.aesDecrypt(encryptedBytes, key);
            byte[] signature = ZipUtils.unzipSingleEntryToByteArray(imageBytes, id + ".sig");
            byte[] manifest = ZipUtils.unzipSingleEntryToByteArray(imageBytes, id + ".manifest");
            byte[] compressedDisk = ZipUtils.unzipSingleEntryToByteArray(imageBytes, id + ".disk.gz");
            byte[] disk;
            if (compressedDisk == null) { // Uncompressed
                disk = ZipUtils.unzipSingleEntryToByteArray(imageBytes, id + ".disk");
            } else {
                disk = ZipUtils.gunzip(compressedDisk);
            }

            try {
                // The signature covers the manifest followed by the uncompressed disk, so the two
                // update calls must stay in this order.
                Signature verifier = Signature.getInstance("SHA512withRSA");
                verifier.initVerify(CryptoUtils.rsaPublicKey(publicKey));
                verifier.update(manifest);
                verifier.update(disk);
                if (!verifier.verify(signature)) throw new FentatraException("Invalid Image signature for: " + imageCoords);
            } catch (GeneralSecurityException e) {
                throw new FentatraBugException("Unable to verify Image signature", e);
            }

            return storeImage(id, new ByteArrayInputStream(imageBytes));
        } catch (Exception e) {
            throw new FentatraException("Unable to pull " + imageCoords, e);
        }
    }

    /**
     * Returns null when the vault has no record of the coordinates, and otherwise the client's
     * reply, which is passed through without being read.
     */
    public final Map<String, Object> purge(ImageCoordinates imageCoords) {
        if (!imageCoords.getOwner().equals(owner)) throw new FentatraException("You can only remove your own Images from the Fentatra Vault.");
        if (!client.isOnline()) throw new FentatraException("You must be online to run rm against the Fentatra Vault => check your internet connection and try again.");
        if (!existsInVault(imageCoords)) {
            log.info(imageCoords + " doesn't exist in the Fentatra Vault. No need to remove it.");
            return null;
        }
        try {
            log.info("Removing " + imageCoords + " from the Fentatra Vault ...");
            return client.purgeImage(imageCoords.getAppCoordinates(), imageCoords.getVersion());
        } catch (FentatraException e) {
            throw e; // Just re-throw API exceptions
        } catch (Exception e) {
            throw new FentatraException("Unable to purge " + imageCoords, e);
        }
    }

    /**
     * Passing a null version asks purgeImage to remove every image of the app; an app unknown to
     * the vault returns null without calling it.
     */
    public final Map<String, Object> purgeAll(AppCoordinates appCoords) {
        if (!appCoords.getOwner().equals(owner)) throw new FentatraException("You can only remove your own Images from the Fentatra Vault.");
        if (!client.isOnline()) throw new FentatraException("You must be online to run rm against the Fentatra Vault => check your internet connection and try again.");
        if (client.getApps().get(appCoords) == null) {
            log.info(appCoords + " doesn't exist in the Fentatra Vault. No need to remove its Images.");
            return null;
        }
        try {
            log.info("Removing all Images of " + appCoords + " from the Fentatra Vault ...");
            return client.purgeImage(appCoords, null);
        } catch (FentatraException e) {
            throw e; // Just re-throw API exceptions
        } catch (Exception e) {
            throw new FentatraException("Unable to remove all Images of " + appCoords, e);
        }
    }
}
