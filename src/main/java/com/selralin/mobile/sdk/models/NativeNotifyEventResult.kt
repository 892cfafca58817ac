/*
 * Pairs a NativeNotify with a NativeActionEvent in one result.
 */
package com.selralin.mobile.sdk.models

class NativeNotifyEventResult(val notification: NativeNotify, val event: NativeActionEvent)
