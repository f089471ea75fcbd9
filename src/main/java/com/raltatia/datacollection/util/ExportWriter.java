package com.raltatia.datacollection.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Appends the rows of a source to a CSV file named after it in the app's external files folder.
 * {@link #writer} is null when there is no such folder.
 */
public final class ExportWriter {

    public final CsvWriter writer;

    public ExportWriter(Context context, String name) {
        File dir = context.getExternalFilesDir(null);
        writer = dir == null ? null : new CsvWriter(new File(dir, name + ".csv"));
    }

    public static final class CsvWriter {

        private final File file;
        private final StringBuilder row = new StringBuilder();

        CsvWriter(File file) {
            this.file = file;
        }

        /**
         * Adds one cell, quoted, followed by a comma unless it is the row's last.
         */
        public void writeCell(String value, boolean last) throws IOException {
            row.append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
            if (!last) {
                row.append(',');
            }
        }

        /**
         * Appends the row to the file.
         */
        public void endRow() throws IOException {
            row.append('\n');
            OutputStream out = new FileOutputStream(file, true);
            try {
                out.write(row.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            row.setLength(0);
        }
    }
}
