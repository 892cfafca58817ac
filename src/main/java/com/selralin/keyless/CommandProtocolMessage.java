package com.selralin.keyless;

/**
 * A message of the command protocol. Declared in Java so Kotlin callers read it as {@code bytes}.
 */
public interface CommandProtocolMessage {
    /**
     * The message encoded as bytes.
     */
    byte[] getBytes();
}
