package com.xiaomi.push;

import android.content.Context;

/** Stand-in for the Xiaomi push SDK (not served): the holder of the tiny-data uploader type. */
public class do_ {
    public interface a {
        void uploader(Context context, go_2 tinyData);
    }
}
