/*
 * Replacement for xUtils 2's BodyParamsEntity (the library is not served by any registry).
 * An HttpEntity whose body is its parameters form-encoded in UTF-8.
 */
package com.lidroid.xutils.http.client.entity;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class BodyParamsEntity extends AbstractHttpEntity {

    private final StringBuilder body = new StringBuilder();

    public BodyParamsEntity() {
        setContentType("application/x-www-form-urlencoded; charset=UTF-8");
    }

    public BodyParamsEntity addParameter(String name, String value) {
        try {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    private byte[] bytes() {
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return bytes().length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(bytes());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes());
        out.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
