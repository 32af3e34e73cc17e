/*
 * Renders a queued command's bytes as hex for the queue log.
 */
package app.bluetooth

import talravel.by.alcoshow.data.QueueCommand

@OptIn(ExperimentalStdlibApi::class)
internal val QueueCommandFormatter =
    { it: QueueCommand -> it.command.toHexString() }
