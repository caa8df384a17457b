/*
 * Returns a new random UUID on each call rather than a stored one.
 */
package p.haeg.ads

import java.util.UUID

object SessionUuidSupplier : () -> UUID {
    override fun invoke(): UUID = UUID.randomUUID()
}
