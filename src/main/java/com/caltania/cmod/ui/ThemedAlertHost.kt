package com.caltania.cmod.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caltania.cmod.ui.theme.ThemedDialogScrollBody
import com.caltania.cmod.ui.theme.ThemedDialogTitle

/**
 * Takes a ColumnScope receiver because the button row uses Modifier.align, which only exists
 * inside a Column.
 */
@Composable
private fun ColumnScope.DialogBody(
    title: String,
    message: String,
    buttons: @Composable () -> Unit,
) {
    ThemedDialogTitle(title)
    ThemedDialogScrollBody {
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Spacer(Modifier.height(18.dp))
    // The button row is pushed to the column's end edge, with 10dp between buttons.
    Row(
        modifier = Modifier.then(Modifier.align(Alignment.End)),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        buttons()
    }
}
