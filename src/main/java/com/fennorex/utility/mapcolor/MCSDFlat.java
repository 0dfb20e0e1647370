package com.fennorex.utility.mapcolor;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This space data is stored uncompressed: a 256-entry color palette followed by the raw pixel data, wrapped in GZIP.
 */
public class MCSDFlat extends MapColorSpaceData
{
    /**
     * The layout is 256 palette entries of 4 bytes each (RGBA, 1024 bytes), followed by 16777216
     * pixel bytes.
     */
    @Override
    public void readFrom(InputStream stream) throws IOException
    {
        GZIPInputStream zip = new GZIPInputStream(stream);
        for (int i = 0; i < 256; i++)
        {
            int r = zip.read();
            int g = zip.read();
            int b = zip.read();
            int a = zip.read();
            // A read that hits EOF returns -1, which makes the Color constructor throw.
            setColor((byte) i, new Color(r, g, b, a));
        }

        // Read pixel data in 1024-byte chunks
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int readBytes = zip.read(buffer);
        while (readBytes != -1) // Repeat until at EOF
        {
            byteArrayOutputStream.write(buffer, 0, readBytes);
            readBytes = zip.read(buffer);
        }
        // The decompressed pixel data must reach 16777216 bytes or the copy below throws. Any
        // extra bytes are dropped.
        byteArrayOutputStream.flush();
        // Closing the GZIP stream also closes the stream passed in.
        zip.close();

        // Copy buffer bytes into actual pixel data
        System.arraycopy(byteArrayOutputStream.toByteArray(), 0, data, 0, 16777216);
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException
    {
        GZIPOutputStream zip = new GZIPOutputStream(stream);
        for (int i = 0; i < 256; i++)
        {
            Color color = getColor((byte) i);
            zip.write(color.getRed());
            zip.write(color.getGreen());
            zip.write(color.getBlue());
            zip.write(color.getAlpha());
        }

        // Write pixel data in 1024-byte chunks
        for (int index = 0; index < 16384; index++)
        {
            // 16384 × 1024 = 16777216 bytes, the same count readFrom copies.
            zip.write(data, index * 1024, 1024);
        }
        // close() writes the GZIP trailer and also closes the caller's stream.
        zip.close();
    }
}
