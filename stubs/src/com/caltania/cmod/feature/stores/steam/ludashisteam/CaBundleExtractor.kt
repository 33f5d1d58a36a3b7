// Stand-in for the native Steam client's CA bundle extractor: it writes the certificates this
// runtime trusts as a PEM bundle into the app's files folder and returns its path.
package com.caltania.cmod.feature.stores.steam.ludashisteam

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object CaBundleExtractor {
    fun ensureBundle(context: Context): String = runCatching {
        val target = File(context.filesDir, "steam-ca-bundle.pem")
        if (!target.isFile || target.length() == 0L) {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            val certificates = factory.trustManagers.filterIsInstance<X509TrustManager>()
                .flatMap { it.acceptedIssuers.toList() }
            check(certificates.isNotEmpty())
            target.writeText(certificates.joinToString("") {
                "-----BEGIN CERTIFICATE-----\n" +
                    Base64.encodeToString(it.encoded, Base64.DEFAULT) +
                    "-----END CERTIFICATE-----\n"
            })
        }
        target.path
    }.getOrDefault("")
}
