/*
 * Scans storage whenever the lifecycle is RESUMED and reports progress, error text and the
 * snapshot through Compose states. The scan runs on the IO dispatcher, and its callback stops it
 * on cancellation or when a container session starts.
 */
package com.caltania.cmod.storage

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.caltania.cmod.R
import com.caltania.cmod.core.ContainerSessionGate
import com.caltania.cmod.ui.uiStr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class ScanLifecycleJob(
    private val lifecycleOwner: LifecycleOwner,
    private val scanningState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val snapshotState: MutableState<StorageSnapshot?>,
    private val activity: StorageActivity,
) {
    suspend operator fun invoke() {
        // Leaving RESUMED cancels this block, and every later resume starts a fresh scan.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // While the repository is busy, this resume only shows the busy message and skips
            // scanning.
            if (StorageRepository.busy()) {
                errorState.value = uiStr(R.string.storage_busy)
                return@repeatOnLifecycle
            }
            scanningState.value = true
            errorState.value = ""
            try {
                val snapshot = withContext(Dispatchers.IO) {
                    val context = coroutineContext
                    // Abort the scan when cancelled or when a container session becomes active.
                    StorageRepository.scan(activity.applicationContext) {
                        context.ensureActive()
                        // A failed check throws IllegalStateException carrying the busy text,
                        // which the generic catch below shows.
                        check(!ContainerSessionGate.hasActiveSessions()) {
                            uiStr(R.string.storage_busy)
                        }
                    }
                }
                snapshotState.value = snapshot
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation keeps propagating instead of showing up as an
                // error.
                throw cause
            } catch (cause: Exception) {
                errorState.value = cause.message ?: ""
            } finally {
                scanningState.value = false
            }
        }
    }
}
