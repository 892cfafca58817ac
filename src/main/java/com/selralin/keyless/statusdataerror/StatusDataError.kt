/*
 * An Error that carries a list of status error items reported together.
 */
package com.selralin.keyless.statusdataerror

import com.selralin.keyless.Error

class StatusDataError(
        val errorList: List<StatusDataErrorItem>
) : Error()
