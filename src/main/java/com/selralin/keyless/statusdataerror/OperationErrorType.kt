/*
 * Kinds of vehicle operation a status error can be attributed to, plus UNRECOGNIZED.
 */
package com.selralin.keyless.statusdataerror

enum class OperationErrorType {
    CHECK_IN,
    CHECK_OUT,
    IGNITION_ENABLE,
    IGNITION_INHIBIT,
    LOCK,
    UNLOCK_ALL,
    UNLOCK_DRIVER,
    END_BOOK_CONDITION,
    LOCATE,
    UNRECOGNIZED
}
