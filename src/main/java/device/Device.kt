/*
 * Controls for a device: starting, stopping and disconnecting.
 */
package device

interface Device {
    fun start()
    fun stop()
    fun disconnect()
}
