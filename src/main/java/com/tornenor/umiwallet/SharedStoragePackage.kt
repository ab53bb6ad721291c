/*
 * Registers one native module, SharedStorage, built on the app's React context, and no view
 * managers.
 */
package com.tornenor.umiwallet

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Hands the "SharedStorage" module to React Native.
 */
class SharedStoragePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // The test host calls single() on this list and casts the result to SharedStorage, so it
        // must hold only that module.
        return listOf(SharedStorage(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
