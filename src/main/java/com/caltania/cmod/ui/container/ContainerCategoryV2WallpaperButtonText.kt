package com.caltania.cmod.ui.container

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr

// Button label: "change" once a wallpaper has been picked, "choose" otherwise.
@Composable
internal fun RowScope.ContainerCategoryV2WallpaperButtonText(
	state: ContainerEditorStateV2,
) {
	// A stamp of zero or below counts as no wallpaper picked.
	Text(
		text = if (state.wallpaperStamp > 0L) uiStr(R.string.ui_change) else uiStr(R.string.ui_choose),
	)
}
