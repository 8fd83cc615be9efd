/*
 * Hosts the settings screen edge to edge under the app theme, and closes the activity when the
 * screen asks to navigate back.
 */
package com.sellevex.idutmaterial

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.sellevex.idutmaterial.ui.SettingsScreen
import com.sellevex.idutmaterial.ui.theme.IdutTheme

class SettingsActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setContent {
      IdutTheme {
        SettingsScreen(onNavigateBack = { finish() })
      }
    }
  }
}
