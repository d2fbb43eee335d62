package unnamed;

import kotlin.Unit;

import org.belreza.weckruf.R;

public final class AmPmLabel implements za0 {
   public final byte kind;
   public j4 timeState;
   public n12 textStyle;

   public AmPmLabel(byte kind) {
      this.kind = kind;
   }

   @Override
   public final Object c(Object scope, Object composer, Object changed) {
      byte kind = this.kind;
      Unit unit = Unit.INSTANCE;
      switch (kind) {
         case 0: {
            j4 timeState = this.timeState;
            n12 textStyle = this.textStyle;
            qj1 rowScope = (qj1) scope;
            rb0 rb = (rb0) composer;
            int flags = (Integer) changed;
            if (rb.O(flags & 1, (flags & 0x11) != 16)) {
               n12 style = !j32.s(timeState) ? n12.a(textStyle, 0L, 0L, p90.k, null, 0L, 0L, null, 16777211) : textStyle;
               w02.b(fh0.t(R.string.m3c_time_picker_am, rb), null, 0L, 0L, null, 0L, null, null, 0L, 0, false,
                     0, 0, style, rb, 0, 131070);
            } else {
               rb.R();
            }
            return unit;
         }
         default: {
            j4 timeState = this.timeState;
            n12 textStyle = this.textStyle;
            qj1 rowScope = (qj1) scope;
            rb0 rb = (rb0) composer;
            int flags = (Integer) changed;
            if (rb.O(flags & 1, (flags & 0x11) != 16)) {
               n12 style = j32.s(timeState) ? n12.a(textStyle, 0L, 0L, p90.k, null, 0L, 0L, null, 16777211) : textStyle;
               w02.b(fh0.t(R.string.m3c_time_picker_pm, rb), null, 0L, 0L, null, 0L, null, null, 0L, 0, false,
                     0, 0, style, rb, 0, 131070);
            } else {
               rb.R();
            }
            return unit;
         }
      }
   }
}
