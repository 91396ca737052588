package unnamed

import java.util.ArrayList

class FlowTransformer(
    private val state: y01,
    private val delegate: rz,
) : rz {

    override suspend fun f(value: Any?) {
        val previous = state.e
        // en1.e marks that no value has been passed on yet
        if (previous === en1.e || !ha0.p(previous, value)) {
            state.e = value
            delegate.f(value)
        }
    }
}

class FirstMatchCollector(
    private val predicate: suspend (Any?) -> Boolean,
    private val result: y01,
) : rz {

    override suspend fun f(value: Any?) {
        if (predicate(value)) {
            result.e = value
            throw unnamed.f(this)
        }
    }
}

class PressStateCollector(
    private val presses: ArrayList<u90>,
    private val pressed: gn0,
) : rz {

    override suspend fun f(value: Any?) {
        val interaction = value as u90
        if (interaction is c00) {
            presses.add(interaction)
        } else if (interaction is d00) {
            presses.remove(interaction.a)
        }
        // Pressed stays true while any press is unreleased; a release removes only the press it
        // refers to.
        pressed.value = !presses.isEmpty()
    }
}

class InteractionCollector(
    private val node: m8,
    private val scope: sp,
) : rz {

    override suspend fun f(value: Any?) {
        val interaction = value as u90
        if (interaction is cy0) {
            if (node.z) {
                node.y0(interaction)
            } else {
                node.A.a(interaction)
            }
            return
        }
        var layer = node.w
        var targetAlpha = 0.0F
        // The layer is built lazily on the first non-cy0 interaction and then reused, keeping its
        // active list across calls.
        if (layer == null) {
            layer = mh()
            layer.a = node.s
            layer.b = node.v
            layer.c = p9(0.0F, bp1.a, 0.01F, 8)
            layer.d = ArrayList<u90>()
            n5.H(node)
            node.w = layer
        }
        @Suppress("UNCHECKED_CAST")
        val active = layer.d as ArrayList<u90>
        val isFirstKind = interaction is o50
        when {
            isFirstKind -> active.add(interaction)
            interaction is p50 -> active.remove(interaction.a)
            interaction is c00 -> active.add(interaction)
            interaction is d00 -> active.remove(interaction.a)
            interaction is hv -> active.add(interaction)
            interaction is iv -> active.remove(interaction.a)
            interaction is gv -> active.remove(interaction.a)
            else -> return
        }
        val latest = ni.d0(active) as u90?
        if (!ha0.p(layer.e as u90?, latest)) {
            if (latest != null) {
                (layer.b as es).a()
                if (isFirstKind) {
                    targetAlpha = 0.08F
                } else if (interaction is c00) {
                    targetAlpha = 0.1F
                } else if (interaction is hv) {
                    targetAlpha = 0.16F
                }
                var spec: tl1 = b31.a
                if (latest !is o50) {
                    if (latest is c00) {
                        spec = tl1(45, mw.c, 2)
                    } else if (latest is hv) {
                        spec = tl1(45, mw.c, 2)
                    }
                }
                ck0.D(scope, null, le1(layer, targetAlpha, spec, null), 3)
            } else {
                val previous = layer.e as u90?
                var spec: tl1 = b31.a
                // Only a release from an hv interaction uses the 150 timing; every other release
                // keeps the default spec.
                if (previous !is o50 && previous !is c00 && previous is hv) {
                    spec = tl1(150, mw.c, 2)
                }
                ck0.D(scope, null, h(layer, spec, null, 19), 3)
            }
            layer.e = latest
        }
    }
}

class OffsetCollector(
    private val animation: p9,
    private val scope: sp,
) : rz {

    override suspend fun f(value: Any?) {
        val target = (value as dq0).a
        // both offsets specified and their low halves differ: animate in a new job, else apply directly
        if (((animation.d() as dq0).a and 0x7fffffff7fffffffL) != 9205357640488583168L
            && (target and 0x7fffffff7fffffffL) != 9205357640488583168L
            && Float.fromBits(((animation.d() as dq0).a and 0xffffffffL).toInt())
            != Float.fromBits((target and 0xffffffffL).toInt())
        ) {
            // A change in the low 32 bits animates in a separate job; otherwise the value is
            // applied at once without animating.
            ck0.D(scope, null, n3(animation, target, null, 1), 3)
        } else {
            animation.e(dq0(target))
        }
    }
}
