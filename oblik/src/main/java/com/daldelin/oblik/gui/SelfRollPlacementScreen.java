/*
 * Lets the player edit a seven-value accessory transform (three offsets, three rotations and one
 * scale) for one key, next to a live preview of the player. Every slider reads from
 * AccessoryTransformStore.editable, and every edit writes a whole new Transform back with
 * setLocal, so the screen keeps no copy of the values between frames. A left press picks a row and
 * starts a drag, dragging follows that remembered row, and release ends it; the mouse wheel nudges
 * whichever row is under the cursor. "Сохранить" passes the key to the AccessoryPoseSync sender,
 * while cancel and Escape drop the local edit with clearLocal, and "Сбросить" does the same but
 * keeps the screen open; every close reopens the parent screen.
 */
package com.daldelin.oblik.gui;

import com.zeydie.equipmentlib.api.EquipmentLibAPI;
import com.zeydie.equipmentlib.client.debug.AccessoryPoseSync;
import com.zeydie.equipmentlib.client.debug.AccessoryTransformStore;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public final class SelfRollPlacementScreen extends class_437 {
    private record Axis(String label, float min, float max, float wheelStep) {}

    /**
     * The order must match values() and the Transform constructor: tx, ty, tz, rotX, rotY, rotZ,
     * scale. The array index is also the slider row and the value stored in draggingAxis. Scale
     * starts at 0.1, so the sliders and the wheel never set it lower.
     */
    private static final Axis[] AXES = new Axis[] {
            new Axis("Влево / вправо", -1.00F, 1.00F, 0.01F),
            new Axis("Вверх / вниз",   -1.00F, 1.00F, 0.01F),
            new Axis("Ближе / дальше", -1.00F, 1.00F, 0.01F),
            new Axis("Наклон",         -180F,  180F,  1.0F),
            new Axis("Поворот",        -180F,  180F,  1.0F),
            new Axis("Крен",           -180F,  180F,  1.0F),
            new Axis("Размер",            0.1F, 3.00F, 0.01F)
    };

    private static final int PANEL_W = 312;
    private static final int PANEL_H = 318;
    private static final int HEADER_H = 54;
    /**
     * Sliders start 10 px under the header, and each row is 29 px tall, so the seven rows take 203
     * px.
     */
    private static final int SLIDERS_TOP = HEADER_H + 10;
    private static final int SLIDER_ROW_H = 29;
    private static final int SLIDER_TRACK_Y = 14;
    private static final int SLIDER_TRACK_H = 5;
    private static final float PLAYER_MODEL_HEIGHT = 1.8F;
    private static final int PORTRAIT_TOP_PADDING = 30;
    private static final int PORTRAIT_BOTTOM_PADDING = 16;

    private final class_437 parent;
    private final String transformKey;

    private int panelX;
    private int panelY;
    private int portraitX;
    private int portraitY;
    private int portraitW;
    private int portraitH;
    private int buttonsY;
    /**
     * -1 means no drag is in progress; otherwise it holds the AXES index chosen by the last left
     * press.
     */
    private int draggingAxis = -1;
    /**
     * Empty hides the status line; once set, it is only replaced, never emptied.
     */
    private String status = "";

    public SelfRollPlacementScreen(class_437 parent, String transformKey) {
        // The title comes from a static helper because instance state cannot be used before super
        // runs.
        super(class_2561.method_43470(daldelinAccessoryPlacementTitle(transformKey)));
        this.parent = parent;
        this.transformKey = transformKey;
    }

    @Override
    protected void method_25426() {
        // The panel hugs the right edge with a 28 px margin but never starts left of x=12; a
        // 854x480 screen gives panelX = 854-312-28 = 514.
        this.panelX = Math.max(12, this.field_22789 - PANEL_W - 28);
        // The panel is centred vertically and pushed 8 px down, but limited so its bottom stays 12
        // px above the screen edge and its top at least 12; for height 480, min(150, 89) gives
        // panelY = 89.
        this.panelY = Math.max(12, Math.min(this.field_22790 - PANEL_H - 12, (this.field_22790 - PANEL_H) / 2 + 8));
        this.portraitX = 28;
        this.portraitY = this.panelY;
        // The portrait fills the gap left of the panel and is at least 120 wide; with panelX 514
        // that is 514-28-22 = 464.
        this.portraitW = Math.max(120, this.panelX - this.portraitX - 22);
        // It runs to 28 px above the bottom and is at least 180 tall; 480-89-28 = 363.
        this.portraitH = Math.max(180, this.field_22790 - this.portraitY - 28);
        // Buttons sit 6 px under the last slider row: 89+64+7*29+6 = 362 in the example.
        this.buttonsY = this.panelY + SLIDERS_TOP + AXES.length * SLIDER_ROW_H + 6;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Сбросить"), b -> reset())
                .method_46434(this.panelX + 12, this.buttonsY, 84, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Отмена"), b -> cancel())
                .method_46434(this.panelX + 101, this.buttonsY, 80, 20)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Сохранить"), b -> save())
                .method_46434(this.panelX + 186, this.buttonsY, 114, 20)
                .method_46431());
    }

    /**
     * Reads the editable transform fresh on every call and flattens it in AXES order, so drawing
     * and input always see the store's latest state.
     */
    private float[] values() {
        EquipmentLibAPI.DisplayItem.Transform t = AccessoryTransformStore.editable(this.transformKey);
        return new float[] {
                t.tx(), t.ty(), t.tz(), t.rotX(), t.rotY(), t.rotZ(), t.scale()
        };
    }

    /**
     * Rebuilds the full transform with one component replaced, since only whole Transform objects
     * are written; an index outside 0..6 throws from the array.
     */
    private void setValue(int index, float value) {
        float[] current = values();
        current[index] = value;
        AccessoryTransformStore.setLocal(this.transformKey, new EquipmentLibAPI.DisplayItem.Transform(
                current[0], current[1], current[2], current[3], current[4], current[5], current[6]));
    }

    /**
     * Drops the unsaved local change, which the status text reports as restoring the saved
     * position; the screen stays open.
     */
    private void reset() {
        AccessoryTransformStore.clearLocal(this.transformKey);
        this.status = "Возвращено сохранённое положение.";
        this.method_41843();
    }

    private void save() {
        Consumer<String> sender = AccessoryPoseSync.sender();
        // With no sender, the screen stays open, the local values stay as they are, and a status
        // line explains that nothing was saved.
        if (sender == null) {
            this.status = "Нет связи с сервером: настройка не сохранена.";
            return;
        }
        // Only the key is handed over, and the local edit is not cleared before closing.
        sender.accept(this.transformKey);
        this.method_25419();
    }

    /**
     * Unlike save, this discards the local edit before returning to the parent.
     */
    private void cancel() {
        AccessoryTransformStore.clearLocal(this.transformKey);
        this.method_25419();
    }

    // Фон экрана не размывается.
    protected void method_57734(float delta) {
    }

    // The background is drawn once, at the start of method_25394, not again by super.method_25394.
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25419() {
        // Every closing path (save, cancel, Escape) ends here and shows the parent screen given to
        // the constructor.
        class_310.method_1551().method_1507(this.parent);
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape goes through cancel, so it also drops the local edit; other keys reach the base
        // handler.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.cancel();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int axis = axisAt(mouseX, mouseY);
        if (axis >= 0) {
            float[] v = values();
            // Each wheel notch moves the value by wheelStep times modifier() and then clamps it;
            // on an offset row that is 0.01, or 0.001 and 0.1 with the two modifiers.
            setValue(axis, clamp(AXES[axis], v[axis] + (float) verticalAmount * AXES[axis].wheelStep() * modifier()));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            int axis = axisAt(mouseX, mouseY);
            if (axis >= 0) {
                // Remembering the row lets the drag keep steering it even after the cursor leaves
                // that row vertically.
                this.draggingAxis = axis;
                setSliderFromMouse(axis, mouseX);
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drag events that do not follow a press on a row are passed through.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.draggingAxis >= 0) {
            setSliderFromMouse(this.draggingAxis, mouseX);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.draggingAxis >= 0) {
            this.draggingAxis = -1;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * The first check wins, so when both modifier checks hold, the factor is 0.1.
     */
    private float modifier() {
        if (method_25442()) return 0.1F;
        if (method_25441()) return 10.0F;
        return 1.0F;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Layers are drawn back to front: dim overlay, portrait frame and model, panel, slider
        // rows, then super draws the buttons, and the status text goes last so it lies on top.
        super.method_25420(context, mouseX, mouseY, delta);
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x25000000);
        context.method_25294(portraitX - 2, portraitY - 2, portraitX + portraitW + 2, portraitY + portraitH + 2, 0xFF8A6240);
        context.method_25294(portraitX, portraitY, portraitX + portraitW, portraitY + portraitH, 0xE8141210);
        renderPortrait(context);
        // These edge lines are drawn after the model, so they stay visible over it.
        context.method_25294(portraitX, portraitY, portraitX + portraitW, portraitY + 1, 0xFFF2C77E);
        context.method_25294(portraitX, portraitY + portraitH - 1, portraitX + portraitW, portraitY + portraitH, 0xFF4C3423);
        // A small cross sits at the portrait's horizontal centre, a quarter of the way down but at
        // least 42 px below the top.
        int gx = portraitX + portraitW / 2, gy = portraitY + Math.max(42, portraitH / 4);
        context.method_25294(gx - 15, gy, gx + 16, gy + 1, 0x587D5A3B);
        context.method_25294(gx, gy - 15, gx + 1, gy + 16, 0x587D5A3B);

        context.method_25294(panelX - 1, panelY - 1, panelX + PANEL_W + 1, panelY + PANEL_H + 1, 0xFF8A6240);
        context.method_25294(panelX, panelY, panelX + PANEL_W, panelY + PANEL_H, 0xF0171412);
        context.method_25294(panelX, panelY, panelX + PANEL_W, panelY + HEADER_H, 0xFF2A2019);
        context.method_25294(panelX + 12, panelY + HEADER_H - 1, panelX + PANEL_W - 12, panelY + HEADER_H, 0xFF60452E);
        context.method_27535(this.field_22793, this.field_22785, panelX + 14, panelY + 11, 0xFFFFD08A);
        context.method_27535(this.field_22793, class_2561.method_43470("Для изменения для всех нажмите «Сохранить»."), panelX + 14, panelY + 38, 0xFFE4D7C6);

        float[] values = values();
        for (int i = 0; i < AXES.length; i++) renderSlider(context, i, values[i], mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
        if (!this.status.isEmpty())
            context.method_27535(this.field_22793, class_2561.method_43470(this.status), panelX + 14, panelY + PANEL_H - 16, 0xFFFFA58F);
    }

    private void renderPortrait(class_332 context) {
        class_1657 player = class_310.method_1551().field_1724;
        // With no player, or when the parent is not an OblikScreen, the portrait stays an empty
        // box, because drawEntity is reached only through that parent.
        if (player == null || !(this.parent instanceof OblikScreen oblik)) return;

        float heightScale = OblikScreen.getPehkuiHeightScale(player);
        // A non-finite or non-positive height scale would break the fit division below, so it
        // falls back to 1.
        if (!Float.isFinite(heightScale) || heightScale <= 0.0F) heightScale = 1.0F;

        // Масштаб модели подбирается так, чтобы игрок с учётом роста помещался в портрет.
        int availableHeight = Math.max(1, portraitH - PORTRAIT_TOP_PADDING - PORTRAIT_BOTTOM_PADDING);
        int preferredScale = Math.min(245, Math.max(1, portraitH * 2 / 3));
        // This is the largest scale whose model height (1.8 × height scale × scale) fits the
        // padded area. Example: portraitH 363 gives available 317, preferred min(245, 242) = 242
        // and safe floor(316/1.8) = 175, so the scale is 175.
        int maximumSafeScale = Math.max(1, (int) Math.floor((availableHeight - 1.0F) / (PLAYER_MODEL_HEIGHT * heightScale)));
        int scale = Math.min(preferredScale, maximumSafeScale);
        // The entity sits one scaled model height below the top padding, here at portraitY+30+315.
        int entityY = portraitY + PORTRAIT_TOP_PADDING + Math.round(scale * PLAYER_MODEL_HEIGHT);

        // Drawing is limited to the portrait box; the finally block undoes that with method_44380
        // even if drawEntity throws.
        context.method_44379(portraitX, portraitY, portraitX + portraitW, portraitY + portraitH);
        try {
            oblik.drawEntity(context,
                    portraitX + portraitW / 2,
                    entityY,
                    scale,
                    0.0F,
                    0.0F,
                    player,
                    true);
        } finally {
            context.method_44380();
        }
    }

    private void renderSlider(class_332 context, int i, float value, int mouseX, int mouseY) {
        Axis axis = AXES[i];
        int sx = sliderX(), sy = sliderY(i), sw = sliderWidth();
        // Hover uses the same hit test as input, so the highlighted row is the one the mouse would
        // change.
        boolean hover = axisAt(mouseX, mouseY) == i;
        int label = hover ? 0xFFFFE0A3 : 0xFFE1D0BA, valueColor = hover ? 0xFFFFD08A : 0xFFC5AE92;
        context.method_27535(this.field_22793, class_2561.method_43470(axis.label()), sx, sy, label);
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
        String text = String.format(Locale.ROOT, "%.3f", value);
        // The value is right-aligned by subtracting its text width from the track's right end.
        context.method_27535(this.field_22793, class_2561.method_43470(text), sx + sw - this.field_22793.method_1727(text), sy, valueColor);
        int trackY = sy + SLIDER_TRACK_Y, inner = sx + 1, innerW = sw - 2;
        // The value is clamped to the axis range first, so pct stays within 0..1 and the fill and
        // knob stay on the track.
        float pct = normalize(axis, value);
        // The knob is 7 px wide, so its left edge travels over sw-7; with sw 284 and pct 0.5 it
        // sits at sx+139.
        int fill = inner + Math.round(innerW * pct), knob = sx + Math.round((sw - 7) * pct);
        context.method_25294(sx, trackY, sx + sw, trackY + SLIDER_TRACK_H, 0xFF523B28);
        context.method_25294(inner, trackY + 1, sx + sw - 1, trackY + SLIDER_TRACK_H - 1, 0xFF17110D);
        context.method_25294(inner, trackY + 1, Math.max(inner, fill), trackY + SLIDER_TRACK_H - 1, hover ? 0xFFF2C77E : 0xFFD99A4B);
        context.method_25294(knob, trackY - 3, knob + 7, trackY + SLIDER_TRACK_H + 3, hover || draggingAxis == i ? 0xFFFFE2A6 : 0xFFB97A3D);
        context.method_25294(knob + 1, trackY - 2, knob + 6, trackY + SLIDER_TRACK_H + 2, 0xFF2A1A10);
    }

    private int axisAt(double mouseX, double mouseY) {
        int sx = sliderX(), sw = sliderWidth();
        // The hit area extends 2 px past each end of the track horizontally.
        if (mouseX < sx - 2 || mouseX > sx + sw + 2) return -1;
        for (int i = 0; i < AXES.length; i++) {
            int sy = sliderY(i);
            // A row is hit from 2 px above its label to 4 px below its track, that is sy-2..sy+23.
            // Rows are 29 px apart, so a few pixels between rows hit nothing and at most one row
            // matches.
            if (mouseY >= sy - 2 && mouseY <= sy + SLIDER_TRACK_Y + SLIDER_TRACK_H + 4) return i;
        }
        return -1;
    }

    private void setSliderFromMouse(int i, double mouseX) {
        Axis axis = AXES[i];
        // The cursor's place along the track becomes a 0..1 fraction, which is clamped and then
        // mapped to the axis range; the middle of the track on the scale row gives 0.1+0.5*2.9 =
        // 1.55.
        float pct = (float) ((mouseX - sliderX()) / sliderWidth());
        setValue(i, axis.min() + Math.max(0.0F, Math.min(1.0F, pct)) * (axis.max() - axis.min()));
    }

    private int sliderX() { return panelX + 14; }
    private int sliderY(int i) { return panelY + SLIDERS_TOP + i * SLIDER_ROW_H; }
    private int sliderWidth() { return PANEL_W - 28; }
    private static float normalize(Axis a, float x) { return (clamp(a, x) - a.min()) / (a.max() - a.min()); }
    private static float clamp(Axis a, float x) { return Math.max(a.min(), Math.min(a.max(), x)); }

    /**
     * Keys starting with "fit_" get the accessory title; any other key, null included, gets the
     * self-roll title.
     */
    private static String daldelinAccessoryPlacementTitle(String transformKey) {
        if (transformKey != null && transformKey.startsWith("fit_")) {
            return "Настройка аксессуара";
        }
        return "Положение самокрутки";
    }
}
