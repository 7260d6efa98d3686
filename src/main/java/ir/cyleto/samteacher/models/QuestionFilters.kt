/*
 * Declares one top-level chains map from Int keys to strings, starting empty and exposed through
 * the read-only Map type.
 */
package ir.cyleto.samteacher.models

val chains:Map<Int, String> = mutableMapOf()
