/*
 * Looks up the school app entry for a SportsWebActivity, passing the activity as context; callers
 * invoke the resolver like a suspend function.
 */
package com.sellevex.idutmaterial.web

import com.sellevex.idutmaterial.data.SchoolAppEntry
import com.sellevex.idutmaterial.data.SchoolAppRepository

internal class SportsWebOfficialAppResolver(private val activity: SportsWebActivity) {
    suspend operator fun invoke(): SchoolAppEntry? = SchoolAppRepository.resolve(
        context = activity,
    )
}
