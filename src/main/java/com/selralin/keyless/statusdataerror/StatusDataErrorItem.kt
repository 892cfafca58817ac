/*
 * One decoded status error: its operation kind, raw code and value, and a readable message.
 */
package com.selralin.keyless.statusdataerror

import com.selralin.keyless.Error

class StatusDataErrorItem(
        val operationType: OperationErrorType,
        val code: Int,
        val value: Int,
        override val message: String
) : Error()
