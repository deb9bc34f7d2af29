/*
 * Gives the app one persistent random device id. getInstance builds a single instance lazily from
 * AppMain.applicationContext(), using double-checked locking on the volatile INSTANCE. getDeviceId
 * reads the id from the private "device_info" preferences and creates and stores a UUID on the
 * first call.
 */
package ru.torsanex.mobile.utils

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import ru.torsanex.mobile.AppMain

class DeviceIdItility(applicationContext: Context) {

    companion object {

        @Volatile
        private var INSTANCE: DeviceIdItility? = null

        fun getInstance(): DeviceIdItility =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: build(AppMain.applicationContext()).also { INSTANCE = it }
            }

        private fun build(context: Context): DeviceIdItility {
            return DeviceIdItility(context)
        }

    }


    private val mPreferences: SharedPreferences =
        applicationContext.getSharedPreferences("device_info", Context.MODE_PRIVATE)


    fun getDeviceId(): String {
        return mPreferences.getString("device_id", null) ?: generateAndSaveNewDeviceId()
    }

    private fun generateAndSaveNewDeviceId(): String {
        val newDeviceId = UUID.randomUUID().toString()
        // apply updates the in-memory preferences at once, so the next getDeviceId call returns
        // this same id.
        mPreferences.edit().putString("device_id", newDeviceId).apply()
        return newDeviceId
    }
}
