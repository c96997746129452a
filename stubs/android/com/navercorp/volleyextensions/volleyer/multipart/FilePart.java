// Stand-in for the volleyer extension's FilePart (a whole file in a multipart body); it is the maker's own library, so none is taken from a registry.
package com.navercorp.volleyextensions.volleyer.multipart;

import com.navercorp.volleyextensions.volleyer.http.ContentType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePart extends AbstractPart {

    private final File file;

    public FilePart(String name, File file, ContentType contentType) {
        super(name, contentType);
        this.file = file;
    }

    @Override
    public String getFilename() {
        return file.getName();
    }

    @Override
    protected void writeContent(OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
