/*
 * Describes a styled UI node through two one-argument callbacks and a style, creating a StyledNode
 * from them and copying them onto an existing node on update. On update, the node's previous
 * style, view and density are compared with the current ones, and the node's handle is recreated
 * when any differ, then refreshed. Equality is identity only, while hashCode mixes the callbacks
 * and style with fixed constants.
 */
package unnamed;

import android.view.View;

public final class NodeElement extends NodeElementBase {
    public final OneArgFunction start;
    public final OneArgFunction end;
    public final NodeStyle spec;

    public NodeElement(OneArgFunction start, OneArgFunction end, NodeStyle spec) {
        this.start = start;
        this.end = end;
        this.spec = spec;
    }

    @Override
    public final boolean equals(Object o) {
        // Two separately built elements are never equal, even with the same callbacks and style.
        return this == o;
    }

    @Override
    public final UiNode create() {
        return new StyledNode(start, end, spec);
    }

    @Override
    public final void update(UiNode uiNode) {
        StyledNode node = (StyledNode) uiNode;
        node.getClass();
        // The old style, view and density are captured before the fields are overwritten so they
        // can be compared below.
        NodeStyle oldSpec = node.spec;
        View oldView = node.view;
        DensityInfo oldDensity = node.density;
        node.start = start;
        node.end = end;
        NodeStyle newSpec = spec;
        node.spec = newSpec;
        View view = NodeViews.requireView(node);
        DensityInfo density = NodeTree.requireLayoutNode(node).density;
        // Recreation is only considered when a handle already exists; refreshHandle runs in both
        // cases.
        if (node.handle != null) {
            SemanticsKey positionKey = NodeKeys.POSITION;
            // Rebuild the handle when the style, view or density changed
            if ((!Float.isNaN(Float.NaN) || !Float.isNaN(Float.NaN)) && !newSpec.isSupported() || !DpUtils.equal(Float.NaN, Float.NaN)
                    || !DpUtils.equal(Float.NaN, Float.NaN) || !newSpec.equals(oldSpec) || !view.equals(oldView) || !UiHelpers.areEqual(density, oldDensity)) {
                node.recreateHandle();
            }
        }
        node.refreshHandle();
    }

    @Override
    public final int hashCode() {
        // The hash covers start, end and spec with 31 as multiplier, but equals is by identity, so
        // equal hashes never imply equal elements.
        int hash = HashUtil.mixBoolean(HashUtil.mixFloat(Float.NaN,
                HashUtil.mixFloat(Float.NaN, HashUtil.mixLong(HashUtil.mixBoolean(HashUtil.mixFloat(Float.NaN, this.start.hashCode() * 961, 31), 31, true), 31, 9205357640488583168L),
                31), 31), 31, true);
        int combined = (this.end.hashCode() + hash) * 31;
        return this.spec.hashCode() + combined;
    }
}
