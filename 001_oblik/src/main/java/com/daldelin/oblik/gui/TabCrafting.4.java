package com.daldelin.oblik.gui;
import com.daldelin.oblik.network.OblikCaps;
import com.daldelin.oblik.network.OblikPackets;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3955;
import net.minecraft.class_437;
import net.minecraft.class_8786;

public class TabCrafting implements OblikTabPanel {

    /**
     * There is one entry per region element, giving how many of its values copyJson writes out.
     */
    static final int[] PARAM_COUNT =
        {4, 4, 2, 4, 4, 4, 2, 4, 2, 2, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3};

    private int panelX, panelY, panelW, panelH;
    private int innerX, innerY, innerW;

    private int confirmX, confirmY, confirmW, confirmH;

    private int windowX, windowY, windowW, windowH;
    private int toggleX, toggleY, toggleW, toggleH;
    private int wnInnerX, wnInnerW, wnTabsY, wnTabsH, wnFiltersH, wnFilterSz, wnSearchH;

    private List<class_1799> vanillaRecipeResults = null;
    private List<class_8786<class_3955>> vanillaRecipeObjects = null;

    private List<class_1799> mmoItemStackCache = null;

    private int openedBranch = -1;
    private float scroll = 0.0f;
    private float maxScroll = 0.0f;

    private String confirmSkillId = null;
    private String confirmSkillName = null;
    private boolean confirmFreeReset = false;
    private int freeResetBtnX = -1, freeResetBtnY = -1, freeResetBtnW = 0, freeResetBtnH = 0;

    private boolean windowOpen = true;

    private boolean draggingSkillThumb = false;
    private int thumbGrabOffset = 0;
    private int skillBarX = -1, skillTrackY = -1, skillTrackH = 0;
    private int skillThumbY = 0, skillThumbH = 0;
    private int skillBarW = 3;

    private int filterVisibleCountCache = 1;

    private float filterScrollTarget = 0.0f;

    private float decorSubScrollTarget = 0.0f;

    private int panelTab = 0;
    private float recipeScroll = 0.0f, maxRecipeScroll = 0.0f;

    private boolean craftDragging = false;
    private int craftDragButton = -1;
    private final LinkedHashSet<Integer> craftDragSlots = new LinkedHashSet<>();
    private int craftDragStartSlot = -1;

    private int medicineSubTab = 0;

    private long lastClickTime = 0;
    private int lastClickSlot = -1;
    private int lastClickButton = -1;

    private void renderConfirmOverlay(class_332 gfx, class_327 textRenderer, OblikScreen screen, int mouseX, int mouseY) {
        int sx = confirmX, sy = confirmY;
        int ex = confirmX + confirmW, ey = confirmY + confirmH;
        // The free-reset dialog darkens the whole window, while the learn dialog darkens only the
        // skill panel.
        if (confirmFreeReset) {
            class_1041 win = class_310.method_1551().method_22683();
            int sw = win.method_4486(), sh = win.method_4502();
            gfx.method_25294(0, 0, sw, sh, 0xC0000000);
        } else {
            gfx.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xC0000000);
        }
        // Three offset fills with rising alpha build a soft drop shadow before the body is drawn.
        gfx.method_25294(sx + 3, sy + 3, ex + 3, ey + 3, 0x30000000);
        gfx.method_25294(sx + 2, sy + 2, ex + 2, ey + 2, 0x50000000);
        gfx.method_25294(sx + 1, sy + 1, ex + 1, ey + 1, 0x70000000);
        gfx.method_25294(sx, sy, ex, ey, 0xF0201510);
        drawBorder(gfx, sx, sy, ex, ey, 0xFF6A5A40);
        drawBorder(gfx, sx + 1, sy + 1, ex - 1, ey - 1, 0x20FFFFFF);

        String t1 = confirmFreeReset ? "\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u044b\u0439 \u0441\u0431\u0440\u043e\u0441?" : "\u0418\u0437\u0443\u0447\u0438\u0442\u044c \u043d\u0430\u0432\u044b\u043a?";
        int titleY = sy + 10;
        gfx.method_51433(textRenderer, t1,
            sx + (confirmW - textRenderer.method_1727(t1)) / 2, titleY, 0xFFD4AA70, false);

        int divY = titleY + 11;
        gfx.method_25294(sx + 18, divY, ex - 18, divY + 1, 0x40FFFFFF);

        if (confirmFreeReset) {
            String l1 = "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c \u0432\u0441\u0435 \u043e\u0447\u043a\u0438 \u0438 \u043d\u0430\u0432\u044b\u043a\u0438?";
            String l2 = "\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e \u2014 \u043e\u0434\u0438\u043d \u0440\u0430\u0437 \u043d\u0430 \u0430\u043a\u043a\u0430\u0443\u043d\u0442.";
            gfx.method_51433(textRenderer, l1,
                sx + (confirmW - textRenderer.method_1727(l1)) / 2, divY + 6, 0xFFE8DCC0, false);
            gfx.method_51433(textRenderer, l2,
                sx + (confirmW - textRenderer.method_1727(l2)) / 2, divY + 18, 0xFFE8DCC0, false);
        } else {
            if (confirmSkillName != null) {
                String nm = confirmSkillName;
                int maxW = confirmW - 20;
                // Trim the name until it fits with an ellipsis
                if (textRenderer.method_1727(nm) > maxW) {
                    // Characters are dropped until the name plus the ellipsis fits, keeping at
                    // least three characters, so a very narrow box can still overflow.
                    while (nm.length() > 3 && textRenderer.method_1727(nm + "...") > maxW)
                        nm = nm.substring(0, nm.length() - 1);
                    nm = nm + "...";
                }
                gfx.method_51433(textRenderer, nm,
                    sx + (confirmW - textRenderer.method_1727(nm)) / 2, divY + 6, 0xFFE8DCC0, false);
            }

            String cost = "\u0421\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u044c: 1 \u2726";
            gfx.method_51433(textRenderer, cost,
                sx + (confirmW - textRenderer.method_1727(cost)) / 2, divY + 20, 0xFFF0D060, false);
        }

        // These button sizes must stay in step with the hit test in mouseClicked.
        int btnW = 70, btnH = 18, gap = 10;
        int bx1 = sx + (confirmW - btnW * 2 - gap) / 2;
        int bx2 = bx1 + btnW + gap;
        int by  = ey - btnH - 10;

        boolean hoverYes = mouseX >= bx1 && mouseX < bx1 + btnW
            && mouseY >= by && mouseY < by + btnH;
        boolean hoverNo = mouseX >= bx2 && mouseX < bx2 + btnW
            && mouseY >= by && mouseY < by + btnH;

        int yesBg     = hoverYes ? brighten(0xFF2A3A1A, 0.35f) : 0xFF2A3A1A;
        int yesBd     = hoverYes ? brighten(0xFF5A8A30, 0.30f) : 0xFF5A8A30;
        int yesText   = hoverYes ? brighten(0xFF7ABA40, 0.25f) : 0xFF7ABA40;
        int noBg      = hoverNo  ? brighten(0xFF3A1A1A, 0.35f) : 0xFF3A1A1A;
        int noBd      = hoverNo  ? brighten(0xFF8A3030, 0.30f) : 0xFF8A3030;
        int noText    = hoverNo  ? brighten(0xFFC06060, 0.25f) : 0xFFC06060;

        gfx.method_25294(bx1, by, bx1 + btnW, by + btnH, yesBg);
        drawBorder(gfx, bx1, by, bx1 + btnW, by + btnH, yesBd);
        String lY = confirmFreeReset ? "\u0421\u0431\u0440\u043e\u0441\u0438\u0442\u044c" : "\u0418\u0437\u0443\u0447\u0438\u0442\u044c";
        gfx.method_51433(textRenderer, lY,
            bx1 + (btnW - textRenderer.method_1727(lY)) / 2, by + (btnH - 8) / 2, yesText, false);

        gfx.method_25294(bx2, by, bx2 + btnW, by + btnH, noBg);
        drawBorder(gfx, bx2, by, bx2 + btnW, by + btnH, noBd);
        String lN = "\u041e\u0442\u043c\u0435\u043d\u0430";
        gfx.method_51433(textRenderer, lN,
            bx2 + (btnW - textRenderer.method_1727(lN)) / 2, by + (btnH - 8) / 2, noText, false);
    }

    /**
     * Each channel moves toward 255 by the given fraction and alpha is kept; for example, 0x2A
     * with 0.35 gives 42 + 74, which is 116 (0x74).
     */
    private static int brighten(int argb, float factor) {
        int alpha = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        r = Math.min(255, r + (int)((255 - r) * factor));
        g = Math.min(255, g + (int)((255 - g) * factor));
        b = Math.min(255, b + (int)((255 - b) * factor));
        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    public boolean mouseClicked(int texMX, int texMY, int button, int guiX, int guiY, OblikScreen screen) {
        List<List<SkillNode>> branches = getBranches();
        layout(guiX, guiY);
        int mx = texMX + guiX, my = texMY + guiY;

        // While either confirmation is open, every click goes to the block after this one and
        // closes the dialog, whether or not it hit a button.
        if (confirmSkillId == null && !confirmFreeReset) {
            if (freeResetBtnX >= 0 && SkillClientState.hasData && !SkillClientState.freeResetUsed) {
                if (mx >= freeResetBtnX && mx < freeResetBtnX + freeResetBtnW
                        && my >= freeResetBtnY && my < freeResetBtnY + freeResetBtnH) {
                    confirmFreeReset = true;
                    return true;
                }
            }

            // The recipe window takes clicks before the drag, slot and skill handlers, so a slot
            // under the window can't be clicked while the window is open.
            if (windowOpen && mx >= windowX && mx <= windowX + windowW
                    && my >= windowY && my <= windowY + windowH) {
                return handleWindowClick(mx, my, screen, button);
            }

            // While a drag is active, further clicks are consumed here so they don't start new
            // slot actions.
            if (craftDragging) {
                resetDoubleClick();
                return true;
            }

            if (screen.mouseClickedActions(texMX, texMY, button)) {
                resetDoubleClick();
                return true;
            }

            // Clicking outside the GUI area throws out the carried stack
            if ((button == 0 || button == 1) && (texMX < 20 || texMX > 495 || texMY < 50 || texMY > 380)) {
                resetDoubleClick();
                class_1799 craftCur = CraftingClientState.craftCursor;
                if (craftCur != null && !craftCur.method_7960() && OblikCaps.has(1)) {
                    // Right and left buttons map to different action codes for a throw from the
                    // carried stack, and the throw is sent only when capability 1 is present.
                    int btn = (button == 1) ? 3 : 4;
                    OblikPackets.sendCraftClick(46, 0, btn, 0);
                    return true;
                }
            }

            if (button == 0 && skillBarX >= 0
                    && mx >= skillBarX - 3 && mx < skillBarX + skillBarW + 3
                    && my >= skillTrackY && my < skillTrackY + skillTrackH) {
                int grab;
                // Grabbing the thumb keeps the pointer's offset inside it; a click elsewhere on
                // the track centres the thumb on the pointer and jumps the scroll there.
                if (my >= skillThumbY && my < skillThumbY + skillThumbH) {
                    grab = my - skillThumbY;
                } else {
                    grab = skillThumbH / 2;
                    int usable = skillTrackH - skillThumbH;
                    // When the thumb fills the whole track, usable is 0 and the scroll isn't
                    // changed, which avoids a divide by zero.
                    if (usable > 0) {
                        // For example, with a track of 100 px, a thumb of 20 px, a grab of 10 and
                        // a click 50 px down the track, f is 40/80, which is 0.5, and scroll
                        // becomes half of maxScroll.
                        float f = (float)(my - skillTrackY - grab) / usable;
                        if (f < 0f) f = 0f;
                        if (f > 1f) f = 1f;
                        scroll = f * maxScroll;
                    }
                }
                thumbGrabOffset = grab;
                draggingSkillThumb = true;
                return true;
            }

            int slotRef = resolveSlotRef(mx, my);
            // Buttons other than left and right are checked against the swap-offhand key, which
            // maps to slot 40, and then against the nine hotbar keys, which map to slots 0 to 8.
            if (slotRef >= 0 && button != 0 && button != 1) {
                class_315 opts = class_310.method_1551().field_1690;
                if (opts.field_1831.method_1433(button))
                    return doSwap(40, slotRef);
                for (int i = 0; i < 9; i++)
                    if (opts.field_1852[i].method_1433(button))
                        return doSwap(i, slotRef);
            }

            if (slotRef >= 0 && (button == 0 || button == 1)) {
                boolean shift = class_437.method_25442();
                long now = System.currentTimeMillis();
                // A double click needs the same slot and button within 250 ms, no shift, a
                // non-empty carried stack and any slot except 9; for example, clicks at 1000 ms
                // and 1200 ms on slot 3 qualify, but 1000 ms and 1260 ms do not.
                boolean doubleClick = button == 0 && !shift
                    && slotRef != 9
                    && lastClickSlot == slotRef && lastClickButton == button
                    && (now - lastClickTime) < 250
                    && !CraftingClientState.craftCursor.method_7960();
                // The click is recorded before the branches below run, so every later click on a
                // slot is compared against this one.
                lastClickTime = now;
                lastClickSlot = slotRef;
                lastClickButton = button;

                if (doubleClick) {
                    predictPickupAll();
                    OblikPackets.sendCraftClick(slotRef, 0, 2);
                    // Clearing the record stops a third quick click from counting as another
                    // double click.
                    lastClickTime = 0;
                    lastClickSlot = -1;
                    lastClickButton = -1;
                    return true;
                }

                // Any plain click on a grid or inventory slot while a stack is carried starts a
                // drag instead of a normal click, so the handlers below run only with an empty
                // cursor, with shift, or on slot 9.
                if (!shift && !CraftingClientState.craftCursor.method_7960() && slotRef != 9) {
                    craftDragging = true;
                    craftDragButton = button;
                    craftDragStartSlot = slotRef;
                    craftDragSlots.clear();
                    // The start slot joins the drag only if the carried stack can go into it;
                    // later slots are added in order, and the set ignores repeats.
                    if (canDragInto(slotRef, CraftingClientState.craftCursor))
                        craftDragSlots.add(slotRef);
                    return true;
                }

                // Slot references are 9 for the result slot, 0 to 8 for the grid, and 10 and up
                // for the inventory, which is shifted back to start at 0.
                if (slotRef == 9) {
                    return handleResultClick(button, shift);
                } else if (slotRef < 9) {
                    return handleGridSlotClick(slotRef, button, shift);
                } else {
                    return handleInvSlotClick(slotRef - 10, button, shift);
                }
            }

            if (mx >= toggleX && mx <= toggleX + toggleW
                    && my >= toggleY && my <= toggleY + toggleH) {
                windowOpen = !windowOpen;

                // Reopening the window clears the recipe and item caches so they are rebuilt from
                // current data.
                if (windowOpen) {
                    vanillaRecipeResults = null;
                    vanillaRecipeObjects = null;
                    mmoItemStackCache = null;
                }
                return true;
            }

            if (branches.isEmpty()) {
                resetDoubleClick();
                return false;
            }

            if (mx < panelX || mx > panelX + panelW || my < panelY || my > panelY + panelH) {
                resetDoubleClick();
                return false;
            }

            // The rows are walked from the top, minus the scroll, and use the same heights as the
            // render code: branch rows are 28 px tall with a 3 px gap.
            int curY = innerY - (int) scroll;

            if (openedBranch < 0) {
                List<Integer> visible = visibleBranchIndices(branches);
                for (int vi = 0; vi < visible.size(); vi++) {
                    if (my >= curY && my < curY + 28) {
                        int branchIdx = visible.get(vi);
                        // A click on an inaccessible branch is still consumed, so it doesn't fall
                        // through to other handlers.
                        if (isBranchInaccessible(branchIdx, branches)) return true;
                        openedBranch = branchIdx;
                        scroll = 0;
                        if (openedBranch == 5) medicineSubTab = 0;
                        return true;
                    }
                    curY += 28 + 3;
                }
            } else {
                // If the branch list has shrunk since the branch was opened, the index is out of
                // range and the click is ignored.
                if (openedBranch >= branches.size()) {
                    resetDoubleClick();
                    return false;
                }

                // The first 16 px row is the back row and returns to the branch list.
                if (my >= curY && my < curY + 16) {
                    openedBranch = -1;
                    scroll = 0;
                    return true;
                }
                curY += 16 + 4;

                // Branch 5 has an extra 16 px row holding two sub-tabs; a click in the gap between
                // them is still consumed.
                if (openedBranch == 5 && my >= curY && my < curY + 16) {
                    int tabW = (innerW - 4) / 2;
                    for (int s = 0; s < 2; s++) {
                        int tx = innerX + s * (tabW + 4);
                        if (mx >= tx && mx < tx + tabW) {
                            medicineSubTab = s;
                            scroll = 0;
                            return true;
                        }
                    }
                    return true;
                } else if (openedBranch == 5) {
                    curY += 16 + 4;
                }

                List<SkillNode> nodes = visibleNodes(openedBranch, branches.get(openedBranch));
                for (SkillNode node : nodes) {
                    // Fork labels take up 14 px with no gap and can't be clicked; skill rows are
                    // 20 px with a 2 px gap, and only state 1 opens the learn dialog.
                    int h = node.isForkLabel ? 14 : 20;
                    int gap = node.isForkLabel ? 0 : 2;
                    if (!node.isForkLabel && my >= curY && my < curY + h) {
                        if (node.state == 1) {
                            confirmSkillId = node.id;
                            confirmSkillName = node.displayName;
                            return true;
                        }
                    }
                    curY += h + gap;
                }
            }

            resetDoubleClick();
            return false;
        }

        // These button sizes and positions must match those drawn in renderConfirmOverlay, or
        // clicks will miss what the user sees.
        int btnW = 70, btnH = 18, gap = 10;
        int bx1 = confirmX + (confirmW - btnW * 2 - gap) / 2;
        int by = confirmY + confirmH - btnH - 10;
        // Only the left button sends anything; a hit on the right button or anywhere else just
        // closes the dialog.
        if (my >= by && my <= by + btnH) {
            if (mx >= bx1 && mx <= bx1 + btnW) {
                if (confirmFreeReset) {
                    OblikPackets.sendFreeReset();
                } else {
                    OblikPackets.sendLearnSkill(confirmSkillId);
                }
            }
        }
        confirmSkillId = null;
        confirmSkillName = null;
        confirmFreeReset = false;
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount, int guiX, int guiY, OblikScreen screen) {
        layout(guiX, guiY);
        int mx = (int) mouseX;
        int my = (int) mouseY;

        // On the first tab the filter count is 2 plus the number of categories; other tabs use the
        // fixed list of filters.
        int filtersTotal = (panelTab == 0) ? (2 + CraftingClientState.ccCategories.size()) : MMO_FILTERS.length;
        int filterY = wnTabsY + wnTabsH + 2;
        if (windowOpen && filtersTotal > 0 && my >= filterY && my < filterY + wnFilterSz
                && mx >= wnInnerX && mx < wnInnerX + wnInnerW) {
            // Clamping to at least 1 means an unset visible count can't let the offset run past
            // the last filter.
            int visible = (filterVisibleCountCache > 0) ? filterVisibleCountCache : 1;
            int maxOff = Math.max(0, filtersTotal - visible);

            // The filter strip moves one filter per wheel notch regardless of the amount, and is
            // clamped between 0 and filtersTotal minus the visible count.
            float step = (amount > 0) ? -1.0f : 1.0f;
            float next = filterScrollTarget + step;
            if (next < 0f) next = 0f;
            if (next > maxOff) next = (float) maxOff;
            filterScrollTarget = next;
            return true;
        }

        // The decor sub-row sits below the filters, which take up no space when there are none,
        // and below the search box.
        int decorY = filterY + (filtersTotal > 0 ? (wnFiltersH + 2) : 0) + wnSearchH + 2;
        if (windowOpen && isDecorCategoryActive() && my >= decorY && my < decorY + 12
                && mx >= wnInnerX && mx < wnInnerX + wnInnerW) {
            class_327 tr = class_310.method_1551().field_1772;
            int contentW = decorSubContentWidth(tr);
            int maxScroll = Math.max(0, contentW - decorSubViewportWidth(wnInnerW));
            // Scrolling up, where amount is positive, moves the content left by 12 px per unit,
            // down to 0.
            decorSubScrollTarget = Math.max(0f, Math.min(maxScroll, decorSubScrollTarget - (float) amount * 12f));
            return true;
        }

        if (windowOpen && mx >= windowX && mx <= windowX + windowW
                && my >= windowY && my <= windowY + windowH) {
            recipeScroll = Math.max(0, Math.min(recipeScroll - (float) amount * 12, maxRecipeScroll));
            return true;
        }

        if (mx < panelX || mx > panelX + panelW || my < panelY || my > panelY + panelH)
            return false;
        // The skill list scrolls 15 px per unit and is clamped between 0 and maxScroll.
        scroll = Math.max(0, Math.min(scroll - (float) amount * 15, maxScroll));
        return true;
    }

    @Override
    public boolean handleTabKey() {
        return false;
    }

    private String findNodeDisplayName(String id) {
        for (List<SkillNode> branch : getBranches()) {
            for (SkillNode n : branch) {
                // Fork labels are skipped, so a label that shares an id with a skill never
                // matches. This returns null when no skill has the id.
                if (!n.isForkLabel && id.equals(n.id)) return n.displayName;
            }
        }
        return null;
    }

    /**
     * States outside 0 to 5 fall back to the same colour as state 2.
     */
    private static int stateColor(int s) {
        switch (s) {
            case 0:
                return 0xFF4A7A28;
            case 1:
                return 0xFF9A7A20;
            case 2:
                return 0xFF8A7A68;
            case 3:
                return 0xFFAA8888;
            case 4:
                return 0xFF7050A0;
            case 5:
                return 0xFF9080A0;
            default:
                return 0xFF8A7A68;
        }
    }
    private static String stateBadge(int s) {
        switch (s) {
            case 0:
                return "\u2713";
            case 1:
                return "1\u2600";
            case 4:
                return "\u2605";
            default:
                return null;
        }
    }

    /**
     * PARAM_COUNT, PARAM_LABELS and ELEM_NAMES must have an entry for every region, and
     * PARAM_COUNT[i] must not exceed the length of regions[i]; otherwise this throws an index
     * error.
     */
    static void copyJson() {
        StringBuilder sb = new StringBuilder("{\n");
        for (int i = 0; i < regions.length; i++) {
            int[] r = regions[i];
            sb.append("  \"").append(ELEM_NAMES[i]).append("\": {");
            for (int j = 0; j < PARAM_COUNT[i]; j++) {
                if (j > 0) sb.append(", ");
                sb.append("\"").append(PARAM_LABELS[i][j]).append("\":").append(r[j]);
            }
            sb.append("}");
            if (i < regions.length - 1) sb.append(",");
            sb.append("\n");
        }
        sb.append("}");
        // The JSON is written to the system clipboard through the client keyboard handler.
        class_310.method_1551().field_1774.method_1455(sb.toString());
    }

    static final class SkillNode {
        final String id;
        final String displayName;
        final int depth;
        final boolean isForkLabel;
        final String subGroup;
        final String excludedByLearned;
        int state;

        /**
         * This makes a node with no sub-group and no exclusion.
         */
        SkillNode(String id, String name, int depth, int state, boolean forkLabel) {
            this(id, name, depth, state, forkLabel, null, null);
        }

        SkillNode(String id, String name, int depth, int state, boolean forkLabel, String subGroup, String excludedByLearned) {
            this.id = id;
            this.displayName = name;
            this.depth = depth;
            this.state = state;
            this.isForkLabel = forkLabel;
            this.subGroup = subGroup;
            this.excludedByLearned = excludedByLearned;
        }
    }
}
