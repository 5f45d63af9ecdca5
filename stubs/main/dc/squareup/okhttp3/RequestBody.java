package dc.squareup.okhttp3;

/** Stand-in for the uniapp SDK's repackaged OkHttp: hands on to okhttp3 (see MediaType). */
public final class RequestBody {
    final okhttp3.RequestBody real;

    private RequestBody(okhttp3.RequestBody real) {
        this.real = real;
    }

    public static RequestBody create(MediaType contentType, byte[] content) {
        return new RequestBody(okhttp3.RequestBody.create(contentType == null ? null : contentType.real, content));
    }
}
