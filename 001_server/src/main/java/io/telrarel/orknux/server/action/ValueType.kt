/*
 * Lists eight value kinds, from scalars and containers to CONNECTION and NONE.
 */
package io.telrarel.orknux.server.action

enum class ValueType {
    STRING,
    NUMBER,
    BOOLEAN,
    OBJECT,
    MAP,
    ARRAY,
    CONNECTION,
    NONE,
}
