// Stand-in for the volleyer extension's StringPart (a text form field of a multipart body); it is the maker's own library, so none is taken from a registry.
package com.navercorp.volleyextensions.volleyer.multipart;

import com.navercorp.volleyextensions.volleyer.http.ContentType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StringPart extends AbstractPart {

    private final String value;

    public StringPart(String name, String value) {
        super(name, ContentType.TEXT_PLAIN);
        this.value = value == null ? "" : value;
    }

    @Override
    protected void writeContent(OutputStream out) throws IOException {
        out.write(value.getBytes(StandardCharsets.UTF_8));
    }
}
