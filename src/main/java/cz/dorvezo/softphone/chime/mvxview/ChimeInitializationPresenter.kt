/*
 * Loads and updates the Chime account for the initialization dialog and exposes the state as
 * LiveData. The two request methods launch in the owner's lifecycleScope. Each returns early while
 * another request runs, raises the busy flag around its suspend call, and publishes the handler's
 * result as the new account value. A network change retries the load when the last result failed.
 */
package cz.dorvezo.softphone.chime.mvxview

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import cz.dorvezo.ali.Json
import cz.dorvezo.ali.Log
import cz.dorvezo.common.viewmvx.BaseObservablePresenterMvx
import cz.dorvezo.libsoftphone.network.Network
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.utils.saveChimeAccount
import kotlinx.coroutines.launch

class ChimeInitializationPresenter(lifecycleOwner: LifecycleOwner) :
    BaseObservablePresenterMvx<ChimeInitializationPresenter.Listener>(lifecycleOwner),
    Listeners.OnNetworkChangeDetected {

    companion object {
        private val LOG = Log(ChimeInitializationPresenter::class.java)
    }

    /**
     * Coroutines launched here are cancelled when the owner is destroyed.
     */
    private val fetchingScope = lifecycleOwner.lifecycleScope

    private var isFetching = MutableLiveData(false)
    val fetching: LiveData<Boolean> get() = isFetching

    private var accountData = MutableLiveData<ChimeMeetingHandler.Result<ChimeAccount>>()
    val account: LiveData<ChimeMeetingHandler.Result<ChimeAccount>> get() = accountData

    fun initAccount() {
        fetchingScope.launch {
            // lifecycleScope runs on the main dispatcher, and this check and the flag set below
            // both happen before the first suspension, so a second call launched meanwhile sees
            // true and exits.
            if (isFetching.value == true) return@launch
            accountData.value = try {
                isFetching.value = true
                ChimeMeetingHandler.getInstance()
                    .getAccountSuspend()

            } finally {
                // Cleared in finally so a thrown or cancelled fetch does not leave loading stuck
                // on, and before the result is set so that the loading view does not cover it.
                isFetching.value = false
            }
        }
    }


    fun updateDisplayName(displayName: String) {
        fetchingScope.launch {
            if (isFetching.value == true) return@launch
            // The update needs the id and version of the last published account, so it does
            // nothing before a load has produced one.
            val oldAccount = accountData.value?.data ?: return@launch
            // A failed update also replaces the stored result, so the dialog shows the error and a
            // later network change reloads the account.
            accountData.value = try {
                isFetching.value = true
                ChimeMeetingHandler.getInstance().updateAccountSuspend(
                    accountId = oldAccount.id,
                    changes = arrayOf(
                        FieldChange(key = "displayName", value = Json(displayName))
                    ),
                    version = oldAccount.version
                )
            } finally {
                isFetching.value = false
            }
        }
    }

    fun saveAccount(chimeAccount: ChimeAccount) {
        // Persisting is delegated unchanged to saveChimeAccount.
        saveChimeAccount(chimeAccount)
    }

    interface Listener

    override fun onNetworkChangeDetected(network: Network) {
        // When no result exists yet, the value is null rather than false, so this does not retry
        // before the first load finishes.
        if (network != Network.None && accountData.value?.info?.success == false) {
            initAccount()
        }
    }

}
