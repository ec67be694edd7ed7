/*
 * Adds Accept-Encoding for brotli and gzip to requests that lack one and decompresses matching
 * responses, so downstream readers see plain bytes. The single shared instance keeps no state.
 */
package app.net.intercept;

import java.io.IOException;

import kotlin.text.StringsKt;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;
import okio.Source;

import org.brotli.dec.BrotliInputStream;

public final class ContentDecodingInterceptor implements Interceptor {
    public static final ContentDecodingInterceptor instance = new ContentDecodingInterceptor();

    private ContentDecodingInterceptor() {
    }

    // Asks for brotli or gzip only when the caller has not set its own Accept-Encoding
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // When the caller set Accept-Encoding itself, the response is returned still encoded.
        return chain.request().header("Accept-Encoding") == null ? decodeResponse(chain.proceed(chain.request().newBuilder().header("Accept-Encoding", "br,gzip").build())) : chain.proceed(chain.request());
    }

    public final Response decodeResponse(Response response) throws IOException {
        // Replies without a body, such as to a HEAD request or with status 204 or 304, pass
        // through untouched.
        if (!HttpHeaders.promisesBody(response)) {
            return response;
        }
        ResponseBody body = response.body();
        if (body != null) {
            String encoding = response.header("Content-Encoding", null);
            if (encoding != null) {
                Source source;
                if (StringsKt.equals(encoding, "br", true)) {
                    source = Okio.source(new BrotliInputStream(body.source().inputStream()));
                } else if (StringsKt.equals(encoding, "gzip", true)) {
                    source = new GzipSource(body.source());
                } else {
                    // Any other encoding is returned as received, header included.
                    return response;
                }

                BufferedSource buffered = Okio.buffer(source);
                // Both headers are dropped because the body is now decoded and its length unknown,
                // which -1 signals; decompression happens as the body is read.
                response = response.newBuilder().removeHeader("Content-Encoding").removeHeader("Content-Length").body(ResponseBody.Companion.create(buffered, body.contentType(), -1L)).build();
            }
        }

        return response;
    }
}
