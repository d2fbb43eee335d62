/*
 * Draws one half of the time picker's AM/PM toggle: kind 0 shows the AM label and any other kind
 * shows the PM label. Each label reads the time state and base style that are set on the instance
 * before it is invoked, and is bold only when the state is in its own period.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.belreza.weckruf.R;

public final class AmPmLabel implements Function3<Object, Object, Object, Object> {
   /**
    * 0 selects the AM branch, and every other value falls through to the PM branch.
    */
   public final byte kind;
   public TimePickerState timeState;
   public TextStyle textStyle;

   public AmPmLabel(byte kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object scope, Object composer, Object changed) {
      byte kind = this.kind;
      Unit unit = Unit.INSTANCE;
      switch (kind) {
         case 0: {
            TimePickerState timeState = this.timeState;
            TextStyle textStyle = this.textStyle;
            Composer rb = (Composer) composer;
            int flags = (Integer) changed;
            // When the change flags show that nothing needs recomposing, the else branch skips the
            // group instead of drawing.
            if (rb.shouldExecute(flags & 1, (flags & 0x11) != 16)) {
               // AM is bold only while isPm is false; otherwise the base style is reused
               // unchanged.
               TextStyle style = !TimePickerKt.isPm(timeState) ? TextStyle.copyDefault(textStyle, 0L, 0L, FontWeight.Bold, null, 0L, 0L, null, 16777211) : textStyle;
               TextKt.Text(ComposeCalls.stringResource(R.string.m3c_time_picker_am, rb), null, 0L, 0L, null, 0L, null, null, 0L, 0, false,
                     0, 0, style, rb, 0, 131070);
            } else {
               rb.skipToGroupEnd();
            }
            return unit;
         }
         default: {
            TimePickerState timeState = this.timeState;
            TextStyle textStyle = this.textStyle;
            Composer rb = (Composer) composer;
            int flags = (Integer) changed;
            if (rb.shouldExecute(flags & 1, (flags & 0x11) != 16)) {
               // This mirrors the AM case, so for any one state the two labels are never both
               // bold.
               TextStyle style = TimePickerKt.isPm(timeState) ? TextStyle.copyDefault(textStyle, 0L, 0L, FontWeight.Bold, null, 0L, 0L, null, 16777211) : textStyle;
               TextKt.Text(ComposeCalls.stringResource(R.string.m3c_time_picker_pm, rb), null, 0L, 0L, null, 0L, null, null, 0L, 0, false,
                     0, 0, style, rb, 0, 131070);
            } else {
               rb.skipToGroupEnd();
            }
            return unit;
         }
      }
   }
}
