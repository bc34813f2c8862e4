package eu.zalvania.lab.ntmwrapp.device.apiCalls

/**
 * The CRM's answer for a device.
 */
data class DeviceObjectModel(val identifier: String, val userID: Int)
