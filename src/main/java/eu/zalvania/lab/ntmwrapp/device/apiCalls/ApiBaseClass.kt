package eu.zalvania.lab.ntmwrapp.device.apiCalls

import android.content.SharedPreferences

class ApiBaseClass(private val sharedPreferences: SharedPreferences) {
    // The names and types that UserStatusUpdater and TokenUpdater read.
    fun saveDataInSharedPreferences(objectModel: DeviceObjectModel) {
        sharedPreferences.edit()
            .putString("identifier", objectModel.identifier)
            .putInt("userID", objectModel.userID)
            .apply()
    }
}
