/*
 * Gathers three log entries for a report: device info keyed by the library's unique id, the SIP
 * log and the logcat log. The three collectors run concurrently on Dispatchers.Default, and
 * clearLogs forwards to clearDeviceLog.
 */
package cz.dorvezo.forms

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.forms.activity.mvxview.LogPresenter
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.util.LogData
import cz.dorvezo.util.clearDeviceLog
import cz.dorvezo.util.collectDeviceInfo
import cz.dorvezo.util.collectLogCatLog
import cz.dorvezo.util.collectSipLog
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class SipLogProvider : LogPresenter.LogProvider {

    override suspend fun provideLogs(): List<LogData> {
        // The id is read on the caller's context, before the switch to Dispatchers.Default.
        val uuid: String = Instance.System.getUniqueId()
        return withContext(Dispatchers.Default) {
            val result = mutableListOf<LogData>()

            // Collect all logs in parallel, then gather them in start order
            val deferredLogs = mutableSetOf<Deferred<LogData>>().apply {
                add(async {
                    collectDeviceInfo(uuid, AndroidUtil.getContext())
                })
                add(async { collectSipLog() })
                add(async { collectLogCatLog() })
            }

            // mutableSetOf keeps insertion order, so the result is always device, SIP, logcat,
            // whichever collector finishes first.
            deferredLogs.forEach { result.add(it.await()) }

            return@withContext result
        }
    }

    override fun clearLogs() = clearDeviceLog()
}
