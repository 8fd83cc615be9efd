package com.sellevex.idutmaterial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the activity's stateless composable lambdas, each created once under a fixed key.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SmartXuegongActivityKt` {

    /**
     * false marks the lambda as untracked, which fits only while it reads no state. Each key must
     * stay distinct from the others here.
     */
    internal val lambda_1: (Composer, Int) -> Unit =
        composableLambdaInstance(509884073, false, ComposableSingletonsSmartXuegongActivity1) as (Composer, Int) -> Unit

    internal val lambda_2: (Composer, Int) -> Unit =
        composableLambdaInstance(1211954504, false, ComposableSingletonsSmartXuegongActivity2) as (Composer, Int) -> Unit

    /**
     * RowScope variants take the row receiver as their first argument, matching a Row content
     * slot.
     */
    internal val lambda_3: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1705226207, false, ComposableSingletonsSmartXuegongActivity3) as (RowScope, Composer, Int) -> Unit

    internal val lambda_4: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1021463814, false, ComposableSingletonsSmartXuegongActivity4) as (RowScope, Composer, Int) -> Unit

}
