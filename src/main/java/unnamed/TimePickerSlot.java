package unnamed;

import java.lang.invoke.VarHandle;

import kotlin.Unit;

public final class TimePickerSlot implements ya0 {
   public final byte kind;
   public oo content;
   public oo trailing;

   public TimePickerSlot(byte kind) {
      this.kind = kind;
   }

   @Override
   public final Object e(Object composer, Object changed) {
      byte kind = this.kind;
      Unit unit = Unit.INSTANCE;
      switch (kind) {
         case 0: {
            oo content = this.content;
            oo trailing = this.trailing;
            rb0 rb = (rb0) composer;
            int flags = (Integer) changed;
            Integer zero = 0;
            if (rb.O(flags & 1, (flags & 3) != 2)) {
               content.e(rb, zero);
               if (trailing == null) {
                  rb.X(-1102003461);
               } else {
                  rb.X(795735494);
                  trailing.e(rb, zero);
               }
               rb.p(false);
            } else {
               rb.R();
            }
            return unit;
         }
         default: {
            oo content = this.content;
            oo trailing = this.trailing;
            rb0 rb = (rb0) composer;
            int flags = (Integer) changed;
            if (rb.O(flags & 1, (flags & 3) != 2)) {
               float spacing = ((fz) rb.j(mj0.c)).e;
               fz offset = fz.a(8.0F - ((Float.isNaN(spacing) ? 0.0F : spacing) - gi.b()));
               fz minimum = fz.a(0.0F);
               fz maximum = fz.a(8.0F);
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
               float padding = offset.e;
               TimePickerSlot slot = new TimePickerSlot((byte) 0);
               slot.content = content;
               slot.trailing = trailing;
               VarHandle.storeStoreFence();
               v3.b(padding, uj0.W(-459506658, slot, rb), rb, 384);
            } else {
               rb.R();
            }
            return unit;
         }
      }
   }
}
