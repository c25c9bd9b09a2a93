package com.velnonor.velnonor;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.Collections;
import java.util.Map;

public class RTLTelemetryModule extends ReactContextBaseJavaModule {
    @Override
    public Map<String, Object> getConstants() {
        // Subtracting the time since boot from the wall clock gives the boot time. For example,
        // 1,000,000 minus 400,000 gives 600,000. elapsedRealtime counts deep sleep too.
        long systemStartupTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        return Collections.singletonMap(
                "systemStartupTimeMilliseconds",
                systemStartupTimeMillis
        );
    }

    @NonNull
    @Override
    public String getName() {
        return "RTLTelemetryModule";
    }
}
