/*
 * Shows the settings screen by placing a SettingsFragment into the layout's fragment container.
 */
package com.velnonor.velnonor

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velnonor.velnonor.databinding.SettingsActivityBinding

class SettingsActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val binding = SettingsActivityBinding.inflate(layoutInflater)
    setContentView(binding.root)
    // This runs only on first creation, because after recreation the fragment manager restores the
    // fragment itself and replacing it again would build a second one.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction()
        .replace(binding.fragmentContainerView.id, SettingsFragment())
        .commit()
    }
  }
}
