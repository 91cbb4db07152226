/*
 * Ad formats; toFlag maps each to one bit: Banner 1, Interstitial 2, Rewarded 4.
 */
package com.cleversolutions.ads

enum class AdType {
    Banner,
    Interstitial,
    Rewarded;

    fun toFlag(): Int = 1 shl ordinal
}
