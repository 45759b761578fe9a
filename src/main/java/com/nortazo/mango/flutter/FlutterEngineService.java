package com.nortazo.mango.flutter;

import android.content.Context;
import android.util.Log;

import com.nortazo.mango.service.ConfigCacheService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Warms up the Flutter engine of the chatbot screen once per process and caches it under the id
 * that AllFragment opens with FlutterActivity.withCachedEngine.
 */
public class FlutterEngineService {

    private static final FlutterEngineService INSTANCE = new FlutterEngineService();

    private static final String CHATBOT_ENGINE_ID = "chatbot_flutter_engine_id";

    public static FlutterEngineService getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing when remote config turns the engine off, the device ABI is not supported, or the
     * engine is already cached.
     */
    public void init(Context context) {
        try {
            if (!ConfigCacheService.getSettingEnableFlutterEngine() || !FlutterUtils.isAbiSupported()) {
                return;
            }
            if (FlutterEngineCache.getInstance().contains(CHATBOT_ENGINE_ID)) {
                return;
            }
            FlutterEngine flutterEngine = new FlutterEngine(context);
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
            FlutterEngineCache.getInstance().put(CHATBOT_ENGINE_ID, flutterEngine);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
