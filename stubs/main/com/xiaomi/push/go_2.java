package com.xiaomi.push;

/** Stand-in for the Xiaomi push SDK (not served): one tiny-data item. */
public class go_2 {
}
