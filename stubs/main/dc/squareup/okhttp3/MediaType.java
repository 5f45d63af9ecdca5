package dc.squareup.okhttp3;

/**
 * Stand-in for the uniapp SDK's repackaged OkHttp (not served), as are the other classes here: thin
 * classes with the members JSBridge calls, handing on to okhttp3 (com.squareup.okhttp3:okhttp).
 */
public final class MediaType {
    final okhttp3.MediaType real;

    private MediaType(okhttp3.MediaType real) {
        this.real = real;
    }

    public static MediaType parse(String string) {
        okhttp3.MediaType real = okhttp3.MediaType.parse(string);
        return real == null ? null : new MediaType(real);
    }
}
