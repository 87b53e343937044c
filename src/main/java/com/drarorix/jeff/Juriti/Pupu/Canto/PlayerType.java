/*
 * An enum with a single player type, STREAM.
 */
package com.drarorix.jeff.Juriti.Pupu.Canto;

enum PlayerType {
    STREAM
}
