/*
 * Content type function that returns null for any item it is given.
 */
package com.caltania.cmod.ui.onboarding

internal val NullContentType: (Any?) -> Nothing? = { null }
