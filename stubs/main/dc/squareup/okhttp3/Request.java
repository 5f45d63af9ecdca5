/*
 * Forwards url, addHeader and post to okhttp3's Request.Builder; build() wraps its result.
 */
package dc.squareup.okhttp3;

/** Stand-in for the uniapp SDK's repackaged OkHttp: hands on to okhttp3 (see MediaType). */
public final class Request {
    final okhttp3.Request real;

    private Request(okhttp3.Request real) {
        this.real = real;
    }

    public static class Builder {
        private final okhttp3.Request.Builder real = new okhttp3.Request.Builder();

        public Builder url(String url) {
            real.url(url);
            return this;
        }

        public Builder addHeader(String name, String value) {
            real.addHeader(name, value);
            return this;
        }

        public Builder post(RequestBody body) {
            real.post(body.real);
            return this;
        }

        public Request build() {
            return new Request(real.build());
        }
    }
}
