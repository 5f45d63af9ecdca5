package dc.squareup.okhttp3;

/** Stand-in for the uniapp SDK's repackaged OkHttp: hands on to okhttp3 (see MediaType). */
public final class Response {
    private final okhttp3.Response real;

    Response(okhttp3.Response real) {
        this.real = real;
    }

    public okhttp3.ResponseBody body() {
        return real.body();
    }
}
