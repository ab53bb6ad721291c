/*
 * Supplies the React Native host for the whole app. Developer support is off, and the package list
 * adds SharedStoragePackage to the core modules, which makes the SharedStorage module reachable
 * from JavaScript.
 */
package com.tornenor.umiwallet

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage

/**
 * React Native 0.73 loads its native libraries itself, so onCreate is left as it is.
 */
class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean {
            return false
        }

        override fun getPackages(): List<ReactPackage> {
            // WidgetHost.setWallet reads this list by reflection and needs exactly one
            // SharedStoragePackage in it.
            return listOf(MainReactPackage(), SharedStoragePackage())
        }
    }
}
