/*
 * Linear cycle of command exchange steps, in which each state names its one successor and the last
 * returns to IDLE.
 */
package com.selralin.keyless.command

internal enum class CommandState {
    IDLE {
        override fun updateState(): CommandState {
            return REQUESTING_TO_SEND
        }
    },

    REQUESTING_TO_SEND {
        override fun updateState(): CommandState {
            return AWAITING_CHALLENGE
        }
    },

    AWAITING_CHALLENGE {
        override fun updateState(): CommandState {
            return ISSUING_COMMAND
        }
    },

    ISSUING_COMMAND {
        override fun updateState(): CommandState {
            return AWAITING_CHALLENGE_ACK
        }
    },

    AWAITING_CHALLENGE_ACK {
        override fun updateState(): CommandState {
            return AWAITING_COMMAND_RESULT
        }
    },

    AWAITING_COMMAND_RESULT {
        override fun updateState(): CommandState {
            // Wrapping back to IDLE lets the same sequence repeat for the next command.
            return IDLE
        }
    };

    /**
     * Takes no input, so no step can be skipped; six calls from any state return to that state.
     */
    abstract fun updateState(): CommandState
}
