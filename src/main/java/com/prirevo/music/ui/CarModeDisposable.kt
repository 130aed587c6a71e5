/*
 * Undoes car-mode screen settings when its Compose effect is disposed, releasing the orientation
 * lock and the keep-screen-on flag.
 */
package com.prirevo.music.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class CarModeDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
