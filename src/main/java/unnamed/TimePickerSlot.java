/*
 * Composes time picker slot content: kind 0 draws the content lambda, followed by the trailing
 * lambda when one is set. Any other kind first works out a padding from the minimum interactive
 * size, clamped to 0..8. It then wraps the same two lambdas in a kind-0 instance and hands that
 * instance, remembered, to v3.b together with the padding.
 */
package unnamed;

import java.lang.invoke.VarHandle;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class TimePickerSlot implements Function2<Object, Object, Object> {
   public final byte kind;
   public ComposableLambda content;
   public ComposableLambda trailing;

   public TimePickerSlot(byte kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object composer, Object changed) {
      byte kind = this.kind;
      Unit unit = Unit.INSTANCE;
      switch (kind) {
         case 0: {
            ComposableLambda content = this.content;
            ComposableLambda trailing = this.trailing;
            Composer rb = (Composer) composer;
            int flags = (Integer) changed;
            Integer zero = 0;
            // When the change flags show nothing to recompose, the group is skipped.
            if (rb.shouldExecute(flags & 1, (flags & 3) != 2)) {
               content.invoke(rb, zero);
               // The two branches use different replace-group keys, so composition tracks having
               // or lacking a trailing lambda as separate structures.
               if (trailing == null) {
                  rb.startReplaceGroup(-1102003461);
               } else {
                  rb.startReplaceGroup(795735494);
                  trailing.invoke(rb, zero);
               }
               rb.endReplaceGroup(false);
            } else {
               rb.skipToGroupEnd();
            }
            return unit;
         }
         default: {
            ComposableLambda content = this.content;
            ComposableLambda trailing = this.trailing;
            Composer rb = (Composer) composer;
            int flags = (Integer) changed;
            if (rb.shouldExecute(flags & 1, (flags & 3) != 2)) {
               float spacing = ((Dp) rb.consume(CompositionLocal.LocalMinimumInteractiveComponentSize)).value;
               // An unspecified size is NaN and is treated as 0. For example, if spacing minus
               // gi.b() is 0 the offset is 8, and if it is 12 the offset is -4, which the clamp
               // below raises to 0.
               Dp offset = Dp.box(8.0F - ((Float.isNaN(spacing) ? 0.0F : spacing) - gi.b()));
               Dp minimum = Dp.box(0.0F);
               Dp maximum = Dp.box(8.0F);
               if (minimum.compareTo(maximum) > 0) {
                  throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum
                        + " is less than minimum " + minimum + ".");
               }
               // Clamp the offset to the range 0..8
               if (offset.compareTo(minimum) < 0) {
                  offset = minimum;
               } else if (offset.compareTo(maximum) > 0) {
                  offset = maximum;
               }
               float padding = offset.value;
               TimePickerSlot slot = new TimePickerSlot((byte) 0);
               slot.content = content;
               slot.trailing = trailing;
               // The fence publishes content and trailing before the new slot is handed to
               // composition.
               VarHandle.storeStoreFence();
               // Passes the clamped padding, the remembered kind-0 slot and the composer to v3.b.
               v3.b(padding, ComposeCalls.rememberComposableLambda(-459506658, slot, rb), rb, 384);
            } else {
               rb.skipToGroupEnd();
            }
            return unit;
         }
      }
   }
}
