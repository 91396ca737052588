/*
 * Packs many unrelated two-argument lambdas into one class and picks the body by the kind value
 * fixed at construction. A few kinds fold context elements, either joining their text with commas
 * or merging an element into an execution context while keeping the interceptor outermost. Most
 * kinds are composable content blocks that render an icon, label or screen, or skip their group
 * when the composer reports nothing to draw. The remaining kinds are save and measure callbacks
 * that turn state into saveable lists or maps, or forward an integer to an intrinsic measure.
 * Branches with no value to give return Unit.
 */
package unnamed;

import android.view.View;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.Map;

public final class DispatchFunction implements TwoArgFunction {
    /**
     * Chooses the branch of invoke and never changes after construction; any value outside 0 to 28
     * falls to the float-pair saver in the default branch.
     */
    public final int kind;

    public DispatchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                String acc = (String) p1;
                ContextElement element = (ContextElement) p2;
                // These getClass calls throw NullPointerException on a null accumulator or element
                // before any work is done.
                acc.getClass();
                element.getClass();
                // Folding elements A and B from an empty start gives "A" and then "A, B"; the
                // empty check keeps a separator from appearing before the first element.
                if (acc.length() == 0) {
                    return element.toString();
                }
                return acc + ", " + element;
            case 1:
                UiComposer composer = (UiComposer) p1;
                int changed = (Integer) p2;
                // Bit 0 of changed, and whether its low two bits equal 2, decide whether the block
                // renders; when shouldRender is false the composer skips to the group end instead,
                // and every composable branch below repeats this pattern.
                if (composer.shouldRender(changed & 1, (changed & 3) != 2)) {
                    // The view-model owner comes from the composition local first and falls back
                    // to the owner found on the current view.
                    ViewModelOwner owner = (ViewModelOwner) composer.consume(OwnerLocals.LOCAL_OWNER);
                    if (owner == null) {
                        // Both paths open a replace group, each with its own key, and close it
                        // before the null check, so the group is balanced whichever path ran.
                        composer.startReplaceGroup(1260197609);
                        owner = ViewTreeOwners.findOwner((View) composer.consume(AndroidLocals.LOCAL_VIEW));
                    } else {
                        composer.startReplaceGroup(1260196493);
                    }
                    composer.endReplaceGroup(false);
                    // With neither source giving an owner, Errors.illegalState is called and the
                    // branch returns null rather than Unit.
                    if (owner == null) {
                        Errors.illegalState("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner");
                        return null;
                    }
                    // The main view model is fetched through a provider built from the owner's
                    // store, factory and creation extras, then handed to the main screen with a
                    // changed value of 0.
                    MainScreen.render((MainViewModel) new ModelProvider(owner.getModelStore(), (ModelFactory) owner.factory.getValue(), owner.getCreationExtras()).get(ClassRefs.of(MainViewModel.class)), composer, 0);
                }
                else {
                    composer.skipToGroupEnd();
                }
                return unit;
            case 2:
                UiComposer composer2 = (UiComposer) p1;
                int changed2 = (Integer) p2;
                if (composer2.shouldRender(changed2 & 1, (changed2 & 3) != 2)) {
                    PreviewScreen.render(6, composer2);
                }
                else {
                    composer2.skipToGroupEnd();
                }
                return unit;
            case 3:
                UiComposer composer3 = (UiComposer) p1;
                int changed3 = (Integer) p2;
                if (composer3.shouldRender(changed3 & 1, (changed3 & 3) != 2)) {
                    // The menu icon is built on the first call and stored in
                    // MenuIconHolder.cached, so later calls reuse the same vector.
                    IconVector value = MenuIconHolder.cached;
                    if (value == null) {
                        VectorBuilder builder = new VectorBuilder("Filled.Menu", false);
                        int fillType = PathDefaults.FILL_TYPE;
                        SolidBrush solidColor = new SolidBrush(Colors.BLACK);
                        // Three closed bars, each starting at x=3 and running 18 units to x=21, 2
                        // units tall, covering y 16 to 18, 11 to 13 and 6 to 8.
                        PathBuilder path = new PathBuilder(1);
                        path.moveTo(3.0f, 18.0f);
                        path.horizontalLineToRelative(18.0f);
                        path.verticalLineToRelative(-2.0f);
                        path.lineTo(3.0f, 16.0f);
                        path.verticalLineToRelative(2.0f);
                        path.close();
                        path.moveTo(3.0f, 13.0f);
                        path.horizontalLineToRelative(18.0f);
                        path.verticalLineToRelative(-2.0f);
                        path.lineTo(3.0f, 11.0f);
                        path.verticalLineToRelative(2.0f);
                        path.close();
                        path.moveTo(3.0f, 6.0f);
                        path.verticalLineToRelative(2.0f);
                        path.horizontalLineToRelative(18.0f);
                        path.lineTo(21.0f, 6.0f);
                        path.lineTo(3.0f, 6.0f);
                        path.close();
                        VectorBuilder.addPath(builder, path.nodes, solidColor);
                        value = builder.build();
                        MenuIconHolder.cached = value;
                    }
                    // The escaped string is the content description, passed with the same flag
                    // value as the other icon branches.
                    IconView.render(value, "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440\u044b", null, 0L, composer3, 48);
                }
                else {
                    composer3.skipToGroupEnd();
                }
                return unit;
            case 4:
                UiComposer composer5 = (UiComposer) p1;
                int changed4 = (Integer) p2;
                if (composer5.shouldRender(changed4 & 1, (changed4 & 3) != 2)) {
                    // The settings icon is fetched from IconSet on each render rather than cached
                    // here.
                    IconView.render(IconSet.settingsIcon(), "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", null, 0L, composer5, 48);
                }
                else {
                    composer5.skipToGroupEnd();
                }
                return unit;
            case 5:
                UiComposer composer6 = (UiComposer) p1;
                int changed5 = (Integer) p2;
                if (composer6.shouldRender(changed5 & 1, (changed5 & 3) != 2)) {
                    // Same icon and description as kind 13, so the two branches render
                    // identically.
                    IconView.render(ComposeUtils.addIcon(), "\u041d\u043e\u0432\u044b\u0439 \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440", null, 0L, composer6, 48);
                }
                else {
                    composer6.skipToGroupEnd();
                }
                return unit;
            case 6:
                UiComposer composer7 = (UiComposer) p1;
                int changed6 = (Integer) p2;
                if (composer7.shouldRender(changed6 & 1, (changed6 & 3) != 2)) {
                    // The single letter is drawn bold inside a 22 by 14 size modifier, using the
                    // title style read from the typography composition local.
                    TextLabel.render("Q", UiHelpers.withSize(EmptyModifier.INSTANCE, 22.0f, 14.0f), 0L, 0L, FontWeights.BOLD, 0L, 0L, 0, false, 0, 0, ((AppTypography) composer7.consume(TypographyLocals.LOCAL_TYPOGRAPHY)).titleStyle, composer7, 1572918, 0, 131004);
                }
                else {
                    composer7.skipToGroupEnd();
                }
                return unit;
            case 7:
                UiComposer composer8 = (UiComposer) p1;
                int changed7 = (Integer) p2;
                if (composer8.shouldRender(changed7 & 1, (changed7 & 3) != 2)) {
                    // The stop icon is built once and kept in IconSet.stopIcon.
                    IconVector value2 = IconSet.stopIcon;
                    if (value2 == null) {
                        VectorBuilder builder2 = new VectorBuilder("Filled.Stop", false);
                        int fillType2 = PathDefaults.FILL_TYPE;
                        SolidBrush solidColor2 = new SolidBrush(Colors.BLACK);
                        ArrayList nodes = new ArrayList(32);
                        // One closed square: from (6,6) the path moves 12 right to (18,6), 12 down
                        // to (18,18), back to x=6, and closes to the start, giving a 12 by 12
                        // square.
                        nodes.add(new MoveToNode(6.0f, 6.0f));
                        nodes.add(new RelativeHorizontalNode(12.0f));
                        nodes.add(new RelativeVerticalNode(12.0f));
                        nodes.add(new HorizontalToNode(6.0f));
                        nodes.add(CloseNode.INSTANCE);
                        VectorBuilder.addPath(builder2, nodes, solidColor2);
                        value2 = builder2.build();
                        IconSet.stopIcon = value2;
                    }
                    IconView.render(value2, "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c", null, 0L, composer8, 48);
                }
                else {
                    composer8.skipToGroupEnd();
                }
                return unit;
            case 8:
                UiComposer composer10 = (UiComposer) p1;
                int changed8 = (Integer) p2;
                if (composer10.shouldRender(changed8 & 1, (changed8 & 3) != 2)) {
                    // Kinds 8 through 12 each draw one fixed label with default styling and
                    // identical flags; only the text differs.
                    TextLabel.render("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043a QAgent", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer10, 6, 0, 262142);
                }
                else {
                    composer10.skipToGroupEnd();
                }
                return unit;
            case 9:
                UiComposer composer11 = (UiComposer) p1;
                int changed9 = (Integer) p2;
                if (composer11.shouldRender(changed9 & 1, (changed9 & 3) != 2)) {
                    TextLabel.render("\u0410\u0434\u0440\u0435\u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u0430", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer11, 6, 0, 262142);
                }
                else {
                    composer11.skipToGroupEnd();
                }
                return unit;
            case 10:
                UiComposer composer12 = (UiComposer) p1;
                int changed10 = (Integer) p2;
                if (composer12.shouldRender(changed10 & 1, (changed10 & 3) != 2)) {
                    TextLabel.render("\u041c\u043e\u0434\u0435\u043b\u044c", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer12, 6, 0, 262142);
                }
                else {
                    composer12.skipToGroupEnd();
                }
                return unit;
            case 11:
                UiComposer composer13 = (UiComposer) p1;
                int changed11 = (Integer) p2;
                if (composer13.shouldRender(changed11 & 1, (changed11 & 3) != 2)) {
                    TextLabel.render("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer13, 6, 0, 262142);
                }
                else {
                    composer13.skipToGroupEnd();
                }
                return unit;
            case 12:
                UiComposer composer14 = (UiComposer) p1;
                int changed12 = (Integer) p2;
                if (composer14.shouldRender(changed12 & 1, (changed12 & 3) != 2)) {
                    TextLabel.render("\u0421\u0438\u0441\u0442\u0435\u043c\u043d\u0430\u044f \u0438\u043d\u0441\u0442\u0440\u0443\u043a\u0446\u0438\u044f", null, 0L, 0L, null, 0L, 0L, 0, false, 0, 0, null, composer14, 6, 0, 262142);
                }
                else {
                    composer14.skipToGroupEnd();
                }
                return unit;
            case 13:
                UiComposer composer15 = (UiComposer) p1;
                int changed13 = (Integer) p2;
                if (composer15.shouldRender(changed13 & 1, (changed13 & 3) != 2)) {
                    IconView.render(ComposeUtils.addIcon(), "\u041d\u043e\u0432\u044b\u0439 \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440", null, 0L, composer15, 48);
                }
                else {
                    composer15.skipToGroupEnd();
                }
                return unit;
            case 14:
                ExecContext acc2 = (ExecContext) p1;
                ContextElement element2 = (ContextElement) p2;
                acc2.getClass();
                element2.getClass();
                // Any element already under the same key is dropped first; if nothing else is
                // left, the new element alone is the result.
                ExecContext remaining = acc2.minusKey(element2.getKey());
                EmptyExecContext empty = EmptyExecContext.INSTANCE;
                if (remaining == empty) {
                    return element2;
                }
                // Keep the interceptor as the outermost element of the combined context
                InterceptorKey interceptorKey = InterceptorKey.KEY;
                Interceptor interceptor = (Interceptor) remaining.get(interceptorKey);
                // Without an interceptor, the new element is simply placed in front of the
                // remaining context.
                if (interceptor == null) {
                    return new CombinedExecContext(element2, remaining);
                }
                ExecContext key = remaining.minusKey(interceptorKey);
                // Otherwise the interceptor is pulled out and wrapped around the rest: remaining
                // {A, I} with new element E becomes (I, (E, A)), and remaining {I} alone becomes
                // (I, E).
                return key == empty ? new CombinedExecContext(interceptor, element2) : new CombinedExecContext(interceptor, new CombinedExecContext(element2, key));
            case 15:
                Boolean flag = (Boolean) p1;
                ContextElement element3 = (ContextElement) p2;
                // The element is ignored and the flag comes back unchanged, so a fold with this
                // kind ends with its starting value.
                flag.booleanValue();
                return flag;
            case 16:
                // Kinds 16 and 17 are identical: both add the element to the context through plus.
                return ((ExecContext) p1).plus((ContextElement) p2);
            case 17:
                return ((ExecContext) p1).plus((ContextElement) p2);
            case 18:
                SaveScope stateScope = (SaveScope) p1;
                // Only the holder is read: the result is the current value of its owner's state.
                return (StateValue) ((StateHolder) p2).owner.state.getValue();
            case 19:
                // Kinds 19 to 22 each pass the integer to a different IntrinsicMeasure method and
                // return its result.
                return ((IntrinsicMeasure) p1).c0((Integer) p2);
            case 20:
                return ((IntrinsicMeasure) p1).b0((Integer) p2);
            case 21:
                return ((IntrinsicMeasure) p1).f((Integer) p2);
            case 22:
                return ((IntrinsicMeasure) p1).U((Integer) p2);
            case 23:
                UiComposer composer16 = (UiComposer) p1;
                ((Integer) p2).getClass();
                // The changed argument is only checked for null; the preview renders with the
                // flags from ChangeFlags.update(7) whatever was passed.
                PreviewScreen.render(ChangeFlags.update(7), composer16);
                return unit;
            case 24:
                // Increments the integer, so 4 gives 5; a null argument fails on unboxing.
                return (Integer) p1 + 1;
            case 25:
                SaveScope registryScope = (SaveScope) p1;
                StateRegistryHolder holder = (StateRegistryHolder) p2;
                // Each registry's saved values go into the holder's own savedStates map under the
                // registry's key, and a registry that saves nothing has its key removed so no old
                // entry stays behind.
                Map savedStates = holder.savedStates;
                OpenHashMap registries = holder.registries;
                Object[] keys = registries.keys;
                Object[] values = registries.values;
                long[] metadata = registries.metadata;
                // lastGroup is the index of the last metadata word scanned: a metadata array of
                // length 3 gives lastGroup 1, and a length below 2 skips the scan entirely.
                int lastGroup = metadata.length - 2;
                // Walk the open-addressing table, one group of 8 slots per metadata word
                if (lastGroup >= 0) {
                    int group = 0;
                    while (true) {
                        long word = metadata[group];
                        // Words that fail this bit test are passed over whole; the rest are
                        // scanned slot by slot.
                        if ((~(word << 7) & word & -9187201950435737472L) != -9187201950435737472L) {
                            // Groups before lastGroup scan 8 slots and the last scans 7, since
                            // ~(group - lastGroup) >>> 31 is 0 when group < lastGroup and 1 when
                            // they are equal; with lastGroup 1, group 0 scans 8 slots and group 1
                            // scans 7.
                            int slotCount = 8 - (~(group - lastGroup) >>> 31);
                            for (int slot = 0; slot < slotCount; slot++) {
                                // A low byte below 128 is treated as a filled slot whose key and
                                // value are read; shifting the word right by 8 after each slot
                                // brings the next slot's byte down.
                                if ((word & 255) < 128) {
                                    // The table index is the group times 8 plus the slot, so group
                                    // 2, slot 3 reads index 19.
                                    int index = (group << 3) + slot;
                                    Object registryKey = keys[index];
                                    Map saved = ((Registry) values[index]).saveAll();
                                    if (saved.isEmpty()) {
                                        savedStates.remove(registryKey);
                                    }
                                    else {
                                        savedStates.put(registryKey, saved);
                                    }
                                }
                                word >>= 8;
                            }
                            // Only the last group has fewer than 8 slots, so this stops the loop
                            // right after scanning it.
                            if (slotCount != 8) {
                                break;
                            }
                        }
                        if (group == lastGroup) {
                            break;
                        }
                        group++;
                    }
                }
                // An empty result comes back as null instead of an empty map.
                return savedStates.isEmpty() ? null : savedStates;
            case 26:
                SaveScope valueScope = (SaveScope) p1;
                // Returns the value unchanged.
                return p2;
            case 27:
                SaveScope entryScope = (SaveScope) p1;
                SaveableEntry entry = (SaveableEntry) p2;
                // An entry saves as a two-element list: its id, then its data saved with the
                // automatic saver in the same scope.
                return ComposeUtils.listOf(new Object[]{entry.id, Savers.save(entry.data, Savers.AUTO, entryScope)});
            case 28:
                SaveScope wrapperScope = (SaveScope) p1;
                ValueWrapper wrapper = (ValueWrapper) p2;
                // Saves the wrapper as the value it holds.
                return wrapper.value;
            default:
                SaveScope pairScope = (SaveScope) p1;
                FloatPair pair = (FloatPair) p2;
                // Any kind not matched above saves a float pair as the list [first, second].
                return ComposeUtils.listOf(new Float[]{pair.first, pair.second});
        }
    }

    /**
     * The marker byte is ignored; this constructor sets kind just as the one-argument form does.
     */
    public DispatchFunction(int kind, byte marker) {
        this.kind = kind;
    }
}
