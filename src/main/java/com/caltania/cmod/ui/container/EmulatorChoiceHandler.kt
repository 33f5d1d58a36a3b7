/*
 * Applies a choice from the emulator picker: it stores the raw choice in the shared emulator
 * state, then saves a mapped value to the container. It works as a plain (String) -> Unit
 * callback.
 */
package com.caltania.cmod.ui.container

import android.content.Context
import androidx.compose.runtime.MutableState
import com.caltania.cmod.container.Container
import kotlinx.coroutines.CoroutineScope

/** Handles a choice made in the runtime pane's emulator picker. */
internal class EmulatorChoiceHandler(
    private val emulator: MutableState<String>,
    private val container: Container,
    private val fexVersion: MutableState<String>,
    private val scope: CoroutineScope,
    private val installing: MutableState<Set<String>>,
    private val context: Context,
    private val revision: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(given: String) {
        emulator.value = given
        // Any choice other than "FEXCore" is stored as "Box64", so "WOWBox64" keeps its name only
        // in the UI state.
        container.setEmulator(if (given == "FEXCore") "FEXCore" else "Box64")
        container.saveData()
    }
}
