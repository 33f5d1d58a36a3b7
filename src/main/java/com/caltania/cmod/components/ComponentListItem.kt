/*
 * Builds the list entry for the component at a given index. It looks the component up, works out
 * whether it is installed and whether the offline installer accepts it, and wraps a
 * ComponentCardContent in a tonal Surface. Every shared state is forwarded unchanged, so the card
 * and the list act on the same state objects.
 */
package com.caltania.cmod.components

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.caltania.cmod.container.Container
import kotlinx.coroutines.CoroutineScope

private class ComponentListItem(
    private val items: List<Component>,
    private val installed: MutableState<Set<String>>,
    private val container: Container,
    private val scope: CoroutineScope,
    private val preferences: SharedPreferences,
    private val context: Context,
    private val removing: MutableState<Component?>,
    private val busy: MutableState<String?>,
    private val message: MutableState<String>,
    private val progress: MutableFloatState,
    private val stage: MutableState<String>,
    private val catalog: MutableState<List<Component>>,
    private val managed: MutableState<List<String>>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside items throws, so callers must pass indexes from the same list this
        // entry was built with.
        val component = items[index]
        // Installed status is matched by name, and reading installed.value here makes the entry
        // recompose when that set is reassigned.
        val have = installed.value.contains(component.name)
        val supported = OfflineComponentInstaller.canInstall(component)
        Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp) {
            ComponentCardContent(
                component,
                have,
                supported,
                container,
                scope,
                preferences,
                context,
                removing,
                busy,
                message,
                progress,
                stage,
                catalog,
                installed,
                managed,
            ).Content()
        }
    }
}
