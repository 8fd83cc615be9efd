package com.sellevex.idutmaterial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the activity's stateless composable lambdas, each created once under a fixed key.
@Suppress("UNCHECKED_CAST")
object SmartXuegongStaticContent {

    /**
     * false marks the lambda as untracked, which fits only while it reads no state. Each key must
     * stay distinct from the others here.
     */
    internal val Title: (Composer, Int) -> Unit =
        composableLambdaInstance(509884073, false, SmartXuegongTitle) as (Composer, Int) -> Unit

    internal val BackIcon: (Composer, Int) -> Unit =
        composableLambdaInstance(1211954504, false, SmartXuegongBackIcon) as (Composer, Int) -> Unit

    /**
     * RowScope variants take the row receiver as their first argument, matching a Row content
     * slot.
     */
    internal val RetryLabel: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1705226207, false, SmartXuegongRetryLabel) as (RowScope, Composer, Int) -> Unit

    internal val LoginLabel: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1021463814, false, SmartXuegongLoginLabel) as (RowScope, Composer, Int) -> Unit

}
