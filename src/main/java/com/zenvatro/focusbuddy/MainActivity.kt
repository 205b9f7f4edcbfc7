/*
 * Entry activity that, on creation, hands its whole screen to the Compose FocusBuddyApp content
 * and keeps no state of its own.
 */
package com.zenvatro.focusbuddy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zenvatro.focusbuddy.ui.FocusBuddyApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { FocusBuddyApp() }
    }
}
