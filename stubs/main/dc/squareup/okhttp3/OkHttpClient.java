package dc.squareup.okhttp3;

/** Stand-in for the uniapp SDK's repackaged OkHttp: hands on to okhttp3 (see MediaType). */
public class OkHttpClient {
    private final okhttp3.OkHttpClient real = new okhttp3.OkHttpClient();

    public Call newCall(Request request) {
        return new Call(real.newCall(request.real));
    }
}
