/*
 * Builds a signed, zipped virtual-disk image from a configured payload. The constructor picks an
 * initrd builder for the payload type, checks that the app, db, logs and tls types are set, and
 * prepares the metadata. fuse then writes a gzipped initrd and wraps it in a bootable disk. It
 * signs the serialized metadata together with the uncompressed disk, and passes the metadata, the
 * gzipped disk, its CRC32 and the signature to ImageZipper, which writes to a stream opened by the
 * vault. Large payloads go through temporary files when a work directory is given; all others stay
 * in byte arrays.
 */
package com.fentatra.generator;

import com.fentatra.base.enums.DbType;
import com.fentatra.base.enums.LogsType;
import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.metadata.ImageMetadata;
import com.fentatra.base.port.Port;
import com.fentatra.base.port.PortName;
import com.fentatra.base.util.BusyIndicator;
import com.fentatra.base.util.ChecksumUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.IdUtils;
import com.fentatra.base.util.ParallelGZIPOutputStream;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.base.util.StopWatch;
import com.fentatra.base.util.TimeFormat;
import com.fentatra.generator.image.ImageZipper;
import com.fentatra.generator.image.SyslinuxDiskBuilder;
import com.fentatra.generator.image.target.Fusable;
import com.fentatra.generator.image.archive.InitrdBuilder;
import com.fentatra.generator.jar.app.JavaAppGenerator;
import com.fentatra.generator.dropwizard.DropwizardGenerator;
import com.fentatra.generator.springboot.SpringBootConfigGenerator;
import com.fentatra.generator.play.config.PlayGenerator;
import com.fentatra.generator.tomcat.TomcatComponent;
import com.fentatra.generator.tomee.TomeeComponent;
import com.fentatra.generator.payload.binary.GenericLauncher;
import com.fentatra.generator.payload.binary.archive.revel.RevelLauncher;
import com.fentatra.generator.image.archive.nodejs.NodejsComponent;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;
import com.fentatra.generator.config.FentatraConfig;
import com.fentatra.generator.image2.FileImage;
import com.fentatra.generator.image2.Image;
import com.fentatra.generator.image2.ConfiguredImage;
import com.fentatra.generator.spec.GeneratorSettings;
import com.fentatra.generator.vault.ImageVault;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.util.FileDisk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance is bound to one configuration. Each fuse call generates a new image ID, but every
 * call reuses the one metadata object built in the constructor, which serializeMetadata changes in
 * place before writing it out.
 */
public class ImageFuser {
    private static final Logger logger = LoggerFactory.getLogger(ImageFuser.class);

    /**
     * The metadata of the Image.
     */
    public final ImageMetadata metadata;

    /**
     * The context passed to the Payload builder.
     */
    private final Fusable context;

    /**
     * The components and their contents to include in Image.
     */
    private final ComponentInventory layout;

    /**
     * The vault to store the generated Image in.
     */
    private final ImageVault vault;

    /**
     * Generator's private key for signing Image.
     */
    private final PrivateKey privateKey;

    /**
     * The target Payload and how to run the Image.
     */
    private final ConfiguredImage config;

    /**
     * Builder for the Payload part of the Image.
     */
    private final InitrdBuilder initrdBuilder;

    /**
     * The virtual disk builder used to generate the final Image.
     */
    private final SyslinuxDiskBuilder virtualDisk;

    /**
     * Constructs a new Image fuser with the specified parameters.
     *
     * @param context The context passed to the Payload builder.
     * @param layout The components and their contents to include in Image.
     * @param vault The vault to store the generated Image in.
     * @param privateKey Generator's private key for signing Image.
     * @param config The target Payload and how to run the Image.
     */
    public ImageFuser(Fusable context, ComponentInventory layout, ImageVault vault, PrivateKey privateKey, ConfiguredImage config) {
        this.context = context;
        this.layout = layout;
        this.vault = vault;
        this.privateKey = privateKey;
        this.config = config;

        // The disk builder is created first because its artifact is the single extra component
        // passed to every initrd builder below.
        this.virtualDisk = new SyslinuxDiskBuilder(layout, config);
        List<ComponentArchive> components = Collections.<ComponentArchive>singletonList(virtualDisk.artifact);
        // Grails, JHipster and Spring Boot payloads share one builder. Any type without a case
        // here raises a bug exception rather than a user-facing error.
        switch (this.config.payload.getType()) {
            case GRAILS:
            case JHIPSTER:
            case SPRINGBOOT:
                initrdBuilder = new SpringBootConfigGenerator(context, layout, this.config, components);
                break;
            case JAR:
                initrdBuilder = new JavaAppGenerator<>(context, layout, this.config, components);
                break;
            case PLAY:
                initrdBuilder = new PlayGenerator<>(context, layout, this.config, components);
                break;
            case TOMCAT:
                initrdBuilder = new TomcatComponent<>(context, layout, this.config, components);
                break;
            case TOMEE:
                initrdBuilder = new TomeeComponent(context, layout, this.config, components);
                break;
            case LINUX_X64:
                initrdBuilder = new GenericLauncher<>(context, layout, this.config, components);
                break;
            case NODEJS:
                initrdBuilder = new NodejsComponent(context, layout, this.config, components);
                break;
            case DROPWIZARD:
                initrdBuilder = new DropwizardGenerator(context, layout, this.config, components);
                break;
            case REVEL:
                initrdBuilder = new RevelLauncher(context, layout, this.config, components);
                break;
            default:
                throw new FentatraBugException("Unable to fuse Image for unknown Payload type: " + this.config.payload.getType());
        }
        // configure runs before the setting checks below and before getComponents is read for the
        // metadata, so the component list reflects the configured builder.
        initrdBuilder.configure();

        // The checks run in a fixed order and only the first missing setting is reported.
        // validateAppType is reached only when all four types are set.
        if (config.appType == null) {
            throw new FentatraException("app.type has not been set");
        } else if (config.dbType == null) {
            throw new FentatraException("db.type has not been set");
        } else if (config.logsType == null) {
            throw new FentatraException("logs.type has not been set");
        } else if (config.tlsType == null) {
            throw new FentatraException("tls.type has not been set");
        } else {
            config.validateAppType();
        }
        // This metadata is only partly filled here; the ID, timestamp, disk size and database
        // default are added per fuse call by serializeMetadata.
        this.metadata = buildMetadata(config, initrdBuilder.getComponents());
    }

    /**
     * Fuses the Image from the Payload. Large Payloads are processed through temporary files in the specified working
     * directory instead of in RAM.
     *
     * @param workDir The working directory for temporary files, or {@code null} to keep everything in RAM.
     * @return The generated Image.
     */
    public final Image fuse(File workDir) {
        logger.info("Fusing Image for " + config.payload.getName() + " (" + config.payload.getType() + ")" + (config.isDebugEnabled() ? " (debug mode)" : "") + " ...");
        BusyIndicator busyIndicator = new BusyIndicator();
        busyIndicator.start();

        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        // The fresh ID names the temporary files and the vault entry for this call only.
        final String imageId = IdUtils.generateGloballyUniqueId("ba");
        // The same Date goes to the initrd writer and into the metadata, so both carry one
        // timestamp.
        final Date utc = new Date();

        try {
            logMemoryUsage();
            // Payloads above 128 MB are processed on disk instead of in RAM
            if (workDir != null && config.payload.getSize() > 128 * 1024 * 1024) {
                // With a work directory, a 200 MB payload takes this branch, while a 100 MB
                // payload, or any payload when workDir is null, uses the in-memory branch.
                File genDir = new File(workDir, "Generator");
                ShellUtils.mkdir(genDir);
                // The three files are declared outside the try so that the finally block can
                // delete whichever of them were created.
                File initrd = null;
                File vImage = null;
                File vImageGz = null;
                try {
                    initrd = new File(genDir, imageId + ".initrd.gz");
                    logger.trace("Start RAM");
                    ParallelGZIPOutputStream initrdOutput = new ParallelGZIPOutputStream(new BufferedOutputStream(new FileOutputStream(initrd), 256 * 1024));
                    initrdBuilder.write(imageId, utc, initrdOutput);
                    logMemoryUsage();

                    logger.trace("Start Virtual");
                    vImage = new File(genDir, imageId + ".virtual");
                    BufferedInputStream initrdInput = new BufferedInputStream(new FileInputStream(initrd), 256 * 1024);
                    // The compressed initrd length, not the payload size, feeds the disk size
                    // computation.
                    long initrdLength = initrd.length();
                    RandomAccessFile vImageFile = null;
                    BlockDevice device = null;
                    try {
                        // The boot config is rendered before the disk is created because its byte
                        // length, together with the initrd length, gives the disk size. That size
                        // is stored on the builder and later copied into metadata.size.
                        byte[] bootData = virtualDisk.renderConfig();
                        virtualDisk.diskSize = virtualDisk.computeDiskSize(initrdLength, bootData.length);
                        device = FileDisk.create(vImage, virtualDisk.diskSize);
                        virtualDisk.writeFiles(device, bootData, initrdInput);
                        // The block device is closed before the same file is reopened through
                        // RandomAccessFile for raw byte access.
                        device.close();

                        // Rewrite the first 5 MB of the disk image after patching them
                        vImageFile = new RandomAccessFile(vImage, "rw");
                        // The first 5 MB (5,242,880 bytes) are read into memory, patched by
                        // installBootLoader, then written back over the same region after seeking
                        // to offset 0.
                        byte[] header = new byte[5 * 1024 * 1024];
                        vImageFile.read(header);
                        SyslinuxDiskBuilder.installBootLoader(header);
                        vImageFile.seek(0L);
                        vImageFile.write(header);
                    } catch (IOException exception) {
                        // Disk IO failures here become bug exceptions, unlike the outer handler,
                        // which reports a FentatraException.
                        throw new FentatraBugException("Unable to fuse disk image", exception);
                    } finally {
                        IOUtils.close(vImageFile);
                        IOUtils.close(initrdInput);
                        if (device != null) {
                            device.close();
                        }
                    }

                    // The disk is gzipped into a third file, and the uncompressed disk file is
                    // kept because the signature is computed over it.
                    vImageGz = new File(genDir, imageId + ".virtual.gz");
                    ParallelGZIPOutputStream vImageGzOutput = new ParallelGZIPOutputStream(new BufferedOutputStream(new FileOutputStream(vImageGz), 256 * 1024));
                    IOUtils.copy(vImage, vImageGzOutput);
                    logMemoryUsage();

                    logger.trace("Start Signature");
                    byte[] metadata = serializeMetadata(imageId, utc);
                    byte[] signatureBytes;
                    // The signature covers the uncompressed disk, not the gzipped copy stored in
                    // the image.
                    try (InputStream vImageInput = new BufferedInputStream(new FileInputStream(vImage), 256 * 1024)) {
                        signatureBytes = sign(metadata, vImageInput);
                    }
                    logMemoryUsage();

                    logger.trace("Start Image");
                    // The CRC32 comes from a separate full read of the gzipped file, and the
                    // zipper writes into a stream the vault opens for this image ID.
                    ImageZipper.fuse(imageId, metadata, new BufferedInputStream(new FileInputStream(vImageGz), 256 * 1024), vImageGz.length(), ChecksumUtils.crc32(new FileInputStream(vImageGz)), signatureBytes, vault.openImageStream(imageId));
                } finally {
                    // All temporary files are deleted whether zipping succeeded or threw.
                    ShellUtils.deleteFile(initrd);
                    ShellUtils.deleteFile(vImage);
                    ShellUtils.deleteFile(vImageGz);
                }
            } else {
                logger.trace("Start RAM");
                // Preallocate 20 MB for the initrd
                ByteArrayOutputStream initrdOutput = new ByteArrayOutputStream(20 * 1024 * 1024);
                // The initrd is gzipped straight into the in-memory buffer.
                initrdBuilder.write(imageId, utc, new ParallelGZIPOutputStream(initrdOutput));
                logMemoryUsage();

                logger.trace("Start Virtual");
                // In memory, createImage performs the sizing, writing and boot-loader steps in one
                // call, taking the compressed length from the buffer size.
                byte[] vImageBytes = virtualDisk.createImage(new ByteArrayInputStream(initrdOutput.toByteArray()), initrdOutput.size());
                logMemoryUsage();

                logger.trace("Start Signature");
                byte[] metadata = serializeMetadata(imageId, utc);
                // As in the disk branch, the metadata bytes are signed first and the uncompressed
                // disk second.
                byte[] signatureBytes = sign(metadata, new ByteArrayInputStream(vImageBytes));
                logMemoryUsage();

                logger.trace("Start Image");
                ByteArrayOutputStream vImageGzBytesOutput = new ByteArrayOutputStream();
                // Here compression happens after signing. The result is the same as in the disk
                // branch because both sign the uncompressed bytes.
                IOUtils.copy(vImageBytes, new ParallelGZIPOutputStream(vImageGzBytesOutput));
                byte[] vImageGzBytes = vImageGzBytesOutput.toByteArray();

                ImageZipper.fuse(imageId, metadata, new ByteArrayInputStream(vImageGzBytes), vImageGzBytes.length, ChecksumUtils.crc32(vImageGzBytes), signatureBytes, vault.openImageStream(imageId));
            }
            logMemoryUsage();

            // The output directory is refreshed before the new file is looked up by its imageId +
            // ".fentatra" name.
            vault.refresh();

            // The image file path is built from the vault directory and the image ID, which is why
            // the vault is refreshed just before.
            File imageFile = new File(vault.dir.getPath() + "/" + imageId + ".fentatra");
            Image image = new FileImage(imageFile);

            stopWatch.stop();
            // The size is shown in KB by integer division, for example 1,536,000 bytes shows as
            // 1500 K.
            logger.info("Image fused in " + TimeFormat.format(stopWatch.getTotalTimeMillis()) + " (" + (image.getSize() / 1024L) + " K) -> " + image);
            return image;
        } catch (IOException exception) {
            // IO failures from either branch are wrapped with their message. Bug exceptions from
            // the inner steps pass through unchanged.
            throw new FentatraException("Unable to fuse image: " + exception.getMessage(), exception);
        } finally {
            // The busy indicator is stopped on every exit path, including exceptions.
            busyIndicator.stop();
        }
    }

    /**
     * A garbage collection is forced before sampling so that "used" mostly counts live objects. It
     * runs on every call, even when trace logging is off. Values are whole MB, for example
     * 300,000,000 bytes used logs as 286.
     */
    private static void logMemoryUsage() {
        System.gc();
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        long used = total - free;
        logger.trace("Heap usage: " + used / (1024 * 1024) + " of " + total / (1024 * 1024) + "M");
    }

    /**
     * Serialize metadata file to JSON byte array.
     *
     * @param imageId The Image ID.
     * @param utc The UTC timestamp for the Image.
     *
     * @return The serialized metadata in JSON format.
     */
    private byte[] serializeMetadata(String imageId, Date utc) {
        // Runs on each fuse call after the disk step, since it reads virtualDisk.diskSize. It
        // overwrites the version with the config coordinates' version and defaults a null database
        // type to NONE.
        metadata.version = config.coordinates.getVersion();
        metadata.database.type = config.dbType == null ? DbType.NONE : config.dbType;
        metadata.id = imageId;
        metadata.generated.utc = utc;
        metadata.size = virtualDisk.diskSize;

        ByteArrayOutputStream metadataOutput = new ByteArrayOutputStream();
        // Because of NON_NULL inclusion, every null field of the metadata is omitted from the
        // JSON, not only payload.file.
        ObjectMapper mapper = new ObjectMapper();
        // Null fields are left out of the JSON, so payload.file is absent unless this is a live
        // image.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            mapper.writeValue(metadataOutput, metadata);
        } catch (IOException exception) {
            throw new FentatraBugException("Unable to create Image metadata", exception);
        }
        // These exact bytes are both signed and stored, so the signature matches the stored
        // metadata byte for byte.
        return metadataOutput.toByteArray();
    }

    /**
     * Signs the specified metadata JSON and image blob with the generator's private key.
     *
     * @param metadata The metadata JSON.
     * @param imageInput The image blob.
     *
     * @return The generated signature.
     */
    private byte[] sign(byte[] metadata, InputStream imageInput) {
        try {
            // SHA512withRSA needs an RSA private key. A verifier must feed the metadata bytes
            // first and then the image bytes, in the same order used here.
            Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initSign(privateKey);
            signature.update(metadata);
            // The image is streamed in 8 KB chunks, so the whole disk never has to sit in one
            // array here. The stream is not closed by this method.
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = imageInput.read(buffer)) != -1) {
                signature.update(buffer, 0, bytesRead);
            }
            return signature.sign();
        } catch (IOException exception) {
            // IO and security failures both surface as bug exceptions with the same message.
            throw new FentatraBugException("Unable to sign Image", exception);
        } catch (GeneralSecurityException exception) {
            throw new FentatraBugException("Unable to sign Image", exception);
        }
    }

    /**
     * Builds metadata file to be stored as JSON in Image.
     *
     * @return The built metadata stored inside Image.
     */
    private static ImageMetadata buildMetadata(GeneratorSettings source, Collection<ComponentArchive> components) {
        // A fresh metadata object is built from the settings, and the components come from the
        // configured initrd builder.
        ImageMetadata metadata = new ImageMetadata();
        metadata.owner = source.getImageCoordinates().getOwner();
        metadata.name = source.getImageCoordinates().getName();
        // A null coordinates version leaves ImageMetadata's own default in place.
        // serializeMetadata later overwrites it with the config's version.
        if (source.getImageCoordinates().getVersion() != null) {
            metadata.version = source.getImageCoordinates().getVersion();
        }
        metadata.generated.fentatra = FentatraConfig.VERSION;
        metadata.payload.name = source.getPayload().getName();
        // The absolute payload path is recorded only for live images. Otherwise it stays null and is
        // omitted from the JSON.
        metadata.payload.file = source.isLive() ? source.getPayload().getFile().getAbsolutePath() : null;
        metadata.payload.type = source.getPayload().getType();
        metadata.payload.checksum = source.getPayload().getChecksum();
        metadata.payload.port = source.getPayloadPort();
        metadata.payload.path = source.getPayloadPath();
        metadata.live = source.isLive();
        metadata.database.type = source.getDbType();
        // A missing logs type is recorded as NONE. The database type is copied as is here and
        // defaulted later in serializeMetadata.
        metadata.logs.type = source.getLogsType() == null ? LogsType.NONE : source.getLogsType();
        metadata.platforms = Arrays.asList(source.getPlatformTypes());

        // A TreeMap keeps the ports in PortName order, giving a stable JSON layout between runs.
        metadata.ports = new TreeMap<>();
        for (PortName portName : source.getPorts().keySet()) {
            ImageMetadata.PortMetadata portMetadata = new ImageMetadata.PortMetadata();
            Port port = source.getPorts().get(portName);
            portMetadata.number = port.getNumber();
            portMetadata.protocol = port.getProtocol();
            portMetadata.restriction = port.getRestriction();
            metadata.ports.put(portName, portMetadata);
        }

        metadata.healthcheck.enabled = source.isHealthcheckEnabled();
        metadata.healthcheck.port = source.getHealthcheckPort();
        metadata.healthcheck.path = source.getHealthcheckPath();
        metadata.healthcheck.timeout = source.getHealthcheckTimeout();
        metadata.debug.enabled = source.isDebugEnabled();
        metadata.debug.wait = source.isDebugWait();
        metadata.strace.enabled = source.isStraceEnabled();
        metadata.tmp = source.getTmpSpace();

        // Components are keyed by componentId in sorted order. If two archives share an ID, the
        // later one's version wins.
        metadata.components = new TreeMap<>();
        for (ComponentArchive component : components) {
            metadata.components.put(component.componentId, component.version);
        }

        metadata.linux.args = source.getLinuxArgs();

        // The JVM arguments, main class, main arguments and JMX flag are all read from the auth
        // settings object.
        metadata.jvm.args = source.getAuthSettings().getJvmArgs();
        metadata.jvm.mainClass = source.getAuthSettings().getMainClass();
        metadata.jvm.mainArgs = source.getAuthSettings().getMainArgs();
        metadata.jvm.jmx.enabled = source.getAuthSettings().isJmxEnabled();
        return metadata;
    }
}
