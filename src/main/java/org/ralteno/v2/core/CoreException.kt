package org.ralteno.v2.core

/** Typed error surfaced by the core seam. */
class CoreException(message: String) : Exception(message)
