// Stands in for Compose's saveable-state pieces: the saver scope and savers, the state registries
// holder, and the open-addressing scatter map it keeps its registries in.
package unnamed

interface SaveScope

class StateHolder(@JvmField val owner: Owner) {
    class Owner(@JvmField val state: StateValue)
}

fun interface Registry {
    /** A snapshot of the registry's saved values. */
    fun saveAll(): Map<Any?, Any?>
}

class StateRegistryHolder(@JvmField val savedStates: MutableMap<Any?, Any?>, @JvmField val registries: OpenHashMap)

class SaveableEntry(@JvmField val id: Any?, @JvmField val data: Any?)

class ValueWrapper(@JvmField val value: Any?)

class FloatPair(@JvmField val first: Float, @JvmField val second: Float)

object Savers {
    /** Saves a value as it is (DispatchFunction kind 26). */
    @JvmField val AUTO: TwoArgFunction = DispatchFunction(26, 0.toByte())

    @JvmStatic
    fun save(value: Any?, saver: TwoArgFunction, scope: SaveScope): Any? = saver(scope, value)
}

private const val EMPTY_GROUP = -9187201950435737472L // eight 0x80 (empty) control bytes

/**
 * Open addressing over capacity = 8 * groups - 1 slots, linear probing. metadata holds one control
 * byte per slot, 8 to a word: below 128 occupied, 0x80 empty; the byte after the last slot is the
 * 0xFF sentinel, and one extra word follows the groups.
 */
class OpenHashMap {
    @JvmField var keys: Array<Any?> = arrayOfNulls(7)
    @JvmField var values: Array<Any?> = arrayOfNulls(7)
    @JvmField var metadata = emptyMetadata(7)

    private fun emptyMetadata(capacity: Int): LongArray {
        val words = LongArray((capacity + 1) / 8 + 1) { EMPTY_GROUP }
        words[capacity shr 3] = words[capacity shr 3] or (0xFFL shl ((capacity and 7) shl 3))
        return words
    }

    /**
     * This stub probes slot by slot and grows only once every slot is taken. The androidx
     * ScatterMap probes by group and grows at a 7/8 load factor.
     */
    operator fun set(key: Any?, value: Any?) {
        val capacity = keys.size
        var index = (key.hashCode() and 0x7FFFFFFF) % capacity
        repeat(capacity) {
            val shift = (index and 7) shl 3
            val word = metadata[index shr 3]
            if ((word ushr shift and 0xFF) == 0x80L || keys[index] == key) {
                metadata[index shr 3] = word and (0xFFL shl shift).inv() or ((key.hashCode() and 0x7F).toLong() shl shift)
                keys[index] = key
                values[index] = value
                return
            }
            index = (index + 1) % capacity
        }
        // Full: rehash into twice the groups.
        val oldKeys = keys
        val oldValues = values
        keys = arrayOfNulls(capacity * 2 + 1)
        values = arrayOfNulls(capacity * 2 + 1)
        metadata = emptyMetadata(capacity * 2 + 1)
        for (i in oldKeys.indices) this[oldKeys[i]] = oldValues[i]
        this[key] = value
    }
}
