package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.push.go_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Xiaomi push SDK's tiny-data client (not served): it sends nothing, but logs each
 * item and keeps it in uploaded.
 */
public class MiTinyDataClient {
    public static final List<go_2> uploaded = new CopyOnWriteArrayList<>();

    public static void upload(Context context, go_2 tinyData) {
        Log.d("MiTinyDataClient", "upload: " + tinyData);
        uploaded.add(tinyData);
    }
}
