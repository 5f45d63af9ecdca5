package dc.squareup.okhttp3;

import java.io.IOException;

/** Stand-in for the uniapp SDK's repackaged OkHttp: hands on to okhttp3 (see MediaType). */
public final class Call {
    private final okhttp3.Call real;

    Call(okhttp3.Call real) {
        this.real = real;
    }

    public Response execute() throws IOException {
        return new Response(real.execute());
    }
}
