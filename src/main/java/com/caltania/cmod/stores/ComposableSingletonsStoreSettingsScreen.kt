/*
 * Keeps two composable lambdas, each built once from a shared singleton function instance under
 * its own fixed integer key, and exposes each through a getter that returns the stored field.
 */
package com.caltania.cmod.stores

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$StoreSettingsScreenKt` {
  /**
   * Built when the object first initializes; the false flag marks the lambda as untracked.
   */
  @JvmField
  var lambda_1: Function2<Composer, Int, Unit> =
    composableLambdaInstance(843366744, false, `ComposableSingletons$StoreSettingsScreenKt$1`.INSTANCE)
      as Function2<Composer, Int, Unit>

  @JvmField
  var lambda_2: Function2<Composer, Int, Unit> =
    composableLambdaInstance(-1012771745, false, `ComposableSingletons$StoreSettingsScreenKt$2`.INSTANCE)
      as Function2<Composer, Int, Unit>

  fun `getLambda_1$app_release`(): Function2<Composer, Int, Unit> {
    return lambda_1
  }

  fun `getLambda_2$app_release`(): Function2<Composer, Int, Unit> {
    return lambda_2
  }
}
