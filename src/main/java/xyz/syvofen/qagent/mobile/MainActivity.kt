/*
 * Hosts the chat screen in a FrameLayout and redraws it each time MainViewModel's state changes.
 * The ViewModelOwner is handed across configuration changes through
 * onRetainNonConfigurationInstance, so a recreated activity reuses the same model store and view
 * model. That store is cleared only when the activity is finishing.
 */
package xyz.syvofen.qagent.mobile

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.ClassRefs
import unnamed.DispatchFunction
import unnamed.MainViewModel
import unnamed.ModelProvider
import unnamed.OwnerLocals
import unnamed.UiComposer
import unnamed.ViewModelOwner
import unnamed.ViewTreeOwners
import unnamed.installAndroidKeyStore

class MainActivity : Activity() {
    /**
     * Reuses the owner passed over a configuration change, or creates one on first start.
     */
    val owner by lazy { lastNonConfigurationInstance as? ViewModelOwner ?: ViewModelOwner(application) }
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        installAndroidKeyStore()
        super.onCreate(savedInstanceState)
        val content = FrameLayout(this)
        setContentView(content)
        ViewTreeOwners.set(content, owner)
        val composer = UiComposer(content)
        composer.provide(OwnerLocals.LOCAL_OWNER, owner)
        val model = ModelProvider(owner.modelStore, owner.factory.value, owner.creationExtras)
            .get(ClassRefs.of(MainViewModel::class.java)) as MainViewModel
        // MainScope runs on the main thread, so collection and rendering happen there and stop
        // when onDestroy cancels the scope.
        scope.launch { model.state.collect { composer.render { DispatchFunction(1, 0.toByte()).invoke(it, 0) } } }
    }

    override fun onRetainNonConfigurationInstance(): Any = owner

    override fun onDestroy() {
        scope.cancel()
        // A rotation keeps the models for the next instance; only finishing clears them.
        if (isFinishing) owner.modelStore.clear()
        super.onDestroy()
    }
}
