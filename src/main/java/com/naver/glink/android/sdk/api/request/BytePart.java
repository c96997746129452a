/*
 * Streams one byte range of a file as a multipart part. The constructor only stores the file and
 * the range. Each time the body is written, writeContent opens the file afresh, seeks to offset
 * and copies at most length bytes.
 */
package com.naver.glink.android.sdk.api.request;

import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A slice of a file as a multipart part: length bytes from offset (fewer where the file ends first),
 * sent under the file's name.
 */
public class BytePart extends AbstractPart {

    private final File file;
    private final int offset;
    private final int length;

    public BytePart(String name, ContentType contentType, File file, int offset, int length) {
        super(name, contentType);
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public String getFilename() {
        return file.getName();
    }

    @Override
    protected void writeContent(OutputStream out) throws IOException {
        // Random access lets the copy start at offset without reading the bytes before it.
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(offset);
            byte[] buffer = new byte[8192];
            int left = length;
            int read;
            // Each read asks for no more than what is left, so a 20000-byte range is copied as
            // 8192, 8192, then 3616 bytes.
            while (left > 0 && (read = in.read(buffer, 0, Math.min(buffer.length, left))) != -1) {
                out.write(buffer, 0, read);
                left -= read;
            }
        } finally {
            in.close();
        }
    }
}
