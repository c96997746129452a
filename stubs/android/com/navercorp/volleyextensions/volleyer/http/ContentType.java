// Stand-in for the volleyer extension's ContentType (a multipart part's MIME type); it is the maker's own library, so none is taken from a registry.
package com.navercorp.volleyextensions.volleyer.http;

public class ContentType {

    public static final ContentType TEXT_PLAIN = new ContentType("text/plain; charset=UTF-8");
    public static final ContentType APPLICATION_OCTET_STREAM = new ContentType("application/octet-stream");

    private final String value;

    private ContentType(String value) {
        this.value = value;
    }

    /**
     * A null or empty MIME type falls back to application/octet-stream.
     */
    public static ContentType createContentType(String mimeType) {
        if (mimeType == null || mimeType.trim().isEmpty()) {
            return APPLICATION_OCTET_STREAM;
        }
        return new ContentType(mimeType.trim());
    }

    @Override
    public String toString() {
        return value;
    }
}
