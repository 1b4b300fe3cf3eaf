package expo.modules.offeroverlay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Offer data received from the JS side. Each value has a default
 * for when it is missing from the incoming map.
 */
class OfferPayload : Record {
    @Field
    val offerId: String = ""

    @Field
    val price: String = ""

    @Field
    val pharmacyName: String = ""

    @Field
    val pharmacyAddress: String = ""

    @Field
    val dropoffAddress: String = ""

    /**
     * Stays null when absent, unlike the string fields, which default to empty strings.
     */
    @Field
    var distance: String? = null
        private set

    /**
     * Starts at 30.0 when absent, so an omitted value still yields a thirty-second countdown
     * rather than zero.
     */
    @Field
    val secondsLeft: Double = 30.0
}
