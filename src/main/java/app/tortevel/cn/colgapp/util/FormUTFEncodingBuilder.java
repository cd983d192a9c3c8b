/*
 * Builds a form-encoded request body. Each add URL-encodes a name and value as UTF-8 and appends
 * them in call order, joined by '&', keeping repeated names; build wraps the text in a body whose
 * Content-Type declares charset=UTF-8.
 */
package app.tortevel.cn.colgapp.util;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 同FormEncodingBuilder，但以UTF-8编码并在Content-Type中声明charset
 */
public class FormUTFEncodingBuilder {
    private static final MediaType CONTENT_TYPE =
            MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8");
    private final StringBuilder content = new StringBuilder();

    public FormUTFEncodingBuilder add(String name, String value) {
        // No separator goes before the first pair, and an empty builder builds an empty body.
        if (content.length() > 0) {
            content.append('&');
        }
        try {
            content.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch cannot be reached.
            throw new AssertionError(e);
        }
        return this;
    }

    public RequestBody build() {
        return RequestBody.create(CONTENT_TYPE, content.toString());
    }
}
