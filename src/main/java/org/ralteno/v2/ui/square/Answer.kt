/*
 * Declares a three-valued answer: yes, no, or not shown.
 */
package org.ralteno.v2.ui.square

enum class Answer {
    YES, NO, NOT_SHOWN
}
