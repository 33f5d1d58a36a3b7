package com.caltania.cmod.steam

import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey

/** An image loaded from [url] through Glide; [cacheKey], when given, keys its cache entry instead of the url. */
@Composable
fun AsyncImage(url: String, cacheKey: String? = null, modifier: Modifier) {
    AndroidView(
        factory = { ctx -> ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
        modifier = modifier,
        onRelease = { view -> Glide.with(view.context.applicationContext).clear(view) },
        update = {
            if (it.tag != url) {
                it.tag = url
                val request = Glide.with(it.context.applicationContext).load(url)
                (if (cacheKey != null) request.signature(ObjectKey(cacheKey)) else request).into(it)
            }
        },
    )
}
