package eu.zalvania.lab.ntmwrapp.device.apiCalls

/**
 * Iris's answer: the URL of the app's site.
 */
data class IrisObjectModel(val appUrl: String)
