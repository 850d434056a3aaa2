/*
 * Applies the user's unit preferences. The temperature unit is written to its flow directly, while
 * the speed unit is set up inside the service scope from the distance preference.
 */
package app.valderio.karoo

import io.hammerhead.karooext.models.UserProfile
import kotlinx.coroutines.launch

internal class UserProfileHandler(
    private val extension: ValdeRioExtension
) : Function1<UserProfile, Unit> {
        override fun invoke(profile: UserProfile) {
            val imperial = profile.preferredUnit.distance == UserProfile.PreferredUnit.UnitType.IMPERIAL
            // Only IMPERIAL temperature maps to "F"; any other unit type gives "C".
            val tempUnit = if (profile.preferredUnit.temperature == UserProfile.PreferredUnit.UnitType.IMPERIAL) "F" else "C"
            extension._tempUnitsFlow.value = tempUnit
            extension.serviceScope.launch {
                // The speed unit follows the distance preference, not the temperature one.
                initSpeedUnitsIfNeeded(extension, if (imperial) "mph" else "kph")
            }
        }
    }
