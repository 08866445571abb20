package org.ralteno.v2.core
