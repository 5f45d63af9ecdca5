/*
 * Callback interface whose onChange receives each SgEvent that SgEventManager dispatches.
 */
package com.sg.talvovan.jsBridge;

import java.util.EventListener;

public interface SgListener extends EventListener {
    void onChange(SgEvent sgEvent);
}
