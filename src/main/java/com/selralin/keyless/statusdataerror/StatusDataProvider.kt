/*
 * Translates a status report's numeric code and value into a StatusDataErrorItem that names the
 * failed operation and carries a readable message. All state is a fixed table built in the
 * companion. Each key joins the code and value as decimal digits through parseKey, so 0xd12 (3346)
 * with value 3 becomes 33463. getStatusDataItem first singles out the code 0xd10, then looks up
 * the joined key, and otherwise builds a fresh UNRECOGNIZED item, so a caller always gets a
 * non-null result. The overload that takes a StatusData only forwards that message's id and value.
 */
package com.selralin.keyless.statusdataerror

import unnamed.CarshareMessaging

class StatusDataProvider {

    /**
     * The table is built once, when the class is initialized, and after that it is only read,
     * because nothing here adds, removes or replaces entries. In every entry the code and value
     * fields must join to that entry's key. Otherwise a lookup for one pair would return an item
     * that reports different numbers.
     */
    companion object {

        // keyed by parseKey(code, value)
        private val statusDataMap = hashMapOf(
            33461 to StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                0xd12,
                0x1,
                "Check-In failed - could not authenticate"
            ),
            33463 to StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                0xd12,
                0x3,
                "Check-In failed due to invalid start or end time"
            ),
            33462 to StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                0xd12,
                0x2,
                "Check-In failed due to no device time"
            ),
            33464 to StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                0xd12,
                0x4,
                "Check-In failed due to invalid Device ID"
            ),
            33465 to StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                0xd12,
                0x5,
                "Check-In failed due to invalid device serial number"
            ),
            33466 to StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                0xd12,
                0x6,
                "Check-In failed due to no public keys on device"
            ),
            33467 to StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                0xd12,
                0x7,
                "Check-In failed due to reservation already in progress"
            ),
            33468 to StatusDataErrorItem(
                OperationErrorType.CHECK_IN,
                0xd12,
                0x8,
                "Check-in failed due to reservation expiry"
            ),
            33471 to StatusDataErrorItem(
                OperationErrorType.CHECK_OUT,
                0xd13,
                0x1,
                "Check-Out failed due to End Book Conditions"
            ),
            33472 to StatusDataErrorItem(
                OperationErrorType.CHECK_OUT,
                0xd13,
                0x2,
                "Check-Out failed"
            ),
            33481 to StatusDataErrorItem(
                OperationErrorType.LOCK,
                0xd14,
                0x1,
                "Lock failed due to: Operation Already In Progress"
            ),
            33482 to StatusDataErrorItem(
                OperationErrorType.LOCK,
                0xd14,
                0x2,
                "Lock failed due to: Vehicle Error"
            ),
            33483 to StatusDataErrorItem(
                OperationErrorType.LOCK,
                0xd14,
                0x3,
                "Lock failed due to: Feedback Timeout"
            ),
            33484 to StatusDataErrorItem(
                OperationErrorType.LOCK,
                0xd14,
                0x4,
                "Lock failed due to: Keyfob Errors"
            ),
            33491 to StatusDataErrorItem(
                OperationErrorType.UNLOCK_DRIVER,
                0xd15,
                0x1,
                "Unlock-Driver failed due to: Operation Already In Progress"
            ),
            33492 to StatusDataErrorItem(
                OperationErrorType.UNLOCK_DRIVER,
                0xd15,
                0x2,
                "Unlock-Driver failed due to: Vehicle Error"
            ),
            33493 to StatusDataErrorItem(
                OperationErrorType.UNLOCK_DRIVER,
                0xd15,
                0x3,
                "Unlock-Driver failed due to: Feedback Timeout"
            ),
            33494 to StatusDataErrorItem(
                OperationErrorType.UNLOCK_DRIVER,
                0xd15,
                0x4,
                "Unlock-Driver failed due to: Keyfob Errors"
            ),
            33501 to StatusDataErrorItem(
                OperationErrorType.UNLOCK_ALL,
                0xd16,
                0x1,
                "Unlock-All failed due to: Operation Already In Progress"
            ),
            33502 to StatusDataErrorItem(
                OperationErrorType.UNLOCK_ALL,
                0xd16,
                0x2,
                "Unlock-All failed due to: Vehicle Error"
            ),
            33503 to StatusDataErrorItem(
                OperationErrorType.UNLOCK_ALL,
                0xd16,
                0x3,
                "Unlock-All failed due to: Feedback Timeout"
            ),
            33504 to StatusDataErrorItem(
                OperationErrorType.UNLOCK_ALL,
                0xd16,
                0x4,
                "Unlock-All failed due to: Keyfob Errors"
            ),
            33511 to StatusDataErrorItem(
                OperationErrorType.LOCATE,
                0xd17,
                0x1,
                "Locate failed due to: Command In Progress"
            ),
            33512 to StatusDataErrorItem(
                OperationErrorType.LOCATE,
                0xd17,
                0x2,
                "Locate failed due to: Vehicle Error"
            ),
            33513 to StatusDataErrorItem(
                OperationErrorType.LOCATE,
                0xd17,
                0x3,
                "Locate failed due to: Keyfob Error"
            ),
            33514 to StatusDataErrorItem(
                OperationErrorType.LOCATE,
                0xd17,
                0x4,
                "Locate failed due to: Cannot locate while other reservation in progress"
            ),
            33521 to StatusDataErrorItem(
                OperationErrorType.IGNITION_INHIBIT,
                0xd18,
                0x1,
                "Ignition Inhibit failed due to: Error"
            ),
            33522 to StatusDataErrorItem(
                OperationErrorType.IGNITION_INHIBIT,
                0xd18,
                0x2,
                "Ignition Inhibit failed due to: Ignition On"
            ),
            33531 to StatusDataErrorItem(
                OperationErrorType.IGNITION_ENABLE,
                0xd19,
                0x1,
                "Ignition Enable failed due to: Error"
            ),
            33551 to StatusDataErrorItem(
                OperationErrorType.END_BOOK_CONDITION,
                0xd1b,
                0x1,
                "Check-Out failed due to Endbook Condition: Warning - No GPS"
            ),
            33552 to StatusDataErrorItem(
                OperationErrorType.END_BOOK_CONDITION,
                0xd1b,
                0x2,
                "Check-Out failed due to Endbook Condition: Incorrect Location"
            ),
            33553 to StatusDataErrorItem(
                OperationErrorType.END_BOOK_CONDITION,
                0xd1b,
                0x3,
                "Check-Out failed due to Endbook Condition: No Fuel Found"
            ),
            33554 to StatusDataErrorItem(
                OperationErrorType.END_BOOK_CONDITION,
                0xd1b,
                0x4,
                "Check-Out failed due to Endbook Condition: Low Fuel"
            ),
            33555 to StatusDataErrorItem(
                OperationErrorType.END_BOOK_CONDITION,
                0xd1b,
                0x5,
                "Check-Out failed due to Endbook Condition: Ignition On"
            )
        )

        /**
         * Writes id and value in decimal, one after the other, and reads the digits back as an
         * Int. For example, 0xd1b is 3355, and with value 5 it gives "33555", which is 33555. Hex
         * codes are therefore turned into decimal digits before joining, not into hex digits. This
         * method is public, so any caller other than getStatusDataItem must handle the exception
         * described below itself.
         */
        fun parseKey(id: Int, value: Int): Int {
            // The leading "" makes + build a String instead of adding the numbers, because without
            // it 3346 + 1 would give 3347. A negative value, such as 3346 with -1, yields
            // "3346-1". A join past the Int range, such as 3346 with 123456, yields "3346123456",
            // which is above 2147483647. Both cases make parseInt throw NumberFormatException.
            return Integer.parseInt("" + id + value)
        }

        /**
         * Picks the result in a fixed order: the 0xd10 code first, then the table, then a fallback
         * built from the inputs. The answer is therefore never null, and in every UNRECOGNIZED
         * case it keeps the caller's own code and value.
         */
        fun getStatusDataItem(code: Int, value: Int): StatusDataErrorItem {
            // 0xd10 is 3344 and is tested before the table, so any value with this code gets the
            // permission message. For example, code 3344 with value 7 never leads to a lookup of
            // 33447.
            if (code == 0xd10) {
                // A new item is built on each call with the given value kept unchanged, typed
                // UNRECOGNIZED because no operation kind is set for this code.
                return StatusDataErrorItem(
                    OperationErrorType.UNRECOGNIZED,
                    code,
                    value,
                    "Operations failed due to no permission"
                )
            }
            // The lookup uses the same joined key as the table. A hit returns the shared table
            // instance rather than a new item; a key that does not parse is no table entry.
            return (try { statusDataMap[parseKey(code, value)] } catch (e: NumberFormatException) { null })
                ?: StatusDataErrorItem(OperationErrorType.UNRECOGNIZED, code, value, "Unrecognized Error")
        }

        /**
         * Passes the message's id as the code, so that id has to follow the same numbering as the
         * table's codes, for example 0xd14 for lock failures.
         */
        fun getStatusDataItem(statusData: CarshareMessaging.StatusData): StatusDataErrorItem {
            return getStatusDataItem(statusData.id, statusData.value)
        }
    }
}
