/*
 * Reads an InputStream fully into memory in 4096-byte chunks and decodes the result as UTF-8 text.
 */
package com.fennomex.vengine.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileOperations {

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readFileAsString(InputStream inputStream) throws IOException {
        // The try-with-resources closes the caller's stream even when a read throws.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding only after all chunks are joined keeps a multi-byte character that spans
            // two chunks intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
