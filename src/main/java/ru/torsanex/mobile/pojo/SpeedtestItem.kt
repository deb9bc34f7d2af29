/*
 * State of one speed test run: server data, bit rate, progress, time and status.
 */
package ru.torsanex.mobile.pojo

import java.math.BigDecimal
import java.math.RoundingMode

import ru.torsanex.mobile.speedtest.SpeedTestHelper

class SpeedtestItem {
    var serverData : SpeedTestHelper.ServerData? = null
    var speedInBits : BigDecimal? = BigDecimal.valueOf(0)
    val speedInMBits : BigDecimal
        get(){
            // divide keeps speedInBits' scale, so 2500000 becomes 3 then 3.0; a null speedInBits
            // throws.
            return speedInBits!!.divide(BigDecimal.valueOf(1000000), RoundingMode.CEILING).setScale(1, RoundingMode.CEILING)
        }
    var progress = 0f
    var testTime = 0L
    var status = Status.STOPPED

    enum class Status{
        STOPPED, STARTED, ERROR, TIMEOUT
    }
}
