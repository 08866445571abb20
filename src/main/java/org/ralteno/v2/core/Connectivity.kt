package org.ralteno.v2.core

/** Connection state. */
enum class Connectivity { NotConnected, Connecting, Connected }
