/*
 * Produces a bootable FAT16 disk image in memory from a Linux component archive, a rendered
 * syslinux config and an initrd stream. The constructor pulls the kernel and its license out of
 * the component's tar.gz. createImage then sizes a RAM disk, formats it and writes the files
 * through writeFiles, copies the device contents into a byte array, and finally patches boot code
 * and LDLINUX.SYS locations into that array with installBootLoader. The patching runs on the raw
 * bytes copied out after the filesystem is closed. createImage also leaves the computed size in
 * the public diskSize field.
 */
package com.fentatra.generator.image;

import com.fentatra.base.exception.FentatraBugException;
import com.fentatra.base.types.ComponentId;
import com.fentatra.base.util.ByteArrayUtils;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.Template;
import com.fentatra.base.util.ZipUtils;
import com.fentatra.generator.inventory.ComponentArchive;
import com.fentatra.generator.inventory.ComponentInventory;
import com.fentatra.generator.spec.GeneratorSettings;

import de.waldheinz.fs.BlockDevice;
import de.waldheinz.fs.fat.FatFile;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatLfnDirectory;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.RamDisk;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class SyslinuxDiskBuilder {
    private static final byte[] bootSector = IOUtils.copyToByteArray("generator/syslinux/bs.bin");
    private static final byte[] menuConfig = IOUtils.copyToByteArray("generator/syslinux/menu.lst");
    private static final byte[] syslinuxText = IOUtils.copyToByteArray("generator/syslinux/syslinux.txt");
    private static byte[] ldlinux = IOUtils.copyToByteArray("generator/syslinux/ldlinux.sys");

    public final ComponentArchive artifact;
    private final String linuxArgs;
    private final byte[] kernelImage;
    private final byte[] license;

    public long diskSize;

    public SyslinuxDiskBuilder(ComponentInventory componentInventory, GeneratorSettings spec) {
        this.artifact = componentInventory.getComponent(ComponentId.LINUX, spec.getComponentVersions().get(ComponentId.LINUX));
        this.linuxArgs = spec.getLinuxArgs();
        // The artifact file is read twice, once for each extracted entry; a missing entry yields
        // null, which the check below turns into an exception naming the version and checksum.
        this.kernelImage = ZipUtils.untarGzSingleEntryToByteArray(IOUtils.copyToByteArray(this.artifact.file), "bzImage");
        this.license = ZipUtils.untarGzSingleEntryToByteArray(IOUtils.copyToByteArray(this.artifact.file), "LICENSE");
        if (kernelImage == null || license == null) throw new FentatraBugException("Invalid linux artifact: " + this.artifact.version + " (" + ByteArrayUtils.toHex(this.artifact.checksum) + ")");
    }

    // Builds a bootable FAT16 disk image containing syslinux, the kernel and the given initrd
    public final byte[] createImage(InputStream initrdInputStream, long initrdSize) {
        try {
            byte[] configBytes = renderConfig();
            // The size is the sum of the file sizes plus slack (see computeDiskSize); the int cast
            // on the next line requires it to stay below 2 GiB.
            diskSize = computeDiskSize(initrdSize, configBytes.length);

            BlockDevice blockDevice = new RamDisk((int) diskSize);

            writeFiles(blockDevice, configBytes, initrdInputStream);

            // The whole device, boot sector included, is copied out so that installBootLoader can
            // edit absolute byte offsets.
            byte[] image = new byte[(int) blockDevice.getSize()];
            blockDevice.read(0, ByteBuffer.wrap(image));

            blockDevice.close();

            installBootLoader(image);

            return image;
        } catch (IOException e) {
            throw new FentatraBugException("Unable to fuse disk image", e);
        } finally {
            // The initrd stream is closed whether or not the image was built.
            IOUtils.close(initrdInputStream);
        }
    }

    public byte[] renderConfig() {
        return Template.process("generator/syslinux/syslinux.cfg.template", linuxArgs).getBytes(StandardCharsets.UTF_8);
    }

    public void writeFiles(BlockDevice blockDevice, byte[] configBytes, InputStream initrdInputStream) throws IOException {
        FatFileSystem fatFileSystem = SuperFloppyFormatter.get(blockDevice).setFatType(FatType.FAT16).setOemName("SYSLINUX").setVolumeLabel("FENTATRA").format();
        FatLfnDirectory rootDirectory = fatFileSystem.getRoot();
        // installBootLoader later finds LDLINUX.SYS by its content rather than its name, so these
        // bytes must be written unchanged.
        rootDirectory.addFile("LDLINUX.SYS").getFile().write(0, ByteBuffer.wrap(ldlinux));
        rootDirectory.addFile("SYSLINUX.CFG").getFile().write(0, ByteBuffer.wrap(configBytes));
        rootDirectory.addFile("SYSLINUX.TXT").getFile().write(0, ByteBuffer.wrap(syslinuxText));

        FatLfnDirectory efiDirectory = rootDirectory.addDirectory("EFI").getDirectory();
        FatLfnDirectory bootDirectory = efiDirectory.addDirectory("BOOT").getDirectory();
        // The kernel is stored at the default UEFI removable-media path for x64, next to its
        // license.
        FatLfnDirectoryEntry bzImage = bootDirectory.addFile("BOOTX64.EFI");
        bzImage.getFile().write(0, ByteBuffer.wrap(kernelImage));
        FatLfnDirectoryEntry licenseFile = bootDirectory.addFile("LICENSE");
        licenseFile.getFile().write(0, ByteBuffer.wrap(license));

        FatLfnDirectory bootDir = rootDirectory.addDirectory("boot").getDirectory();
        FatLfnDirectory grubDir = bootDir.addDirectory("grub").getDirectory();

        FatLfnDirectoryEntry menuConfigFile = grubDir.addFile("menu.lst");
        menuConfigFile.getFile().write(0, ByteBuffer.wrap(menuConfig));

        FatLfnDirectoryEntry initrdFile = rootDirectory.addFile("initrd.gz");
        FatFile initrdContent = initrdFile.getFile();
        int fileOffset = 0;
        // The initrd is copied in 4 MiB chunks; fileOffset advances by each read's count, so a
        // short read of 1000 bytes places the next chunk at offset 1000.
        byte[] buffer = new byte[4194304];

        int bytesRead;
        while ((bytesRead = initrdInputStream.read(buffer)) != -1) {
            initrdContent.write(fileOffset, ByteBuffer.wrap(buffer, 0, bytesRead));
            fileOffset += bytesRead;
        }
        initrdContent.flush();

        // Closing the filesystem writes its pending metadata to the device before createImage
        // reads the bytes back.
        fatFileSystem.close();
    }

    /**
     * Sets byte 1 and copies the boot code in from offset 90. It then finds LDLINUX.SYS by
     * checking the first 28 bytes at each 512-byte step.
     */
    public static void installBootLoader(byte[] diskImage) {
        diskImage[1] = 0x58;
        System.arraycopy(bootSector, 0, diskImage, 90, bootSector.length);

        int sectorSize = 512;

        // Scanning starts at sector 1, which skips the boot sector. The first sector whose first
        // 28 bytes match is used, and copyOfRange zero-pads any read that runs past the end of the
        // image.
        byte[] ldlinuxSignature = Arrays.copyOf(ldlinux, 28);
        // locate ldlinux.sys on disk by its first bytes
        for (int offset = sectorSize; offset < diskImage.length; offset += sectorSize) {
            byte[] fragmentInThisSector = Arrays.copyOfRange(diskImage, offset, offset + ldlinuxSignature.length);
            if (Arrays.equals(ldlinuxSignature, fragmentInThisSector)) {
                // This is the sector index of the match; for example, offset 32768 gives sector
                // 64.
                int ldlinuxSector = offset / sectorSize;

                // The sector is stored little-endian in two bytes, so sector 64 writes 0x40 and
                // then 0x00.
                diskImage[282] = (byte) (ldlinuxSector);
                diskImage[283] = (byte) (ldlinuxSector >> 8);

                // The checksum field is zeroed before the sum below so that its old contents do
                // not affect the new checksum.
                diskImage[offset + 0x28 + 0] = 0;
                diskImage[offset + 0x28 + 1] = 0;
                diskImage[offset + 0x28 + 2] = 0;
                diskImage[offset + 0x28 + 3] = 0;

                // These write further 16-bit little-endian sector numbers into the file, each one
                // derived from ldlinuxSector by a fixed offset.
                diskImage[offset + 0x1e2] = (byte) (ldlinuxSector + 0x01);
                diskImage[offset + 0x1e3] = (byte) ((ldlinuxSector + 0x01) >> 8);

                diskImage[offset + 0x3760] = (byte) (ldlinuxSector + 0x3e);
                diskImage[offset + 0x3761] = (byte) ((ldlinuxSector + 0x3e) >> 8);

                diskImage[offset + 0x3768] = (byte) (ldlinuxSector + 0x3f);
                diskImage[offset + 0x3769] = (byte) ((ldlinuxSector + 0x3f) >> 8);

                // The copy is taken after patching, so the checksum covers the updated bytes; the
                // loop reads 31744 bytes, so ldlinux.sys must be at least that long.
                byte[] image = Arrays.copyOfRange(diskImage, offset, offset + ldlinux.length);

                int checksum = 0x3eb202fe;

                // Each little-endian 32-bit word is subtracted from the seed; the result wraps in
                // 32 bits.
                for (int i = 0; i < 31 * 1024; i += 4) {
                    checksum -= ((image[i] & 0xff) + ((image[i + 1] & 0xff) << 8) + ((image[i + 2] & 0xff) << 16) + ((image[i + 3] & 0xff) << 24));
                }

                // Adding 2^32 turns a negative int into its unsigned value, so -1 becomes
                // 0xFFFFFFFF; for a non-negative checksum the extra bit lies above the 32 bits
                // kept below.
                long checksumLong = 0x100000000L + checksum;

                // The result is written little-endian into the field that was zeroed earlier.
                diskImage[offset + 0x28 + 0] = (byte) (checksumLong & 0xff);
                diskImage[offset + 0x28 + 1] = (byte) ((checksumLong >> 8) & 0xff);
                diskImage[offset + 0x28 + 2] = (byte) ((checksumLong >> 16) & 0xff);
                diskImage[offset + 0x28 + 3] = (byte) ((checksumLong >> 24) & 0xff);

                return;
            }
        }
        // This is reached only when no sector starts with the ldlinux.sys signature.
        throw new FentatraBugException("Unable to install boot loader");
    }

    /**
     * Rounds the summed file sizes up to whole MiB and adds 2 MiB. For example, 3,500,000 bytes is
     * about 3.34 MiB, which rounds up to 4 and yields 6 MiB, or 6,291,456 bytes.
     */
    public long computeDiskSize(long initrdSize, long configSizes) {
        long bytesNeeded = ldlinux.length
                + initrdSize
                + syslinuxText.length
                + kernelImage.length
                + license.length
                + menuConfig.length
                + configSizes
                ;
        long bytesNeededMBs = (long) Math.ceil(1.0 * bytesNeeded / 1048576);
        return (bytesNeededMBs + 2) * 1048576L;
    }
}
