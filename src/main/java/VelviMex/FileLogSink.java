package VelviMex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Log sink writing to the file named by Logfile. A file that reaches MaxLogFileSize is renamed
 * with the date and time appended to its name and a new file is begun; of the renamed files the
 * oldest are deleted so that at most MaxLogFileCount files remain (-1: no limit).
 */
public class FileLogSink extends LogSink {

    private final File file;
    private final long maxSize;
    private final int maxCount;

    public FileLogSink(String path, int logLevel, long maxSize, int maxCount) {
        super(null);
        // Absolute, so getParentFile in rotate has a directory even for a bare file name.
        file = new File(path).getAbsoluteFile();
        level = logLevel;
        this.maxSize = maxSize;
        this.maxCount = maxCount;
    }

    /**
     * A size such as "100MB", "10 MB", "512KB" or a plain number of bytes; 0 when it can't be read.
     */
    public static long parseSize(String size) {
        // Upper-casing also accepts "mb", e.g. "10 MB" gives 10 × 1,048,576 = 10,485,760.
        String s = size == null ? "" : size.trim().toUpperCase();
        long unit = 1;
        if (s.endsWith("KB")) {
            unit = 1024;
        } else if (s.endsWith("MB")) {
            unit = 1024 * 1024;
        } else if (s.endsWith("GB")) {
            // 1024 * 1024 * 1024 = 1,073,741,824 still fits in int; the product with the count is
            // a long.
            unit = 1024 * 1024 * 1024;
        }
        if (unit > 1) {
            s = s.substring(0, s.length() - 2).trim();
        }
        try {
            // Text such as "1.5MB" or "100 B" does not parse and gives 0.
            return Long.parseLong(s) * unit;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected synchronized void publish(int level, String msg) {
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()) + "\t" + level + "\t" + msg + System.lineSeparator();
        try {
            // An empty file is never rotated, even when one line passes maxSize; line.length()
            // counts chars, not UTF-8 bytes.
            if (maxSize > 0 && file.length() > 0 && file.length() + line.length() > maxSize) {
                rotate();
            }
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // a log that can't be written does not stop the connection
        }
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    private void rotate() {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // The stamp has 19 chars (8 + 1 + 6 + 1 + 3); with the "_" it makes the 20 in the filter
        // below.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        file.renameTo(new File(file.getParentFile(), base + "_" + stamp + ext));
        // A maxCount below 1, e.g. -1, keeps every renamed file.
        if (maxCount < 1) {
            return;
        }
        // the renamed files sort by their date; the current file counts as one of maxCount
        String[] old = file.getParentFile().list((dir, n) -> n.startsWith(base + "_") && n.endsWith(ext) && n.length() == base.length() + 20 + ext.length());
        if (old == null) {
            return;
        }
        // The names differ only in the stamp, which sorts by time as text.
        Arrays.sort(old);
        // For example, maxCount 3 with 5 renamed files deletes the 3 oldest, leaving 2 plus the
        // current file.
        for (int i = 0; i < old.length - (maxCount - 1); i++) {
            new File(file.getParentFile(), old[i]).delete();
        }
    }

}
