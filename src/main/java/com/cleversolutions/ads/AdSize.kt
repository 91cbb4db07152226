/*
 * Holds a banner's width and height as given, without checks.
 */
package com.cleversolutions.ads

class AdSize(val width: Int, val height: Int)
