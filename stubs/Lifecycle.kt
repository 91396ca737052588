// Stands in for AndroidX lifecycle: ViewModel, ViewModelStore(Owner), ViewModelProvider with its
// factory and creation extras, and the view-tree owner lookup.
package unnamed

import android.app.Application
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class StoredModel {
    val modelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    protected open fun onCleared() {}

    fun clear() {
        modelScope.cancel()
        onCleared()
    }
}

class ModelStore {
    private val models = HashMap<String, StoredModel>()

    operator fun get(key: String) = models[key]

    /**
     * A model already stored under the key is replaced without being cleared. AndroidX's
     * ViewModelStore.put calls clear() on the old model.
     */
    operator fun set(key: String, model: StoredModel) {
        models[key] = model
    }

    fun clear() {
        models.values.forEach { it.clear() }
        models.clear()
    }
}

fun interface ModelFactory {
    fun create(modelClass: ClassRef, extras: ModelExtras): StoredModel
}

class ModelExtras(val application: Application)

class ClassRef(val jClass: Class<*>)

object ClassRefs {
    @JvmStatic
    fun of(jClass: Class<*>) = ClassRef(jClass)
}

object ClassNames {
    private val names = mapOf(
        "boolean" to "kotlin.Boolean", "byte" to "kotlin.Byte", "char" to "kotlin.Char", "short" to "kotlin.Short",
        "int" to "kotlin.Int", "long" to "kotlin.Long", "float" to "kotlin.Float", "double" to "kotlin.Double",
        "java.lang.Object" to "kotlin.Any", "java.lang.String" to "kotlin.String",
    )

    fun kotlinName(javaName: String) = names[javaName]
}

class ModelProviderCore(val store: ModelStore, val factory: ModelFactory, val extras: ModelExtras) {
    fun getModel(modelClass: ClassRef, key: String): StoredModel =
        store[key] ?: factory.create(modelClass, extras).also { store[key] = it }
}

class ModelProvider(val store: ModelStore, val factory: ModelFactory, val extras: ModelExtras) {
    fun get(modelClass: ClassRef) = SecureStore(store, factory, extras).createViewModel(modelClass)
}

/** Models with an (Application) constructor are built with the extras' application. */
class ViewModelOwner(application: Application) {
    val modelStore = ModelStore()
    @JvmField
    val factory = lazy {
        ModelFactory { ref, extras ->
            ref.jClass.getConstructor(Application::class.java).newInstance(extras.application) as StoredModel
        }
    }
    val creationExtras = ModelExtras(application)
}

object ViewTreeOwners {
    fun set(view: View, owner: ViewModelOwner) {
        // The owner goes into the view's plain tag, which replaces any other tag. AndroidX keeps
        // it under its own tag id.
        view.tag = owner
    }

    @JvmStatic
    fun findOwner(view: View?): ViewModelOwner? =
        generateSequence(view) { it.parent as? View }.firstNotNullOfOrNull { it.tag as? ViewModelOwner }
}
