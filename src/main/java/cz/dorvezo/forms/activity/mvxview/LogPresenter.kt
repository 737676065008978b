/*
 * Loads logs from a LogProvider inside the owner's lifecycleScope and publishes the list through
 * LiveData. Clearing goes to the provider and then reloads.
 */
package cz.dorvezo.forms.activity.mvxview

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.util.LogData
import kotlinx.coroutines.launch

class LogPresenter(lifecycleOwner: LifecycleOwner, private val logProvider: LogProvider) :
    BaseObservablePresenterMvx<LogPresenter.Listener>(lifecycleOwner) {

    private val loadingScope = lifecycleOwner.lifecycleScope

    private var logsData = MutableLiveData<List<LogData>>()
    val logs: LiveData<List<LogData>> get() = logsData

    /** The logs arrive through logs. */
    fun loadLogs() {
        // The coroutine runs on the owner's main dispatcher and is cancelled when the owner is
        // destroyed, so the LiveData is set on the main thread.
        loadingScope.launch {
            logsData.value = logProvider.provideLogs()
        }
    }

    /** Clears the provider's logs and loads what is left. */
    fun clearLogs() {
        logProvider.clearLogs()
        loadLogs()
    }

    interface Listener

    interface LogProvider {
        suspend fun provideLogs(): List<LogData>

        fun clearLogs()
    }
}
