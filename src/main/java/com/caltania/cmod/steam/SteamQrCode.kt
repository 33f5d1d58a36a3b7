/*
 * Turns a Steam login challenge URL into a 512-by-512 QR bitmap and shows it in a bordered white
 * box. encodeSteamQr checks the URL and builds the pixels. SteamQrCode runs it on
 * Dispatchers.Default whenever the url changes and shows a spinner until a bitmap exists.
 */
package com.caltania.cmod.steam

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.caltania.cmod.R
import com.caltania.cmod.ui.uiStr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun encodeSteamQr(url: String): Bitmap {
    // A URL outside the s.team/q/ prefix throws IllegalArgumentException, which the composable
    // turns into a null bitmap.
    require(url.startsWith("https://s.team/q/")) { "Invalid Steam QR challenge" }
    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 512, 512, mapOf(EncodeHintType.MARGIN to 4))
    // Pixels are row-major, so index 513 maps to column 1, row 1 (513 % 512, 513 / 512), matching
    // the 512 stride given to setPixels.
    val pixels = IntArray(512 * 512) { index -> if (matrix[index % 512, index / 512]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    return Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, 512, 0, 0, 512, 512) }
}

@Composable
fun SteamQrCode(url: String, size: Dp = 240.dp) {
    val bitmap by produceState<Bitmap?>(null, url) {
        // Clearing first makes a changed url show the spinner instead of the old code while the
        // new one encodes.
        value = null
        if (url.isNotBlank()) value = withContext(Dispatchers.Default) { runCatching { encodeSteamQr(url) }.getOrNull() }
    }
    Box(
        Modifier
            .padding(top = 4.dp)
            .size(size)
            .border(3.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(20.dp))
            .padding(14.dp)
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // A null bitmap from a blank url, failed encoding or unfinished work shows the progress
        // indicator.
        bitmap?.let {
            Image(
                it.asImageBitmap(),
                uiStr(R.string.steam_login_qr),
                Modifier.fillMaxSize(),
            )
        } ?: CircularProgressIndicator(Modifier.size(32.dp))
    }
}
