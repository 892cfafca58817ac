/*
 * Pairs a non-null key with a non-null value string for setting an item.
 */
package com.selralin.mobile.sdk.module.secureStorage

data class SetItemArguments (val key: String, val value: String)
