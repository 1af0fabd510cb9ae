/*
 * Tails an instance's boot log file on disk and hands each complete line to a LogsListener as an
 * info line. The byte offset read so far lives in position and is written to a sidecar .pos file
 * by savePosition. init reads that offset back, steps 4096 bytes earlier, and opens a
 * RandomAccessFile there, so a restart replays a little recent output rather than none. poll uses
 * the reader and buffer that init creates, so init must run before poll.
 */
package com.fentatra.client.core.devenv.local;

import com.fentatra.base.exception.FentatraException;
import com.fentatra.base.logs.AsyncLogs;
import com.fentatra.base.logs.LogsListener;
import com.fentatra.base.util.IOUtils;
import com.fentatra.base.util.ShellUtils;
import com.fentatra.generator.config.InstanceId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class BootLogs extends AsyncLogs {

    private final File logFile;
    private final File posFile;

    private long position;
    private RandomAccessFile reader;
    private ByteArrayOutputStream buffer;

    private BootLogs(final InstanceId instanceId, final File logFile, final File posFile) {
        super(instanceId.getId() + " Boot Logs");
        this.logFile = logFile;
        this.posFile = posFile;
    }

    /**
     * Creates the directory if needed and names both files from the instance id's string form: the
     * log as "<id>.logs" and its offset as "<id>.logs.pos".
     */
    public static BootLogs create(final File dir, final InstanceId instanceId) {
        ShellUtils.mkdir(dir);
        return new BootLogs(instanceId, new File(dir, instanceId + ".logs"), new File(dir, instanceId + ".logs.pos"));
    }

    public final String getLogFilePath() {
        try {
            return logFile.getCanonicalPath();
        } catch (final IOException e) {
            throw new FentatraException("Unable to get Logs for Instance", e);
        }
    }

    @Override
    protected final void init(final boolean parseErrorLogs, final LogsListener listener) throws Exception {
        if (posFile.isFile()) {
            final String posStr = IOUtils.copyToString(new FileInputStream(posFile));
            // The .pos content must parse as a long. A stored 10000 resumes at 5904. A stored 1000
            // would give -3096, which max clamps to 0.
            position = Math.max(0, Long.valueOf(posStr) - 4096);
        } else {
            position = 0;
        }

        // If the logs are stopped before the file appears, reader stays null here.
        reader = null;
        // Retries once a second until the log file exists or the logs are stopped; an interrupt
        // stops them.
        while (reader == null && isRunning()) {
            try {
                reader = new RandomAccessFile(logFile, "r");
                reader.seek(position);
            } catch (final FileNotFoundException e) {
                // wait 1s
                try {
                    Thread.sleep(1000);
                } catch (final InterruptedException e2) {
                    stop();
                }
            }
        }

        // buffer holds the bytes of a line not yet ended by LF, carried across poll calls.
        buffer = new ByteArrayOutputStream();
    }

    @Override
    protected final void poll(final boolean parseErrorLogs, final LogsListener listener) throws Exception {
        // read all new content
        if (logFile.length() > position) {
            int n;
            final byte[] b = new byte[4096];
            // Reads to end of file or until stopped. A trailing line without LF stays in buffer
            // until a later poll finds its LF. Splitting only on byte 10 keeps multi-byte UTF-8
            // characters whole, since that byte never occurs inside one.
            while (isRunning() && (n = reader.read(b)) != -1) {
                for (int i = 0; i < n; i++) {
                    switch (b[i]) {
                        case 10: // EOL (ignore CR)
                            listener.onInfoLine(buffer.toString("UTF-8"));
                            buffer.reset();
                            break;
                        // CR bytes are dropped, so CRLF files give the same lines as LF files.
                        case 13:
                            break;
                        default:
                            buffer.write(b[i]);
                            break;
                    }
                }
            }

            // The new offset is the reader's file pointer, so the next poll and savePosition
            // continue from the last byte read.
            position = reader.getFilePointer();
        }

        // wait half a sec
        if (parseErrorLogs) {
            try {
                Thread.sleep(500);
            } catch (final InterruptedException e) {
                stop();
            }
        } else {
            stop();
        }
    }

    @Override
    protected final void savePosition() throws Exception {
        // Overwrites the .pos file with the decimal offset and no newline, which is the form init
        // parses.
        try (final FileWriter fileWriter = new FileWriter(posFile)) {
            fileWriter.append(Long.toString(position));
        }
    }

    @Override
    protected final void closeReader() {
        IOUtils.close(reader);
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        // The comparison includes the mutable position, reader and buffer, so the result changes
        // as reading proceeds. RandomAccessFile and ByteArrayOutputStream do not override equals,
        // so those two fields compare by identity.
        final BootLogs bootLogs = (BootLogs) o;

        if (position != bootLogs.position) {
            return false;
        }
        if (!logFile.equals(bootLogs.logFile)) {
            return false;
        }
        if (!posFile.equals(bootLogs.posFile)) {
            return false;
        }
        if (reader != null ? !reader.equals(bootLogs.reader) : bootLogs.reader != null) {
            return false;
        }
        return buffer != null ? buffer.equals(bootLogs.buffer) : bootLogs.buffer == null;

    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = 31 * result + logFile.hashCode();
        result = 31 * result + posFile.hashCode();
        result = 31 * result + (int) (position ^ (position >>> 32));
        result = 31 * result + (reader != null ? reader.hashCode() : 0);
        result = 31 * result + (buffer != null ? buffer.hashCode() : 0);
        return result;
    }

}
