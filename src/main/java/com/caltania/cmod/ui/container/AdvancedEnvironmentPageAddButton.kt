/*
 * Renders a full-width outlined Add button as a lazy list item, padded 10 dp from the item above.
 * A click does nothing but set addOpenState to true, and this class never sets it back to false,
 * so whatever observes that state must react to it and reset it.
 */
package com.caltania.cmod.ui.container

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

internal class AdvancedEnvironmentPageAddButton(
    private val addOpenState: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        OutlinedButton(
            onClick = { addOpenState.value = true },
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            content = { Text(uiStr(R.string.add)) },
        )
    }
}
