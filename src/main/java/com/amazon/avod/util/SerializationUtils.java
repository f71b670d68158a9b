package com.amazon.avod.util;

import com.amazonaws.util.IOUtils;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;

public class SerializationUtils {
    /**
     * Converts a String to a gzipped byte[] using the specified {@link Charset}
     */
    @Nonnull
    public static byte[] gzipStringToBytes(@Nonnull final Charset charset, @Nonnull final String data) throws IOException {
      Preconditions.checkNotNull(charset, "charset");
      Preconditions.checkNotNull(data, "data");
        // The character count is only an initial capacity hint; the buffer grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length());
        GZIPOutputStream gos = new GZIPOutputStream(baos);
        gos.write(data.getBytes(charset));
        // Closing writes the gzip trailer, so the bytes must be read after this. Reading them
        // earlier would give incomplete output.
        gos.close();
        byte[] compressed = baos.toByteArray();
        baos.close();
        
        return compressed;
    }

    /**
     * Converts a byte[] to a String using the specified {@link Charset} after decoding the input as a gzipped byte[]
     */
    @Nonnull
    public static String ungzipBytesToString(@Nonnull final Charset charset, @Nonnull final byte[] compressed) throws IOException {
      Preconditions.checkNotNull(charset, "charset");
      Preconditions.checkNotNull(compressed, "compressed");
        ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
        GZIPInputStream gis = new GZIPInputStream(bis);
        // The whole decompressed content is held in memory. Input that is not gzip fails with an
        // IOException.
        String result = new String(IOUtils.toByteArray(gis), charset);
        gis.close();
        bis.close();
        
        return result;
    }
}
