/*
 * Vertical drag control for a decibel value between MIN_DB and MAX_DB, with an extra no-value
 * state placed one step below MIN_DB. The thumb is drawn fixed at the panel's vertical centre
 * while the scale scrolls past it. beginDragFromScreen must be called before dragFromScreen,
 * because it records the anchor screen position and starting value. Each drag update that changes
 * the value triggers a redraw, a haptic tick and the listener, which receives null in the no-value
 * state.
 */
package dev.jallebex.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;

final class ValueSliderView extends View {
    interface OnValueChange { void onValue(Integer value); }
    static final int MIN_DB = -10; static final int MAX_DB = 120;
    private static final int TRACK_DP = 46, TOP_DP = 34, HALF_DP = 96, STEP_DP = 30, WIDTH_DP = 128, LABEL_RIGHT_DP = 34, BUBBLE_LEFT_DP = 62, BUBBLE_RIGHT_DP = 120, BOTTOM_DP = 24;
    private final int accent, step; private final String caption; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF rect = new RectF(); private OnValueChange listener;
    private int value; private boolean hasValue = true; private float downY, downValue;

    ValueSliderView(Context context, int accent, int fixedStep, String caption) {
        super(context); this.accent = accent; this.step = Math.max(1, fixedStep); this.caption = caption;
        GradientDrawable background = new GradientDrawable(); background.setColor(Color.rgb(255, 253, 247)); background.setCornerRadius(dp(18)); background.setStroke(Math.round(dp(2)), Color.argb(90, Color.red(accent), Color.green(accent), Color.blue(accent))); setBackground(background); setElevation(dp(10));
    }

    /**
     * centerOffset matches centerY in onDraw, so a caller can position the panel to put the thumb
     * at a chosen point.
     */
    static int panelWidth(Context context) { return px(context, WIDTH_DP); } static int panelHeight(Context context) { return px(context, TOP_DP + HALF_DP * 2 + BOTTOM_DP); } static int centerOffset(Context context) { return px(context, TOP_DP + HALF_DP); }
    static int px(Context context, float dp) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics())); } void setOnValueChange(OnValueChange listener) { this.listener = listener; }
    /**
     * Values are snapped to the nearest step multiple before clamping; with step 5, 13 becomes 15,
     * and null switches to the no-value state while keeping the previous value.
     */
    void setValue(Integer next) { hasValue = next != null; if (hasValue) value = clamp(Math.round(next / (float) step) * step); invalidate(); } Integer getValue() { return hasValue ? value : null; }
    void beginDragFromScreen(float screenY) { downY = screenY; downValue = position(); }
    void dragFromScreen(float screenY) {
        // This is pixels per dB: each step spans STEP_DP dp, so with step 5 one dB covers 6 dp,
        // and dragging down by 60 dp from 20 reaches 30.
        float stepPixels = dp(STEP_DP) / step;
        float desired = downValue + (screenY - downY) / stepPixels;
        // At either end the anchor is moved so that further dragging past the limit is absorbed,
        // and reversing direction responds immediately instead of first working back through the
        // overshoot.
        if (desired < noValuePosition()) { float keep = noValuePosition() - downValue; downY = screenY - keep * stepPixels; desired = noValuePosition(); }
        else if (desired > MAX_DB) { float keep = MAX_DB - downValue; downY = screenY - keep * stepPixels; desired = MAX_DB; }
        // With step 5, no-value sits at -15; a desired value of -13 rounds to -15 and gives no
        // value, while -12 rounds to -10 and keeps a value.
        boolean nextHasValue = Math.round(desired / step) * step >= MIN_DB; int next = nextHasValue ? clamp(Math.round(desired / step) * step) : value;
        // The listener only hears about real changes, so small movements within one step produce
        // no callbacks or ticks.
        if (nextHasValue != hasValue || next != value) { hasValue = nextHasValue; value = next; invalidate(); performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK); if (listener != null) listener.onValue(getValue()); }
    }
    private int clamp(int candidate) { return Math.max(MIN_DB, Math.min(MAX_DB, candidate)); } private float position() { return hasValue ? value : noValuePosition(); } private float noValuePosition() { return MIN_DB - step; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); float x = dp(TRACK_DP), centerY = dp(TOP_DP + HALF_DP), half = dp(HALF_DP); float pixelsPerDb = dp(STEP_DP) / step;
        paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(sp(12)); paint.setColor(accent); canvas.drawText(caption, getWidth() / 2f, dp(23), paint);
        paint.setColor(Color.rgb(230, 227, 219)); rect.set(x - dp(3), centerY - half, x + dp(3), centerY + half); canvas.drawRoundRect(rect, dp(3), dp(3), paint);
        // spread is the number of dB visible in half the track plus a margin of five; with step 5
        // that is 16 + 5 = 21. Integer division truncates toward zero, so first stays on a
        // multiple of five.
        float current = position(); int spread = Math.round(half / pixelsPerDb) + 5; int first = Math.max(MIN_DB, (Math.round(current - spread) / 5) * 5);
        paint.setStrokeWidth(dp(1.5f)); paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(sp(11));
        for (int db = first; db <= Math.min(MAX_DB, current + spread); db += 5) {
            // Ticks fall every 5 dB and move opposite to the value, so higher values sit lower on
            // the track; ticks beyond the track ends are skipped.
            float y = centerY + (db - current) * pixelsPerDb; if (y < centerY - half || y > centerY + half) continue;
            boolean major = db % 10 == 0; paint.setStyle(Paint.Style.STROKE); paint.setColor(Color.rgb(214, 210, 200)); canvas.drawLine(x - dp(major ? 11 : 7), y, x + dp(major ? 11 : 7), y, paint);
            if (major) { paint.setStyle(Paint.Style.FILL); paint.setColor(Color.rgb(120, 126, 122)); paint.setTextAlign(Paint.Align.RIGHT); canvas.drawText(String.valueOf(db), dp(LABEL_RIGHT_DP), y + sp(4), paint); }
        }
        // The no-value marker scrolls like a tick and is drawn only while it lies within the
        // track.
        float noValueY = centerY + (noValuePosition() - current) * pixelsPerDb; if (noValueY >= centerY - half && noValueY <= centerY + half) {
            paint.setStyle(Paint.Style.STROKE); paint.setColor(accent); canvas.drawLine(x - dp(11), noValueY, x + dp(11), noValueY, paint); paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.RIGHT); canvas.drawText("нет", dp(LABEL_RIGHT_DP), noValueY + sp(4), paint);
        }
        paint.setStyle(Paint.Style.FILL); paint.setColor(accent); canvas.drawCircle(x, centerY, dp(11), paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3)); paint.setColor(Color.WHITE); canvas.drawCircle(x, centerY, dp(6), paint);
        paint.setStyle(Paint.Style.FILL); paint.setColor(accent); rect.set(dp(BUBBLE_LEFT_DP), centerY - dp(18), dp(BUBBLE_RIGHT_DP), centerY + dp(18)); canvas.drawRoundRect(rect, dp(10), dp(10), paint);
        paint.setColor(Color.WHITE); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(sp(hasValue ? 19 : 16)); canvas.drawText(hasValue ? String.valueOf(value) : "нет", rect.centerX(), centerY + sp(hasValue ? 7 : 6), paint);
        paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(sp(10)); paint.setColor(Color.rgb(120, 126, 122)); canvas.drawText("дБ · шаг " + step, getWidth() / 2f, getHeight() - dp(8), paint);
    }
    /**
     * sp also follows the user's font scale, so text can grow independently of the dp-based
     * layout.
     */
    private float dp(float value) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()); } private float sp(float value) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics()); }
}
