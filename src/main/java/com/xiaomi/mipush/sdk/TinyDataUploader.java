/*
 * Implements the do_.a callback by passing each received go_2 item and its context straight to
 * MiTinyDataClient.upload.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

import com.xiaomi.push.do_;
import com.xiaomi.push.go_2;

final class TinyDataUploader implements do_.a {
  TinyDataUploader() {}
  
  @Override
  public final void uploader(Context context, go_2 tinyData) {
    MiTinyDataClient.upload(context, tinyData);
  }
}
