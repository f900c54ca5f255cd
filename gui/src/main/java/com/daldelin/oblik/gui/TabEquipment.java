/*
 * Draws the player's inventory slots and a list of accessory slots on a textured panel, along with
 * a column of action buttons and a satiety indicator, and turns mouse clicks on them into
 * inventory click calls or mod packets. Each render pass records which inventory slot, accessory
 * slot, column button and indicator the mouse is over. The click, swap and drop handlers then act
 * on those recorded values, so they depend on a render having run first. Positions are stored in
 * texture space and shifted by the panel origin guiX/guiY when drawing, while the click handlers
 * receive texture coordinates directly. A small registry of editable rectangles can be shown as an
 * overlay or copied to the clipboard as JSON.
 */
package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.oblik.network.CompanionsNet;
import com.daldelin.oblik.network.OblikPackets;
import com.daldelin.oblik.network.PigeonPostNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1109;
import net.minecraft.class_1713;
import net.minecraft.class_1723;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Equipment tab — draws the vanilla player inventory slots (armor, main inventory,
 * hotbar, offhand) together with the accessory slots.
 */
public class TabEquipment implements OblikTabPanel {

    // ── Color Constants ─────────────────────────────────────────────────

    private static final int HOVER_COLOR = 0x80FFFFFF;

    // ── Content Area ────────────────────────────────────────────────────
    private static final int CONTENT_X1 = 20, CONTENT_Y1 = 50;
    /**
     * Bounds of the content area in texture coordinates, inclusive at both ends; a left or right
     * click outside them drops the carried stack.
     */
    private static final int CONTENT_X2 = 495, CONTENT_Y2 = 380;

    // =====================================================================
    //  DEBUG ELEMENT REGISTRY
    // =====================================================================

    static int[][] regions = {
        // 0: PICKPOCKET [x, y, w, h, _]
        { 461, 351, 19, 19, 0 },
    };
    /**
     * ELEM_NAMES, PARAM_LABELS and PARAM_COUNT are indexed in parallel with regions, and
     * PARAM_COUNT limits how many of a row's values the overlay and the JSON dump show.
     */
    static final String[] ELEM_NAMES = { "PICKPOCKET" };
    static final String[][] PARAM_LABELS = { { "X", "Y", "W", "H", "_" } };
    static final int[] PARAM_COUNT = { 4 };
    /**
     * Row of regions that the debug overlay outlines and lists.
     */
    static int debugElem = 0;
    static boolean showDebugOverlay = true;

    // Region index constants
    private static final int PICKPOCKET_REG = 0;

    /**
     * Satiety indicator rectangle as x, y, w, h in texture space; its x and y also anchor the
     * action buttons stacked above it.
     */
    private static final int[] SATIETY = { 461, 330, 19, 19 };

    /**
     * Set each time the pickpocket button and the satiety icon are drawn, and read later by the
     * tooltip code.
     */
    private boolean pickpocketHovered = false;
    private boolean satietyHovered = false;

    // Кнопки колонки над сытостью, снизу вверх через 21 px: только видимые.
    private static final int ACT_CARRY = 0, ACT_PIGEON = 1, ACT_PETS = 2;
    private static final class_2960 PETS_ICON =
            class_2960.method_60655("votiveoblik", "textures/gui/pets_icon.png");
    /**
     * An item stack built from the registry entry for the feather id, drawn as the pigeon button's
     * icon.
     */
    private static final class_1799 FEATHER =
            new class_1799(class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", "feather")));
    /**
     * Id of the column button under the mouse, -1 for none; refreshed by renderActionColumn.
     */
    private int hoveredAction = -1;

    /**
     * Index into the player screen handler's slot list of the slot under the mouse at the last
     * render, -1 if none; the click, swap and drop handlers act on this value.
     */
    private int hoveredSlotId = -1;

    /** Index of the hovered accessory slot, -1 if none. */
    private int hoveredAccSlot = -1;

    /**
     * Time and slot of the previous left click on an inventory slot, used to spot a second click
     * within 300 ms.
     */
    private long lastClickTime = 0;
    private int lastClickSlot = -1;

    private final SlotEditor layout = new SlotEditor();

    /** Dice roll renderer. */
    public final DiceRenderer diceRenderer = new DiceRenderer();

    /** Texture-space position of a player screen handler slot, or null if it is not drawn. */
    private int[] getSlotPos(int slotId) {
        // Ids 0 to 4 get no position, so render skips them and they can never be hovered or
        // clicked on this tab.
        if (slotId >= 0 && slotId <= 4) return null; // crafting grid — not used in equipment
        // armor slots
        if (slotId == 5) return new int[]{209, 174};
        if (slotId == 6) return new int[]{209, 228};
        if (slotId == 7) return new int[]{209, 283};
        if (slotId == 8) return new int[]{209, 310};
        // Ids 9 to 35 form a grid nine columns wide with a 24 pixel pitch. For id 20, idx is 11,
        // giving column 2 and row 1, so x = 237 + 48 = 285 and y = 274 + 24 = 298.
        if (slotId >= 9 && slotId <= 35) {
            int idx = slotId - 9;
            int col = idx % 9, row = idx / 9;
            return new int[]{(int) (237.0F + col * 24.0F),
                             (int) (274.0F + row * 24.0F)};
        }
        // Ids 36 to 44 sit in one row at y 347 with a fractional pitch that is truncated per slot;
        // for id 40, column 4 gives x = 237 + 94.56, truncated to 331.
        if (slotId >= 36 && slotId <= 44) {
            int col = slotId - 36;
            return new int[]{(int) (237.0F + col * 23.64F),
                             347};
        }
        // offhand
        if (slotId == 45) return new int[]{121, 336};
        // Any id above 45 gets no position and is not drawn.
        return null;
    }

    /** Returns slot size for the given slot (24 for armor/hotbar/offhand, 22 for the main inventory). */
    private int getSlotSize(int slotId) {
        // Must agree with getSlotPos, since the size sets both the hover box and the offset used
        // to center the 16 pixel item icon.
        if (slotId == 5) return 24;
        if (slotId == 6) return 24;
        if (slotId == 7) return 24;
        if (slotId == 8) return 24;
        if (slotId >= 36 && slotId <= 44) return 24;
        if (slotId == 45) return 24;
        return 22;
    }

    // ── Render ──────────────────────────────────────────────────────────

    @Override
    public void render(class_332 context, int guiX, int guiY, int mouseX, int mouseY, OblikScreen screen) {
        class_310 client = class_310.method_1551();
        // Without a player, nothing on the tab is drawn and the hover state from the last frame is
        // kept.
        if (client.field_1724 == null) return;

        class_1723 handler = client.field_1724.field_7498;
        class_327 textRenderer = client.field_1772;

        // Reset before the loop so that a frame with the mouse over no slot leaves -1; if two slot
        // boxes overlapped, the higher id would win.
        hoveredSlotId = -1;

        for (int i = 0; i < handler.field_7761.size(); i++) {
            int[] pos = getSlotPos(i);
            if (pos == null) continue;

            int screenX = guiX + pos[0];
            int screenY = guiY + pos[1];
            int slotSz = getSlotSize(i);

            class_1799 stack = handler.field_7761.get(i).method_7677();

            // The box is half-open, so a mouse exactly on the right or bottom edge does not count
            // as over this slot.
            boolean hovered = mouseX >= screenX && mouseX < screenX + slotSz
                    && mouseY >= screenY && mouseY < screenY + slotSz;

            if (hovered) {
                hoveredSlotId = i;
                RenderSystem.disableDepthTest();
                // The highlight is inset by one pixel on each side. Depth testing is turned off
                // only for this fill and back on right after, so item drawing keeps its usual
                // depth handling.
                context.method_25294(screenX + 1, screenY + 1, screenX + slotSz - 1, screenY + slotSz - 1, HOVER_COLOR);
                RenderSystem.enableDepthTest();
            }

            if (!stack.method_7960()) {
                // Centers a 16 pixel icon: a 24 pixel slot gives an offset of 4, and a 22 pixel
                // slot gives an offset of 3.
                int ix = screenX + (slotSz - 16) / 2;
                int iy = screenY + (slotSz - 16) / 2;
                context.method_51427(stack, ix, iy);
                context.method_51431(textRenderer, stack, ix, iy);
            }
        }

        // ── Accessory slots ─────────────────────────────────────────────
        hoveredAccSlot = -1;
        // accessory slot 8 mirrors the main hand stack
        int mainHandMirrorIndex = 8;
        // Accessory positions and sizes come from SlotEditor.ACCESSORIES as floats and are
        // truncated to whole pixels.
        for (int a = 0; a < SlotEditor.ACCESSORIES.size(); a++) {
            SlotEditor.AccSlot acc = SlotEditor.ACCESSORIES.get(a);
            int ax = guiX + (int) acc.x;
            int ay = guiY + (int) acc.y;
            int sz = (int) acc.size;

            boolean hovered = mouseX >= ax && mouseX < ax + sz
                    && mouseY >= ay && mouseY < ay + sz;

            if (hovered) {
                // Tracked apart from hoveredSlotId. In the tooltip below, an inventory slot takes
                // precedence when both are set, while mouseClicked checks accessory slots first.
                hoveredAccSlot = a;
                RenderSystem.disableDepthTest();
                context.method_25294(ax + 1, ay + 1, ax + sz - 1, ay + sz - 1, HOVER_COLOR);
                RenderSystem.enableDepthTest();
            }

            class_1799 renderItem = null;
            // Index 8 shows the player's current main hand stack each frame instead of a stored
            // accessory item, so it follows the selected hotbar slot.
            if (a == mainHandMirrorIndex) {
                renderItem = client.field_1724.method_6047();
            } else {
                renderItem = AccessoryData.getItem(a);
            }

            // A null or empty result draws nothing.
            if (renderItem != null && !renderItem.method_7960()) {
                int ix = ax + (sz - 16) / 2;
                int iy = ay + (sz - 16) / 2;
                context.method_51427(renderItem, ix, iy);
                context.method_51431(textRenderer, renderItem, ix, iy);
            }
        }

        // Drawn after the slots so the dice and the column lie over them. The column also
        // refreshes the hover flags that the tooltips at the end of this method read.
        diceRenderer.render(context, guiX, guiY, mouseX, mouseY);
        renderActionColumn(context, guiX, guiY, mouseX, mouseY);

        class_1799 cursorStack = handler.method_34255();
        if (!cursorStack.method_7960()) {
            // The carried stack is drawn after all slots, shifted 8 pixels up and left so its 16
            // pixel icon is centered on the cursor.
            context.method_51427(cursorStack, mouseX - 8, mouseY - 8);
            context.method_51431(textRenderer, cursorStack, mouseX - 8, mouseY - 8);
        }

        // Item tooltip for inventory slots OR accessory slots
        class_1799 itemTooltipStack = null;
        // Tooltips are shown only while nothing is carried.
        if (cursorStack.method_7960()) {
            if (hoveredSlotId >= 0) {
                class_1799 slotStack = handler.field_7761.get(hoveredSlotId).method_7677();
                if (!slotStack.method_7960()) {
                    itemTooltipStack = slotStack;
                }
            } else if (hoveredAccSlot >= 0) {
                // Uses the same main hand rule for index 8 as the drawing loop.
                class_1799 accStack = (hoveredAccSlot == 8) ? client.field_1724.method_6047()
                        : AccessoryData.getItem(hoveredAccSlot);
                if (accStack != null && !accStack.method_7960()) {
                    itemTooltipStack = accStack;
                }
            }
        }

        if (itemTooltipStack != null) {
            context.method_51448().method_22903();
            // The tooltip is drawn inside a pushed matrix moved 700 units along z, so it lies in
            // front of the items drawn earlier. The batch is flushed before the matrix is popped.
            context.method_51448().method_46416(0.0F, 0.0F, 700.0F);
            context.method_51446(textRenderer, itemTooltipStack, mouseX, mouseY);
            context.method_51452();
            context.method_51448().method_22909();
        }

        // Like the item tooltip, these are suppressed while carrying a stack. The hover flags come
        // from the column drawn earlier in this frame.
        if (cursorStack.method_7960()) {
            renderActionTooltips(context, textRenderer, mouseX, mouseY);
        }
    }

    // ── Action column (x 461): pickpocket, satiety, then carry / pigeon / pets upward ──

    /** Колонка действий; её же рисует OblikScreen на вкладке крафта. */
    public void renderActionColumn(class_332 ctx, int guiX, int guiY, int mouseX, int mouseY) {
        // These two calls set pickpocketHovered and satietyHovered for this frame.
        renderPickpocketButton(ctx, guiX, guiY, mouseX, mouseY);
        renderSatietyIcon(ctx, guiX, guiY, mouseX, mouseY);
        // Hover is tested in texture coordinates by subtracting the panel origin, using the same
        // actionAt call as the click handler, so the drawn hover and the click target agree.
        hoveredAction = actionAt(mouseX - guiX, mouseY - guiY);
        List<Integer> acts = visibleActions();
        for (int k = 0; k < acts.size(); k++) {
            // Visible buttons stack upward from the satiety icon in 21 pixel steps: k = 0 is at y
            // 309, k = 1 at 288 and k = 2 at 267. The list position sets the height, so if carry
            // is hidden, pigeon moves down to 309.
            int a = acts.get(k), x = guiX + SATIETY[0], y = guiY + SATIETY[1] - 21 * (k + 1);
            boolean hover = a == hoveredAction;
            if (a == ACT_CARRY) {
                byte mode = CarryClientState.mode;
                // The carry icon is drawn at full strength on hover, 0.55 when the mode is DENY,
                // and 0.9 otherwise.
                ActionIcons.button(ctx, x, y, ActionIcons.carryPal(mode), hover, ActionIcons.CARRY,
                        hover ? 1.0f : mode == CarryClientState.DENY ? 0.55f : 0.9f);
            } else if (a == ACT_PIGEON) {
                // The pigeon frame is green only when a send is possible; the feather is drawn 2
                // pixels in from the corner.
                ActionIcons.frame(ctx, x, y, ActionIcons.SIZE, ActionIcons.SIZE,
                        PigeonShoulderState.canSend() ? ActionIcons.Pal.GREEN : ActionIcons.Pal.NEUTRAL, hover);
                ctx.method_51427(FEATHER, x + 2, y + 2);
            } else {
                ActionIcons.button(ctx, x, y, ActionIcons.Pal.NEUTRAL, hover, PETS_ICON, hover ? 1.0f : 0.85f);
            }
        }
    }

    /** Тултипы колонки; hover берётся из последнего renderActionColumn. */
    public void renderActionTooltips(class_332 ctx, class_327 tr, int mouseX, int mouseY) {
        // The pickpocket and satiety tooltips can both appear, while the three action tooltips
        // exclude one another through the else-if chain.
        if (pickpocketHovered) renderPickpocketTooltip(ctx, tr, mouseX, mouseY);
        if (satietyHovered) renderSatietyTooltip(ctx, tr, mouseX, mouseY);
        if (hoveredAction == ACT_CARRY) {
            byte mode = CarryClientState.mode;
            // The first line and its color follow the carry mode; any mode other than ALLOW or
            // DENY gets the consent line.
            OblikTooltip.render(ctx, tr, List.of(
                    mode == CarryClientState.ALLOW ? ActionIcons.colored("Другие берут вас на руки без спроса.", 0x88E088)
                    : mode == CarryClientState.DENY ? ActionIcons.colored("Другие не могут взять вас на руки.", 0xE08888)
                    : ActionIcons.colored("Взять вас на руки можно только с согласия.", 0xE0C070),
                    class_2561.method_43470(" "), ActionIcons.combo(" по игроку — взять на руки")), mouseX, mouseY);
        } else if (hoveredAction == ACT_PIGEON) {
            List<class_2561> lines = new ArrayList<>();
            lines.add(class_2561.method_43470("Голубь на плече: " + PigeonShoulderState.breedName()));
            lines.add(ActionIcons.colored(PigeonShoulderState.stateText(),
                    PigeonShoulderState.canSend() ? 0x88E088 : 0xE0C070));
            // The hint line is added only when it is not empty, and the send prompt only when
            // canSend is true, matching the click handler, which sends nothing otherwise.
            if (!PigeonShoulderState.hint().isEmpty()) lines.add(ActionIcons.colored(PigeonShoulderState.hint(), 0xBBAA88));
            if (PigeonShoulderState.canSend()) lines.add(ActionIcons.colored("Нажмите, чтобы отправить.", 0x9C8A6E));
            OblikTooltip.render(ctx, tr, lines, mouseX, mouseY);
        } else if (hoveredAction == ACT_PETS) {
            OblikTooltip.render(ctx, tr, List.of(class_2561.method_43470("Спутники"),
                    ActionIcons.colored(CompanionsNet.State.hasPets ? "Питомцы и транспорт" : "Спутников пока нет", 0xBBAA88)),
                    mouseX, mouseY);
        }
    }

    /** Клик по колонке (LMB); true — попал в колонку. */
    public boolean mouseClickedActions(int texMX, int texMY, int button, OblikScreen screen) {
        // Only the left button is handled; other buttons return false so the slot handling in
        // mouseClicked still sees them.
        if (button != 0) return false;
        int[] pr = regions[PICKPOCKET_REG];
        int a = actionAt(texMX, texMY);
        // The pickpocket rectangle is tested before the column buttons, so where they overlap the
        // pickpocket toggle wins.
        if (texMX >= pr[0] && texMX < pr[0] + pr[2]
                && texMY >= pr[1] && texMY < pr[1] + pr[3]) {
            OblikPackets.togglePickpocket();
        } else if (a == ACT_CARRY) {
            // ASK → ALLOW → DENY → ASK; shown at once, the server's carry_mode_state confirms it.
            byte next = (byte) ((CarryClientState.mode + 1) % 3);
            CarryClientState.mode = next;
            OblikPackets.setCarryMode(next);
        } else if (a == ACT_PIGEON) {
            // When the pigeon cannot be sent, the click is still consumed, but nothing is sent and
            // no click sound plays.
            if (!PigeonShoulderState.canSend()) return true;
            PigeonPostNet.sendShoulderSend();
        } else if (a == ACT_PETS) {
            CompanionsNet.requestOpen(screen);
        } else {
            // The satiety icon is display only, but a click on it still belongs to the column.
            return SatietyClientState.known && texMX >= SATIETY[0] && texMX < SATIETY[0] + SATIETY[2]
                    && texMY >= SATIETY[1] && texMY < SATIETY[1] + SATIETY[3];
        }
        // The click sound plays only on the branches that act: pickpocket, carry, pigeon send and
        // pets.
        class_310.method_1551().method_1483().method_4873(class_1109.method_47978(
                (class_6880) class_3417.field_15015, 1.0F));
        return true;
    }

    /** Вкладка скрыта: сбросить наведение и память двойного клика. */
    public void onTabHidden() {
        // Clears every hover id so a tab shown again does not act on stale hover, and forgets the
        // last clicked slot so the first click after return can never count as a double click.
        pickpocketHovered = satietyHovered = false;
        hoveredAction = hoveredSlotId = hoveredAccSlot = lastClickSlot = -1;
    }

    /** Видимые кнопки над сытостью, снизу вверх. */
    private static List<Integer> visibleActions() {
        // The order of the checks fixes the bottom-to-top order as carry, pigeon, pets; each
        // button appears only while its state allows, so the list holds zero to three entries.
        List<Integer> acts = new ArrayList<>(3);
        if (CarryClientState.known) acts.add(ACT_CARRY);
        if (PigeonShoulderState.present()) acts.add(ACT_PIGEON);
        if (CompanionsNet.available()) acts.add(ACT_PETS);
        return acts;
    }

    /** Кнопка над сытостью под точкой холста, -1 — мимо. */
    private static int actionAt(int texMX, int texMY) {
        // Repeats the visibleActions list and the 21 pixel stacking used by renderActionColumn,
        // with a box of ActionIcons.SIZE, and returns the button id rather than its position.
        List<Integer> acts = visibleActions();
        for (int k = 0; k < acts.size(); k++) {
            int y = SATIETY[1] - 21 * (k + 1);
            if (texMX >= SATIETY[0] && texMX < SATIETY[0] + ActionIcons.SIZE
                    && texMY >= y && texMY < y + ActionIcons.SIZE) return acts.get(k);
        }
        return -1;
    }

    /**
     * Draws a one pixel border and a background split at half height into top and bottom colors,
     * all chosen by the allowed state and by hover.
     */
    private void renderPickpocketButton(class_332 ctx, int guiX, int guiY, int mouseX, int mouseY) {
        int[] reg = regions[PICKPOCKET_REG];
        int px = guiX + reg[0];
        int py = guiY + reg[1];
        int pw = reg[2];
        int ph = reg[3];

        pickpocketHovered = mouseX >= px && mouseX < px + pw
                && mouseY >= py && mouseY < py + ph;
        boolean allowed = PickpocketClientState.allowed;
        boolean hover = pickpocketHovered;

        // Green tones when PickpocketClientState.allowed is true, red tones otherwise, each
        // brighter on hover.
        int border = allowed
                ? hover ? 0xFF7ACF7A : 0xFF4A8A4A
                : hover ? 0xFFCF7A7A : 0xFF8A4A4A;
        int bgTop = allowed
                ? hover ? 0xE03A6A38 : 0xE02A4A28
                : hover ? 0xE06A3A38 : 0xE04A2A28;
        int bgBot = allowed
                ? hover ? 0xE0204020 : 0xE0153015
                : hover ? 0xE0402020 : 0xE0301515;

        ctx.method_25294(px, py, px + pw, py + 1, border);
        ctx.method_25294(px, py + ph - 1, px + pw, py + ph, border);
        ctx.method_25294(px, py, px + 1, py + ph, border);
        ctx.method_25294(px + pw - 1, py, px + pw, py + ph, border);
        // With ph = 19, ph / 2 is 9, so the top color fills rows py+1 to py+8 and the bottom color
        // fills py+9 to py+17.
        ctx.method_25294(px + 1, py + 1, px + pw - 1, py + ph / 2, bgTop);
        ctx.method_25294(px + 1, py + ph / 2, px + pw - 1, py + ph - 1, bgBot);

        int icon = allowed
                ? hover ? 0xFFE8FFE8 : 0xFFC8E8C8
                : hover ? 0xFFFFE8E8 : 0xFFE8C8C8;
        // For the 19 pixel box the center is px + 9, py + 9.
        drawEyeIcon(ctx, px + pw / 2, py + ph / 2, allowed, icon);
    }

    private void drawEyeIcon(class_332 ctx, int cx, int cy, boolean open, int color) {
        // The icon spans 9 pixels from x0 to x0+8, starting 4 left of and 2 above the center. The
        // open form draws an outline five rows tall with a short middle bar, and the closed form
        // draws one full-width line on the third row with four single pixels below it.
        int x0 = cx - 4, y0 = cy - 2;
        if (open) {
            ctx.method_25294(x0 + 2, y0, x0 + 7, y0 + 1, color);
            ctx.method_25294(x0 + 1, y0 + 1, x0 + 2, y0 + 2, color);
            ctx.method_25294(x0 + 7, y0 + 1, x0 + 8, y0 + 2, color);
            ctx.method_25294(x0, y0 + 2, x0 + 1, y0 + 3, color);
            ctx.method_25294(x0 + 8, y0 + 2, x0 + 9, y0 + 3, color);
            ctx.method_25294(x0 + 1, y0 + 3, x0 + 2, y0 + 4, color);
            ctx.method_25294(x0 + 7, y0 + 3, x0 + 8, y0 + 4, color);
            ctx.method_25294(x0 + 2, y0 + 4, x0 + 7, y0 + 5, color);
            ctx.method_25294(x0 + 3, y0 + 2, x0 + 6, y0 + 3, color);
        } else {
            ctx.method_25294(x0, y0 + 2, x0 + 9, y0 + 3, color);
            ctx.method_25294(x0 + 1, y0 + 3, x0 + 2, y0 + 4, color);
            ctx.method_25294(x0 + 3, y0 + 3, x0 + 4, y0 + 4, color);
            ctx.method_25294(x0 + 5, y0 + 3, x0 + 6, y0 + 4, color);
            ctx.method_25294(x0 + 7, y0 + 3, x0 + 8, y0 + 4, color);
        }
    }

    private void renderPickpocketTooltip(class_332 ctx, class_327 tr, int mouseX, int mouseY) {
        boolean allowed = PickpocketClientState.allowed;
        // Only the status line's color depends on the allowed state; the key-combo line is made of
        // bracketed key names in the key style joined by muted text.
        class_2583 statusStyle = class_2583.field_24360.method_36139(allowed ? 0x88E088 : 0xE08888);
        class_2583 muted = class_2583.field_24360.method_36139(0xBBAA88);
        class_2583 key = class_2583.field_24360.method_36139(0xD4AA70).method_10982(true);
        class_2561 status = class_2561.method_43470(allowed
                ? "Другие игроки могут обыскивать вас."
                : "Другие игроки не могут обыскивать вас.").method_10862(statusStyle);
        class_2561 gap = class_2561.method_43470(" ");
        class_2583 bracket = class_2583.field_24360.method_36139(0x6B5B4B);
        class_5250 combo = class_2561.method_43470("[").method_10862(bracket)
                .method_10852(class_2561.method_43470("Shift").method_10862(key))
                .method_10852(class_2561.method_43470("]").method_10862(bracket))
                .method_10852(class_2561.method_43470(" + ").method_10862(muted))
                .method_10852(class_2561.method_43470("[").method_10862(bracket))
                .method_10852(class_2561.method_43470("ПКМ").method_10862(key))
                .method_10852(class_2561.method_43470("]").method_10862(bracket))
                .method_10852(class_2561.method_43470(" по игроку").method_10862(muted));
        // Three lines: the status, a spacer line holding a single space, and the key combo.
        OblikTooltip.render(ctx, tr, List.of(status, gap, combo), mouseX, mouseY);
    }

    // ── Satiety indicator ───────────────────────────────────────────────

    private void renderSatietyIcon(class_332 ctx, int guiX, int guiY, int mouseX, int mouseY) {
        // While satiety is unknown, the hover flag is cleared and nothing is drawn, so no satiety
        // tooltip appears and mouseClickedActions does not claim clicks on the icon.
        if (!SatietyClientState.known) { satietyHovered = false; return; }
        int px = guiX + SATIETY[0], py = guiY + SATIETY[1];
        int pw = SATIETY[2], ph = SATIETY[3];
        satietyHovered = mouseX >= px && mouseX < px + pw
                && mouseY >= py && mouseY < py + ph;
        boolean hover = satietyHovered;

        // Tiers 4 down to 1 run from green to orange, and tier 0 or any other value falls to the
        // red default. Unlike the pickpocket button, hover changes only the border here.
        int tier = satietyTier();
        int border, bgTop, bgBot;
        switch (tier) {
            case 4 -> { border = hover ? 0xFF7ACF7A : 0xFF4A8A4A;
                        bgTop = 0xE02A4A28; bgBot = 0xE0153015; }
            case 3 -> { border = hover ? 0xFF9ED06A : 0xFF6E9A46;
                        bgTop = 0xE0304018; bgBot = 0xE01C2810; }
            case 2 -> { border = hover ? 0xFFD9C24A : 0xFFA89636;
                        bgTop = 0xE0403A1C; bgBot = 0xE02A2610; }
            case 1 -> { border = hover ? 0xFFD99A4A : 0xFFA8702E;
                        bgTop = 0xE0402E1C; bgBot = 0xE02A1C10; }
            default -> { border = hover ? 0xFFCF7A7A : 0xFF8A4A4A;
                        bgTop = 0xE04A2A28; bgBot = 0xE0301515; }
        }

        ctx.method_25294(px, py, px + pw, py + 1, border);
        ctx.method_25294(px, py + ph - 1, px + pw, py + ph, border);
        ctx.method_25294(px, py, px + 1, py + ph, border);
        ctx.method_25294(px + pw - 1, py, px + pw, py + ph, border);
        ctx.method_25294(px + 1, py + 1, px + pw - 1, py + ph / 2, bgTop);
        ctx.method_25294(px + 1, py + ph / 2, px + pw - 1, py + ph - 1, bgBot);

        int icon = hover ? 0xFFEDE8D8 : 0xFFCFC8B4;
        drawCutleryIcon(ctx, px + pw / 2, py + ph / 2, icon);
    }

    /**
     * Each string is one row of a 9 by 9 pattern; any character other than '.' is a lit pixel.
     */
    private static final String[] CUTLERY = {
        "t.t.t.k..",
        "t.t.t.kk.",
        "ttttt.kk.",
        "..t...kk.",
        "..t...k..",
        "..t...k..",
        "..t...k..",
        "..t...k..",
        "..t...k..",
    };

    private void drawCutleryIcon(class_332 ctx, int cx, int cy, int color) {
        // Offsets of 4 center the 9 by 9 pattern: with the center at px + 9 in the 19 pixel box,
        // the pattern covers columns px+5 to px+13.
        int x0 = cx - 4, y0 = cy - 4;
        for (int j = 0; j < CUTLERY.length; j++) {
            String row = CUTLERY[j];
            for (int i = 0; i < row.length(); i++) {
                if (row.charAt(i) != '.')
                    ctx.method_25294(x0 + i, y0 + j, x0 + i + 1, y0 + j + 1, color);
            }
        }
    }

    /**
     * 0 → not sated; otherwise by remaining percent:
     * 1 → below 20 · 2 → 20–49 · 3 → 50–74 · 4 → 75 and above
     */
    private int satietyTier() {
        // With no remaining time, the tier is 0 whatever the percent. Otherwise 60 percent gives
        // 3, 19 gives 1, and 0 with time left still gives 1.
        if (SatietyClientState.remainingMs <= 0) return 0;
        int pct = SatietyClientState.percent();
        if (pct >= 75) return 4;
        if (pct >= 50) return 3;
        if (pct >= 20) return 2;
        return 1;
    }

    /** Пол персонажа: 0 · М (был), 1 · Ж (была). Нейтрал или неизвестно → 2. */
    private int detectSex() {
        // The gender text is lowercased and searched for the masculine root before the feminine
        // one, so text holding both yields 0. Null becomes an empty string, which yields 2.
        String gender = TabCharacter.getPlayerGender();
        String g = gender == null ? "" : gender.toLowerCase();
        if (g.contains("муж")) return 0;
        if (g.contains("жен")) return 1;
        return 2;
    }

    /**
     * Rows are satiety tiers 0 to 4 and columns are detectSex results 0 to 2, read as
     * TIER_LABEL[tier][sex].
     */
    private static final String[][] TIER_LABEL = {
        { "Голоден", "Голодна", "Голодны" },
        { "Почти голоден", "Почти голодна", "Почти голодны" },
        { "Перекусил", "Перекусила", "Перекусили" },
        { "Сыт", "Сыта", "Сыты" },
        { "Плотно поел", "Плотно поела", "Плотно поели" },
    };

    private void renderSatietyTooltip(class_332 ctx, class_327 tr, int mouseX, int mouseY) {
        int tier = satietyTier();
        int sex = detectSex();
        int pct = SatietyClientState.percent();
        // Uses the same zero test as satietyTier; it decides whether the remaining-time line
        // appears and which pair of hint lines is used.
        boolean sated = SatietyClientState.remainingMs > 0;

        class_2583 titleStyle = class_2583.field_24360.method_36139(0xD4AA70).method_10982(true);
        // Tiers 3 and 4 share one text color.
        int tierColor = tier >= 3 ? 0x90E090 : tier == 2 ? 0xE6C44A : tier == 1 ? 0xE0A05A : 0xE08888;
        class_2583 tierStyle = class_2583.field_24360.method_36139(tierColor);
        class_2583 muted = class_2583.field_24360.method_36139(0xBBAA88);
        class_2583 hint = class_2583.field_24360.method_36139(0x9C8A6E).method_10978(true);
        class_2583 mark = class_2583.field_24360.method_36139(0xC79B53);

        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("Сытость").method_10862(titleStyle));
        lines.add(class_2561.method_43470(TIER_LABEL[tier][sex]).method_10862(tierStyle));
        if (sated) {
            lines.add(class_2561.method_43470("Осталось: " + SatietyClientState.leftText()).method_10862(muted));
        }
        // Recorded before the empty placeholder is added, so it points at that line, which
        // OblikTooltip.renderWithBar is told to use for the bar; it is 3 when sated and 2
        // otherwise.
        int barIndex = lines.size();
        lines.add(class_2561.method_43470(""));      // placeholder для прогресс-бара
        lines.add(class_2561.method_43470(" "));

        if (sated) {
            lines.add(satietyHint(mark, hint, "Сытость дают готовые блюда повара."));
            lines.add(satietyHint(mark, hint, "Пока вы сыты, полоска голода не тратится."));
        } else {
            lines.add(satietyHint(mark, hint, "Съешьте что-нибудь из готовых блюд."));
            lines.add(satietyHint(mark, hint, "Пока сыты — голод не будет тратиться."));
        }

        // The bar's fill is pct / 100, so 60 percent gives 0.6, and its color follows the same
        // tier steps as the text color.
        int barColor = tier >= 3 ? 0xFF6ABE5A : tier == 2 ? 0xFFD9C24A : tier == 1 ? 0xFFD99A4A : 0xFFB85A5A;
        OblikTooltip.renderWithBar(ctx, tr, lines, barIndex, pct / 100f, barColor, mouseX, mouseY);
    }

    /**
     * Builds a hint line: a marker in the mark style followed by the text in the hint style.
     */
    private static class_2561 satietyHint(class_2583 mark, class_2583 hint, String s) {
        return class_2561.method_43470("✦ ").method_10862(mark)
                .method_10852(class_2561.method_43470(s).method_10862(hint));
    }

    // ── Debug overlay ───────────────────────────────────────────────────

    private void renderDebugOverlay(class_332 ctx, int guiX, int guiY) {
        int[] reg = regions[debugElem];
        int sx = guiX + reg[0];
        int sy = guiY + reg[1];
        // Width and height are raised to at least 1, so a zero size still gets a visible outline.
        int sw = Math.max(1, reg[2]);
        int sh = Math.max(1, reg[3]);

        int border = 0xFFFFD700;
        int expand = 3;
        // The outline sits 3 pixels outside the region on each side; for row 0 it runs from
        // 458,348 to 483,373, offset by guiX/guiY.
        int ex1 = sx - expand, ey1 = sy - expand;
        int ex2 = sx + sw + expand, ey2 = sy + sh + expand;
        ctx.method_25294(ex1, ey1, ex2, ey1 + 1, border);
        ctx.method_25294(ex1, ey2 - 1, ex2, ey2, border);
        ctx.method_25294(ex1, ey1, ex1 + 1, ey2, border);
        ctx.method_25294(ex2 - 1, ey1, ex2, ey2, border);

        // The info panel is placed at fixed screen coordinates near the top-left, not relative to
        // the panel origin, with one value per 11 pixel row starting at y 16.
        ctx.method_25294(2, 2, 180, 74, 0xCC000000);
        class_327 font = class_310.method_1551().field_1772;
        ctx.method_51433(font, "EQUIPMENT " + ELEM_NAMES[debugElem] + " [" + debugElem + "]", 4, 4, 0xFFFFFF, false);
        for (int i = 0; i < PARAM_COUNT[debugElem]; i++) {
            ctx.method_51433(font, PARAM_LABELS[debugElem][i] + ": " + reg[i], 90, 16 + i * 11, 0xCCCCCC, false);
        }
        ctx.method_51433(font, "Tab = next", 4, 62, 0x888888, false);
    }

    // ── Copy JSON to clipboard ──────────────────────────────────────────

    public static void copyJson() {
        // Row 0 yields {"PICKPOCKET": {"X":461, "Y":351, "W":19, "H":19}} spread over lines. Only
        // the first PARAM_COUNT values of each row are written, with a comma after every entry
        // except the last, and the result goes to the client keyboard's clipboard.
        StringBuilder sb = new StringBuilder("{\n");
        for (int i = 0; i < regions.length; i++) {
            int[] reg = regions[i];
            sb.append("  \"").append(ELEM_NAMES[i]).append("\": {");
            for (int j = 0; j < PARAM_COUNT[i]; j++) {
                if (j > 0) sb.append(", ");
                sb.append("\"").append(PARAM_LABELS[i][j]).append("\":").append(reg[j]);
            }
            sb.append("}");
            if (i < regions.length - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("}");
        class_310.method_1551().field_1774.method_1455(sb.toString());
    }

    // ── Input ───────────────────────────────────────────────────────────

    @Override
    public boolean handleTabKey() {
        return false;
    }

    @Override
    public boolean mouseClicked(int texMX, int texMY, int button, int guiX, int guiY, OblikScreen screen) {
        class_310 client = class_310.method_1551();
        // Both the player and the interaction manager are needed, since every click below goes
        // through the latter; without them the click is not consumed.
        if (client.field_1724 == null || client.field_1761 == null) return false;

        // ── Check custom buttons first (left click only) ────────────
        // The column is tested first, in texture coordinates, so a click on it never also
        // triggers the drop or slot logic below.
        if (mouseClickedActions(texMX, texMY, button, screen)) return true;

        // Left/right clicks outside the content area drop the cursor stack
        if ((button == 0 || button == 1)
                && (texMX < CONTENT_X1 || texMX > CONTENT_X2 || texMY < CONTENT_Y1 || texMY > CONTENT_Y2)) {
            // Outside the content area, a carried stack is clicked with -999 instead of a slot id
            // and the same button, and the click is consumed. With an empty hand it returns false,
            // and a middle click never enters this branch.
            class_1799 cursorStack = client.field_1724.field_7498.method_34255();
            if (!cursorStack.method_7960()) {
                client.field_1761.method_2906(client.field_1724.field_7498.field_7763, -999, button,
                        class_1713.field_7790, client.field_1724);
                return true;
            }
            return false;
        }

        // Middle click clones the hovered stack (creative only)
        if (button == 2) {
            // Middle click looks only at inventory slots, never at accessory slots.
            if (hoveredSlotId < 0) return false;
            if (client.field_1761.method_2914()) {
                client.field_1761.method_2906(client.field_1724.field_7498.field_7763, hoveredSlotId, 2,
                        class_1713.field_7796, client.field_1724);
                return true;
            }
            return false;
        }

        // ── Accessory slot click handling ───────────────────────────
        // Slot 8 mirrors the main hand, so clicks go to the selected hotbar slot
        if (hoveredAccSlot == 8 && (button == 0 || button == 1)) {
            // 36 is the first hotbar id in the getSlotPos layout, so selected hotbar index 3 maps
            // to slot 39; holding shift selects the shift-click action.
            int mainhandSlotId = 36 + client.field_1724.method_31548().field_7545;
            class_1713 actionType = class_437.method_25442()
                    ? class_1713.field_7794
                    : class_1713.field_7790;
            client.field_1761.method_2906(client.field_1724.field_7498.field_7763, mainhandSlotId, button,
                    actionType, client.field_1724);
            return true;
        }

        // Other accessory slots go through packets: "place" with a carried stack and an empty
        // slot, "take" with an empty hand and a filled slot, and "swap" with both. With neither,
        // nothing is sent, yet the click is still consumed.
        if (button == 0 && hoveredAccSlot >= 0 && hoveredAccSlot != 8) {
            class_1799 cursorStack = client.field_1724.field_7498.method_34255();
            boolean hasCursor = cursorStack != null && !cursorStack.method_7960();
            boolean slotFilled = AccessoryData.isOccupied(hoveredAccSlot);

            if (hasCursor && !slotFilled) {
                OblikPackets.sendAccessoryClick(hoveredAccSlot, "place");
            } else if (!hasCursor && slotFilled) {
                OblikPackets.sendAccessoryClick(hoveredAccSlot, "take");
            } else if (hasCursor && slotFilled) {
                OblikPackets.sendAccessoryClick(hoveredAccSlot, "swap");
            }
            return true;
        }

        // Every remaining path needs a hovered inventory slot.
        if (hoveredSlotId < 0) return false;

        // Double-click detection → PICKUP_ALL
        if (button == 0) {
            long now = System.currentTimeMillis();
            // A second left click on the same slot within 300 ms sends the double-click action
            // with button 0 in place of a normal click. Both fields are then reset, so a third
            // click starts a new pair, and right clicks neither start nor finish a pair.
            if (lastClickSlot == hoveredSlotId && now - lastClickTime < 300) {
                client.field_1761.method_2906(client.field_1724.field_7498.field_7763, hoveredSlotId, 0,
                        class_1713.field_7793, client.field_1724);
                lastClickTime = 0;
                lastClickSlot = -1;
                return true;
            }
            lastClickTime = now;
            lastClickSlot = hoveredSlotId;
        }

        // Normal left/right click or shift-click
        class_1713 actionType = class_437.method_25442() ? class_1713.field_7794 : class_1713.field_7790;
        client.field_1761.method_2906(client.field_1724.field_7498.field_7763, hoveredSlotId, button,
                actionType, client.field_1724);
        return true;
    }

    /**
     * Acts on the slot hovered at the last render and passes slotIndex in the button position with
     * a separate action type; it returns false when nothing is hovered or the client is not ready.
     */
    public boolean swapWithHotbar(int slotIndex) {
        if (hoveredSlotId < 0) return false;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1761 == null) return false;

        client.field_1761.method_2906(client.field_1724.field_7498.field_7763, hoveredSlotId, slotIndex,
                class_1713.field_7791, client.field_1724);
        return true;
    }

    public boolean dropItem(boolean fullStack) {
        if (hoveredSlotId < 0) return false;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1761 == null) return false;

        // fullStack is sent as button 1 and otherwise as button 0, with its own action type, on
        // the slot hovered at the last render.
        client.field_1761.method_2906(client.field_1724.field_7498.field_7763, hoveredSlotId, fullStack ? 1 : 0,
                class_1713.field_7795, client.field_1724);
        return true;
    }

    // ── Accessory detection ─────────────────────────────────────────────

    private boolean isAccessoryItem(class_1799 item) {
        // Reads the compound from the stack's custom data component, giving false if any step
        // yields null. Either string key may match, and a missing key reads as an empty string,
        // which never matches.
        if (item == null || item.method_7960()) return false;
        class_9279 customData = item.method_57824(class_9334.field_49628);
        if (customData == null) return false;
        class_2487 nbt = customData.method_57461();
        if (nbt == null) return false;
        String itemType = nbt.method_10545("MMOITEMS_ITEM_TYPE") ? nbt.method_10558("MMOITEMS_ITEM_TYPE") : "";
        String itemTag = nbt.method_10545("MMOITEMS_ITEM") ? nbt.method_10558("MMOITEMS_ITEM") : "";
        return "ACESSORY_MENU".equals(itemType) || "ACESSORY_MENU".equals(itemTag);
    }
}
