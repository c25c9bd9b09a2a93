/*
 * Bridges a barcode scanner's broadcast interface to React Native. A broadcast receiver,
 * registered at construction, turns barcode intents into proglove_onScannedBarcode events and
 * scanner-state intents into proglove_onScannerStateChange events, and it caches the last state.
 * JavaScript methods send broadcasts to query state, disconnect or play feedback, and they can
 * also start the pairing activity. registeredBroadcastReceiver and unregisterTimer are shared
 * between these methods. disconnect schedules unregistration two seconds later, any registration
 * in between cancels it, and invalidate cancels the timer and unregisters at once.
 */
package com.velnonor.velnonor

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Timer
import java.util.TimerTask

class ProGloveModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * True while the receiver is registered. It is cleared before the actual unregister call, and
     * onReceive drops intents whenever it is false.
     */
    private var registeredBroadcastReceiver = false
    private var unregisterTimer: Timer? = null
    private val intentFilter = IntentFilter().apply {
        addAction(ACTION_BARCODE_INTENT)
        addAction(ACTION_SCANNER_STATE_INTENT)
        addCategory(Intent.CATEGORY_DEFAULT)
    }

    /**
     * Holds the last state the scanner reported; initialize resolves with this value.
     */
    private var scannerState: String = "DISCONNECTED"

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "onReceive: Intent received")
            // Drops intents that are delivered after unregistration has begun.
            if (registeredBroadcastReceiver) {
                handleNewIntent(intent)
            }
        }
    }

    init {
        registerReceiver()
    }

    private fun handleNewIntent(intent: Intent?) {
        Log.d(TAG, "handleNewIntent: Action - ${intent?.action}")
        intent?.let {
            when (it.action) {
                ACTION_SCANNER_STATE_INTENT -> handleScannerStateUpdate(it)
                ACTION_BARCODE_INTENT, ACTION_BARCODE_VIA_START_ACTIVITY_INTENT -> handleScannedBarcode(
                    it
                )
                else -> {
                    // Check for specific extras if the action is null or unrecognized
                    if (it.hasExtra(EXTRA_DATA_STRING) || it.hasExtra(EXTRA_SYMBOLOGY_STRING)) {
                        handleScannedBarcode(it)
                    }
                }
            }
        }
    }

    // Filter intent extras manually to include known types
    private fun filterIntentExtras(extras: Bundle): Bundle {
        // Copies only String, Int, IntArray, String array and Integer array values, and Integer
        // arrays are converted to IntArray. Any other array is dropped silently, and any other
        // type is logged and dropped. For example, extras {data:"123", count:2, flag:true} yield
        // {data:"123", count:2}.
        val filteredExtras = Bundle()
        for (key in extras.keySet()) {
            val value = extras[key]
            when (value) {
                is String -> filteredExtras.putString(key, value)
                is Int -> filteredExtras.putInt(key, value)
                is IntArray -> filteredExtras.putIntArray(key, value)
                is Array<*> -> {
                    // Check if the array is of String type
                    if (value.isArrayOf<String>()) {
                        filteredExtras.putStringArray(key, value as Array<out String>)
                    } else if (value.isArrayOf<Int>()) {
                        @Suppress("UNCHECKED_CAST")
                        filteredExtras.putIntArray(key, (value as Array<Int>).toIntArray())
                    }
                }
                else -> Log.d(TAG, "Intent Filtering: Unsupported type for key: $key, type: ${value?.javaClass?.name}")
            }
        }
        return filteredExtras
    }

    private fun handleScannedBarcode(intent: Intent) {
        val extras = intent.extras
        Log.d(
            TAG,
            "received Barcode: ${intent.getStringExtra(EXTRA_DATA_STRING)} with symbology: ${
                intent.getStringExtra(EXTRA_SYMBOLOGY_STRING)
            }"
        )
        // A barcode intent without extras sends no event.
        extras?.let {
            val writableMap: WritableMap = Arguments.fromBundle(filterIntentExtras(it))
            sendEvent("proglove_onScannedBarcode", writableMap)
        }
    }

    private fun handleScannerStateUpdate(intent: Intent) {
        with(intent) {
            // When the extra is missing, the cache falls back to "DISCONNECTED" but the event
            // payload carries the string "null". So JavaScript receives "null" while initialize
            // would later report "DISCONNECTED".
            scannerState = getStringExtra(EXTRA_SCANNER_STATE) ?: "DISCONNECTED"
            Log.i(
                TAG,
                "received scanner status: ${getStringExtra(EXTRA_SCANNER_STATE)}"
            )
            val writableMap: WritableMap = Arguments.createMap()
            writableMap.putString("scannerState", getStringExtra(EXTRA_SCANNER_STATE) ?: "null")
            sendEvent("proglove_onScannerStateChange", writableMap)
        }
    }

    private fun sendEvent(eventName: String, params: WritableMap) {
        // Events go to the JavaScript device event emitter, where listeners subscribe by event
        // name.
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    private fun registerReceiver() {
        // A register after disconnect keeps the receiver that the pending timer would remove.
        unregisterTimer?.cancel()
        if (!registeredBroadcastReceiver) {
            registeredBroadcastReceiver = true
            // Registers with intentFilter, so only the barcode and scanner-state actions reach
            // onReceive.
            reactContext.registerReceiver(broadcastReceiver, intentFilter)
            Log.d(TAG, "BroadcastReceiver registered")
        }
    }

    private fun unregisterReceiver() {
        if (registeredBroadcastReceiver) {
            registeredBroadcastReceiver = false
            reactContext.unregisterReceiver(broadcastReceiver)
            Log.d(TAG, "BroadcastReceiver unregistered")
        }
    }

    private fun triggerQueryScannerState() {
        val intent = Intent().apply {
            action = ACTION_SCANNER_GET_SCANNER_STATE
        }
        reactContext.sendBroadcast(intent)
    }

    @ReactMethod
    fun initialize(promise: Promise) {
        registerReceiver()
        triggerQueryScannerState()

        val writableMap = Arguments.createMap()
        writableMap.putString("scannerState", scannerState)
        promise.resolve(writableMap)
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        disconnectProGlove()
        triggerQueryScannerState()
        promise.resolve(null)

        // Replaces any earlier pending timer. The two-second delay keeps the receiver registered
        // long enough for state intents sent in reply to the disconnect and the query to become
        // events.
        unregisterTimer?.cancel()
        unregisterTimer = Timer()
        unregisterTimer?.schedule(object : TimerTask() {
            override fun run() {
                unregisterReceiver()
            }
        }, 2000)
    }

    @ReactMethod
    fun initPairing(promise: Promise) {
        Log.d(TAG, "Initializing pairing")

        val componentName = ComponentName(PROGLOVE_PKG_NAME, PROGLOVE_PAIRING_ACTIVITY)
        // This is null when there is no current activity or when it is not a FragmentActivity, and
        // in either case the promise rejects.
        val currentActivity = currentActivity as? FragmentActivity
        if (currentActivity == null) {
            promise.reject(Exception("no current activity found to display the pairing activity"))
            return
        }

        // Registers before the pairing screen opens so state intents from pairing reach the
        // receiver. This also cancels any unregister still pending from disconnect.
        registerReceiver()

        val intent = Intent().apply { this.component = componentName }
        currentActivity.startActivity(intent)
        promise.resolve(null)
    }

    private fun disconnectProGlove() {
        Log.d(TAG, "Disconnecting proglove")

        val intent = Intent().apply {
            action = ACTION_SCANNER_DISCONNECT
        }
        reactContext.sendBroadcast(intent)
    }

    @ReactMethod
    fun triggerFeedback(value: Int, promise: Promise) {
        Log.d(TAG, "Triggering feedback")
        
        val intent = Intent().apply {
            this.action = ACTION_SCANNER_PLAY_FEEDBACK_INTENT
            putExtra(ACTION_SCANNER_FEEDBACK_INTENT_ID, value)
        }
        reactContext.sendBroadcast(intent)
        promise.resolve(null)
    }

    /**
     * Cancelling first stops a pending timer from running after teardown. unregisterReceiver does
     * nothing if the receiver is already unregistered.
     */
    override fun invalidate() {
        unregisterTimer?.cancel()
        unregisterReceiver()
    }

    override fun getName(): String = "ProGlove"

    companion object {
        /**
         * The pairing activity class in the package named by PROGLOVE_PKG_NAME; initPairing
         * combines the two into a ComponentName.
         */
        const val PROGLOVE_PAIRING_ACTIVITY = "de.proglove.coreui.activities.PairingActivity"
        const val PROGLOVE_PKG_NAME = "de.proglove.connect"
        const val TAG = "ProGloveModule"
        const val ACTION_SCANNER_GET_SCANNER_STATE = "com.proglove.api.GET_SCANNER_STATE"

        const val EXTRA_SCANNER_STATE = "com.proglove.api.extra.SCANNER_STATE"
        const val ACTION_SCANNER_STATE_INTENT = "com.proglove.api.SCANNER_STATE"

        const val EXTRA_DATA_STRING = "com.proglove.api.extra.BARCODE_DATA"
        const val EXTRA_SYMBOLOGY_STRING = "com.proglove.api.extra.BARCODE_SYMBOLOGY"
        const val ACTION_BARCODE_INTENT = "com.proglove.api.BARCODE"
        const val ACTION_BARCODE_VIA_START_ACTIVITY_INTENT = "com.proglove.api.BARCODE_START_ACTIVITY"
        const val ACTION_SCANNER_DISCONNECT = "com.proglove.api.DISCONNECT"

        const val ACTION_SCANNER_PLAY_FEEDBACK_INTENT = "com.proglove.api.PLAY_FEEDBACK"
        const val ACTION_SCANNER_FEEDBACK_INTENT_ID = "com.proglove.api.extra.FEEDBACK_SEQUENCE_ID"
    }
}
