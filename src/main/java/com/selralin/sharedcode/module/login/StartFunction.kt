/*
 * Describes a login module function over LoginArgument that reports no name or module, takes its
 * argument type from b_2, and ignores calls from JavaScript.
 */
package com.selralin.sharedCode.module.login

import C2.b_2

import android.content.Context

import com.selralin.mobile.sdk.module.BaseFunction
import com.selralin.mobile.sdk.module.Module
import com.selralin.mobile.sdk.module.ModuleFunction

import java.lang.reflect.Type

import v3.k_2

/**
 * the class which implements [ModuleFunction]
 */
class StartFunction : BaseFunction<LoginArgument>(), ModuleFunction {

    /**
     * Returns null on every read.
     */
    override val name: String?
        get() = null
    override val module: Module?
        get() = null

    /**
     * Builds a new b_2 on every read and returns its b.
     */
    override val type: Type
        get() = b_2().b

    // Calls from JavaScript are ignored.
    override fun handleJavascriptCall(name: String?, jsCallback: k_2) {
    }
}
