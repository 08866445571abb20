/*
 * Enum with exactly three values, declared in order Main, Archive and Forward.
 */
package org.ralteno.v2.ui.chatlist

enum class ListMode { Main, Archive, Forward }
