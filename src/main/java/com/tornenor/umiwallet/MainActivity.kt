/*
 * Runs the React Native component registered as "UmiWallet" as this activity's screen.
 */
package com.tornenor.umiwallet

import com.facebook.react.ReactActivity

/**
 * The app's React Native screen. RNBootSplashActivity forwards to it.
 */
class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String {
        return "UmiWallet"
    }
}
