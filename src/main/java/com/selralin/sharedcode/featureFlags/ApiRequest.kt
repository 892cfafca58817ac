/*
 * Pairs a method string with flag-lookup parameters in one value-equal data record.
 */
package com.selralin.sharedcode.featureFlags

data class ApiRequest(val method: String, val params: GetFeatureFlagParams)
