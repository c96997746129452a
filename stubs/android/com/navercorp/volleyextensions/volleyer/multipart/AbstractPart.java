// Stand-in for the volleyer extension's AbstractPart (one part of a multipart/form-data body); it is the maker's own library, so none is taken from a registry.
package com.navercorp.volleyextensions.volleyer.multipart;

import com.navercorp.volleyextensions.volleyer.http.ContentType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A part writes its own headers and bytes into a multipart body. Subclasses give the content
 * (writeContent) and, for files, a file name.
 */
public abstract class AbstractPart {

    private static final byte[] CRLF = {'\r', '\n'};

    private final String name;
    private final ContentType contentType;

    protected AbstractPart(String name, ContentType contentType) {
        this.name = name;
        this.contentType = contentType;
    }

    /**
     * Null for plain form fields.
     */
    public String getFilename() {
        return null;
    }

    protected abstract void writeContent(OutputStream out) throws IOException;

    /**
     * Writes "--boundary", the part's headers, its content and the closing line break.
     */
    public void write(OutputStream out, String boundary) throws IOException {
        StringBuilder header = new StringBuilder();
        header.append("--").append(boundary).append("\r\n");
        header.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (getFilename() != null) {
            header.append("; filename=\"").append(getFilename()).append('"');
        }
        header.append("\r\n");
        header.append("Content-Type: ").append(contentType).append("\r\n\r\n");
        out.write(header.toString().getBytes(StandardCharsets.UTF_8));
        writeContent(out);
        out.write(CRLF);
    }
}
