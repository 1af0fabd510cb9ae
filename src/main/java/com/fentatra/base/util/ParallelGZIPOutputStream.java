package com.fentatra.base.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * A gzip output stream that compresses blocks of 1 MiB on all processors at once. Each block is
 * deflated on its own, primed with the last 32 KiB of the block before it, and ends with a sync
 * flush; the last block finishes the deflate stream. The result is one ordinary gzip member, valid
 * once the stream is closed. Closing also closes the wrapped stream. Not thread-safe.
 */
public class ParallelGZIPOutputStream extends OutputStream {
    private static final int BLOCK_SIZE = 1024 * 1024;
    private static final int DICTIONARY_SIZE = 32 * 1024;
    private static final int THREADS = Runtime.getRuntime().availableProcessors();
    private static final ExecutorService executor = Executors.newFixedThreadPool(THREADS, runnable -> {
        Thread thread = new Thread(runnable, "ParallelGZIP");
        thread.setDaemon(true);
        return thread;
    });
    private static final byte[] HEADER = {0x1f, (byte) 0x8b, Deflater.DEFLATED, 0, 0, 0, 0, 0, 0, (byte) 0xff};

    private final OutputStream out;
    private final CRC32 crc = new CRC32();
    /**
     * Compressed blocks in input order, at most 2 per thread in flight.
     */
    private final Deque<Future<byte[]>> pending = new ArrayDeque<>();
    private byte[] block = new byte[BLOCK_SIZE];
    private int blockLength;
    private byte[] previousBlock;
    private long totalLength;
    private boolean closed;

    public ParallelGZIPOutputStream(OutputStream out) throws IOException {
        this.out = out;
        out.write(HEADER);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        crc.update(data, offset, length);
        totalLength += length;
        while (length > 0) {
            int n = Math.min(length, BLOCK_SIZE - blockLength);
            System.arraycopy(data, offset, block, blockLength, n);
            blockLength += n;
            offset += n;
            length -= n;
            if (blockLength == BLOCK_SIZE) {
                submitBlock(false);
            }
        }
    }

    /**
     * Writes the compressed blocks that are done; what is still being compressed stays pending.
     */
    @Override
    public void flush() throws IOException {
        while (!pending.isEmpty() && pending.peekFirst().isDone()) {
            writeOldest();
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            submitBlock(true);
            while (!pending.isEmpty()) {
                writeOldest();
            }
            writeIntLittleEndian((int) crc.getValue());
            writeIntLittleEndian((int) totalLength);
        } finally {
            out.close();
        }
    }

    private void submitBlock(boolean last) throws IOException {
        final byte[] input = block;
        final int inputLength = blockLength;
        final byte[] dictionary = previousBlock == null ? null : Arrays.copyOfRange(previousBlock, BLOCK_SIZE - DICTIONARY_SIZE, BLOCK_SIZE);
        pending.addLast(executor.submit(() -> deflate(input, inputLength, dictionary, last)));
        previousBlock = input;
        block = new byte[BLOCK_SIZE];
        blockLength = 0;
        if (pending.size() >= 2 * THREADS) {
            writeOldest();
        }
    }

    private static byte[] deflate(byte[] input, int inputLength, byte[] dictionary, boolean last) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try {
            if (dictionary != null) {
                deflater.setDictionary(dictionary);
            }
            deflater.setInput(input, 0, inputLength);
            ByteArrayOutputStream compressed = new ByteArrayOutputStream(inputLength / 2 + 64);
            byte[] buffer = new byte[64 * 1024];
            if (last) {
                deflater.finish();
                while (!deflater.finished()) {
                    compressed.write(buffer, 0, deflater.deflate(buffer));
                }
            } else {
                // A full output buffer means the sync flush may not be complete yet.
                int n;
                do {
                    n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
                    compressed.write(buffer, 0, n);
                } while (n == buffer.length);
            }
            return compressed.toByteArray();
        } finally {
            deflater.end();
        }
    }

    private void writeOldest() throws IOException {
        try {
            out.write(pending.removeFirst().get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while compressing", e);
        } catch (ExecutionException e) {
            throw new IOException("Unable to compress", e.getCause());
        }
    }

    private void writeIntLittleEndian(int value) throws IOException {
        out.write(new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)});
    }
}
