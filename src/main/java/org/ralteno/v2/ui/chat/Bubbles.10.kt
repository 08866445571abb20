package org.ralteno.v2.ui.chat
