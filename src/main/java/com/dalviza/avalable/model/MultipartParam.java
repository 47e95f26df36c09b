/*
 * Has no setters: the constructor that is called fixes the kind of part and its MIME type.
 */
package com.dalviza.avalable.model;

/**
 * One part of a multipart request: a text value, or bytes sent as a JPEG file part.
 */
public class MultipartParam {

    private String name;
    private String textValue;
    private byte[] bytes;
    private String mimeType;

    /**
     * Text part: bytes stays null and the type is text/plain.
     */
    public MultipartParam(String name, String textValue) {
        this.name = name;
        this.textValue = textValue;
        this.mimeType = "text/plain";
    }

    /**
     * Byte part: textValue stays null, and the type is image/jpeg whatever the bytes hold.
     */
    public MultipartParam(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
        this.mimeType = "image/jpeg";
    }

    public String getName() { return name; }

    public String getTextValue() { return textValue; }

    /**
     * Null for a text part.
     */
    public byte[] getBytes() { return bytes; }

    public String getMimeType() { return mimeType; }
}
