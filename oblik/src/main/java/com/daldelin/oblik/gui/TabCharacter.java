/*
 * Draws the character tab of a custom game screen: a character sheet (name, race, age, gender,
 * description, rumors) that can be edited in place, plus a customization mode with skin, body and
 * animation sub-tabs. Layout comes from the shared regions table, whose entries are offsets into
 * the 512×512 background, so render and the mouse handlers add or subtract guiX/guiY to move
 * between screen and GUI-local coordinates. Each render stores positions and scroll limits that
 * mouseClicked, mouseDragged and mouseScrolled read later, so input handling depends on at least
 * one earlier frame. Committed edits update the static fields and go out through OblikPackets;
 * body sliders change BodyData locally while dragging and send the final value on release.
 */
package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.oblik.body.BodyData;
import com.daldelin.oblik.body.Breasts;
import com.daldelin.oblik.network.OblikPackets;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1041;
import net.minecraft.class_156;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_745;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Character values, verification flags and skin polling counters are static, so every instance
 * shares them and they outlive a new tab object. Editing, scroll, hover and drag state is per
 * instance.
 */
public class TabCharacter implements OblikTabPanel {

    // ══════ DEBUG ══════
    static final boolean DEBUG = false;

    // ══════ PNG resources ══════
    private static final class_2960 SCROLL_TRACK  = class_2960.method_60655("votiveoblik", "textures/gui/scroll_track.png");
    /**
     * The track and thumb textures are drawn only by renderScrollbar. The thumb goes through
     * VerifiedTextures.own; the track is drawn directly.
     */
    private static final class_2960 SCROLL_THUMB  = class_2960.method_60655("votiveoblik", "textures/gui/scroll_thumb.png");
    private static final class_2960 HOVER_TEXTURE = class_2960.method_60655("votiveoblik", "textures/gui/tab_character_hover.png");
    /**
     * Drawn by drawPortrait over the player model. It covers the PORTRAIT region (index 14) and
     * maps the whole image onto it 1:1.
     */
    private static final class_2960 FRAME_TEXTURE = class_2960.method_60655("votiveoblik", "textures/gui/ramka.png");
    /**
     * getBackgroundTexture swaps this in for the tab background while customization is open.
     * CUSTOM_HOVER is the matching highlight sprite for the three sub-tab buttons.
     */
    private static final class_2960 CUSTOM_BG     = class_2960.method_60655("votiveoblik", "textures/gui/tab_character_custom.png");
    private static final class_2960 CUSTOM_HOVER  = class_2960.method_60655("votiveoblik", "textures/gui/tab_character_custom_hover.png");
    private static final class_2960 GEAR_ICON     = class_2960.method_60655("votiveoblik", "textures/gui/gear_icon.png");

    /**
     * Both seal images are square and SEAL_TEX_SIZE (35) pixels wide. drawSeal falls back to that
     * size when the SEAL region's width column is zero or negative.
     */
    static final class_2960 SEAL_ADULT = class_2960.method_60655("votiveoblik", "textures/gui/seal_adult.png");
    static final class_2960 SEAL_SKULL = class_2960.method_60655("votiveoblik", "textures/gui/seal_skull.png");
    public static final String SEAL_VARIANT_ADULT = "adult";
    public static final String SEAL_VARIANT_SKULL = "skull";
    static final int SEAL_TEX_SIZE = 35;

    /**
     * equals is called on the constant, so a null or unknown variant safely selects the adult
     * seal.
     */
    static class_2960 sealTexture(String variant) {
        return SEAL_VARIANT_SKULL.equals(variant) ? SEAL_SKULL : SEAL_ADULT;
    }

    /**
     * Builds a fresh tooltip for a seal. The skull variant gets four lines with red accents; every
     * other variant gets the three-line adult text. The result comes from List.of, so callers
     * cannot modify it.
     */
    static List<class_2561> sealTooltip(String variant) {
        // Muted style shared by the explanatory lines of both tooltips; only the first and last
        // lines get their own accent colours.
        class_2583 hint = class_2583.field_24360.method_36139(0xBBAA88);
        if (SEAL_VARIANT_SKULL.equals(variant)) {
            return List.of(
                    class_2561.method_43470("Проверен Игнисом").method_10862(class_2583.field_24360.method_36139(0xE06A70)),
                    class_2561.method_43470("Игрок согласен на любую крайне жестокую,").method_10862(hint),
                    class_2561.method_43470("радикальную и аморальную игру.").method_10862(hint),
                    class_2561.method_43470("Играть на свой страх и риск!").method_10862(class_2583.field_24360.method_36139(0xC8484A))
            );
        }
        return List.of(
                class_2561.method_43470("Проверен Игнисом").method_10862(class_2583.field_24360.method_36139(0xD48CA0)),
                class_2561.method_43470("Взрослый игрок: готов к любой игре.").method_10862(hint),
                class_2561.method_43470("Получил галку на форуме и подтвердил свою личность").method_10862(hint)
        );
    }

    // ══════ State ══════
    // ══════ Verification seal ══════
    static final int VERIFIED_ACCENT = 0xD9461626;

    /**
     * Sheet values start empty and are filled by setCharacterData or by confirmEdit. An empty name
     * is drawn as a single space so centering still has a string to measure.
     */
    private static String playerName = "";
    private static String playerRace = "";
    private static String playerAge = "";
    private static String playerGender = "";
    private static String playerDescription = "";
    private static String playerRumors = "";
    /**
     * Controls whether the seal is drawn and which outline colour the name gets. resetSessionFlags
     * clears it.
     */
    private static boolean ageVerified = false;
    /**
     * Never null: setSealVariant maps null to the adult variant.
     */
    private static String sealVariant = SEAL_VARIANT_ADULT;
    private boolean sealHovered = false;
    /**
     * Pixel offsets into the wrapped description and rumors text. renderScrollableText clamps them
     * each frame and rewrites the max values that the scrollbar and the scroll handlers read.
     */
    private float descScroll = 0;
    private float rumorsScroll = 0;
    private float maxDescScroll = 0;
    private float maxRumorsScroll = 0;
    /**
     * Vertical pixel shift of the body sub-tab content. It is clamped to maxBodyScroll in
     * renderCustomPanel before each draw, so handlers may set it too high for one frame.
     */
    private float bodyScroll = 0;
    private float maxBodyScroll = 0;
    private boolean draggingBodyScroll = false;
    /**
     * When open, computeBodyTabHeight adds 145 px, plus 48 more with physics on, and renderBodyTab
     * draws the framed advanced block.
     */
    private boolean bodyAdvancedOpen = false;

    private boolean draggingDesc = false;
    private boolean draggingRumors = false;

    // ── Inline editing ──
    private int editingIndex = -1;
    /**
     * Holds uncommitted text. The static field keeps its old value until confirmEdit copies the
     * trimmed buffer over.
     */
    private StringBuilder editingText = new StringBuilder();
    /**
     * Insertion index into editingText, kept between 0 and its length by every key handler.
     */
    private int cursorPos = 0;
    /**
     * Frame counter incremented once per render and used by both cursor blink checks.
     */
    private int cursorBlink = 0;

    // ── Icon hover (for tooltip in mouseClicked) ──
    private boolean portraitHovered = false;
    /**
     * 0 = no icon, 1 = confirm check, 2 = paste. Reset and recomputed on every render.
     */
    private int iconHovered = 0;

    /**
     * Also true while the race popup is open, because charTyped and keyPressedEdit route typed
     * characters into the popup search in that state.
     */
    public boolean isEditing() { return editingIndex >= 0 || racePopupOpen; }
    public boolean isPortraitHovered() { return portraitHovered && !customOpen; }

    /** True, когда курсор над печатью верификации. Обновляется каждый кадр. */
    public boolean isSealHovered() { return sealHovered; }

    /**
     * Value from the last rendered frame: 1 while the mouse is over the check icon, 2 while it is
     * over the paste icon.
     */
    public int getIconHovered() { return iconHovered; }

    // ── Custom tab state ──
    private boolean customOpen = false;
    /** 0=Скин, 1=Тело, 2=Анимации */
    private int customSubTab = 0;
    private boolean gearHovered = false;
    /**
     * Written each frame by renderCustomPanel: back button = 1, sub-tab i = 10 + i; a hovered back
     * button overrides a tab.
     */
    private int customHover = 0; // 0=none, 1=back, 10=tab0, 11=tab1, 12=tab2

    private static final String[] SUB_TAB_NAMES = {"Скин", "Тело", "Анимации"};

    public boolean isGearHovered() { return gearHovered; }
    public boolean isCustomOpen() { return customOpen; }

    /**
     * Commits any open edit first, so the buffer is never lost when the sheet is hidden. Opening
     * also asks the server for skin data and drops both cached heads (plain name and name + "_a"),
     * so the skin tab loads fresh images.
     */
    public void toggleCustomization() {
        if (editingIndex >= 0) confirmEdit();
        customOpen = !customOpen;
        if (customOpen) {
            OblikPackets.sendRequestSkin();
            String pn = class_310.method_1551().field_1724 != null
                    ? class_310.method_1551().field_1724.method_7334().getName() : "";
            if (!pn.isEmpty()) {
                SkinHeadCache.invalidate(pn);
                SkinHeadCache.invalidate(pn + "_a");
            }
            // Restarts the skin polling budget, allowing up to SKIN_POLL_MAX_ATTEMPTS new requests
            // from renderSkinTab.
            skinPollAttempts = 0;
        }
    }

    /**
     * Idempotent: a second call while already open does nothing, unlike toggleCustomization.
     */
    public void openCustomization() { if (!customOpen) toggleCustomization(); }
    /**
     * Leaves customization and clears the animation preview in EmoteBridge. Unlike the back
     * button, it also returns to the skin sub-tab and scrolls the body tab to the top;
     * bodyAdvancedOpen is kept.
     */
    public void resetCustomState() {
        customOpen = false;
        customSubTab = 0;
        bodyScroll = 0;
        EmoteBridge.setPreviewType(null);
        EmoteBridge.setPreviewEntity(null, null);
        previewEntity = null;
    }

    /**
     * Also used in drawPortrait to repaint the name strip, so that patch always matches the
     * current mode's background.
     */
    public class_2960 getBackgroundTexture() {
        return customOpen ? CUSTOM_BG : OblikTab.CHARACTER.texture;
    }

    // ── Race dropdown ──
    private boolean racePopupOpen = false;
    /**
     * Search text and caret of the race popup. racePopupScroll is the index of the first visible
     * entry and is also the entry that Enter selects.
     */
    private StringBuilder raceSearch = new StringBuilder();
    private int raceSearchCursor = 0;
    private int racePopupScroll = 0;

    // ══════ Debug ══════
    private boolean showDebugOverlay = true;
    static class_4185[] lblBtns;
    /**
     * A column of 18 px square buttons at GUI x 464, starting at y 174 and repeating every 21 px.
     * The 3 px gaps are deliberately not clickable, as characterPresetAt shows.
     */
    private static final int PRESET_X = 464, PRESET_Y = 174, PRESET_SIZE = 18, PRESET_STEP = PRESET_SIZE + 3;

    /**
     * Active body slider while the mouse is held: 0 bust, 1 bounce, 2 floppiness, 3 height, 4–7
     * x/y/z offset and cleavage; -1 means none. The same codes drive handleBodyTabDrag and
     * handleBodyTabDragEnd.
     */
    private int bodyDragSlider = -1;
    private int bodySliderX, bodySliderW;
    /**
     * Row pitch for the preset and height rows, and the height of toggle rows and section headers.
     * renderBodyTab, handleBodyTabClick and computeBodyTabHeight all step with these values and
     * must stay in agreement.
     */
    private static final int BODY_ROW_H = 24;
    private static final int BODY_HEADER_H = 14;

    // ══════ Дефолтные пресеты роста ══════
    private static final String[][] ALL_PRESETS = {
        { "human_adult",  "Человек / Взрослый",  "170" },
        { "human_teen",   "Человек / Подросток", "136" },
        { "human_child",  "Человек / Ребёнок",   "110" },
        { "morphit_adult", "Морфит / Взрослый",  "170" },
        { "morphit_teen",  "Морфит / Подросток", "150" },
        { "morphit_child", "Морфит / Ребёнок",   "110" },
        { "grotdor_adult", "Гротдор / Взрослый",  "153" },
        { "grotdor_teen",  "Гротдор / Подросток", "136" },
        { "grotdor_child", "Гротдор / Ребёнок",   "110" }
    };
    /**
     * Index into ALL_PRESETS, meaningful only after ensurePresetInitialized. confirmEdit clears
     * presetInitialized when the race field is edited, so the next read derives the preset again.
     */
    private int currentPresetIdx = -1;
    private boolean presetInitialized = false;
    private int bodyAdvancedHeaderY = -1;

    // ══════ Central regions array ══════
    /**
     * Each entry: {x, y, w, h, scalePct}.
     *
     * Indices 0-7: DESIGN/Таб
     *   0: NAME     name text
     *   1: RACE     race text
     *   2: AGE      age text
     *   3: GENDER   gender text
     *   4: DESC     description text area
     *   5: DESC_SCR description scrollbar
     *   6: RUMORS   rumors text area
     *   7: RUM_SCR  rumors scrollbar
     *
     * Indices 8-15: INTERACTION/Таб (OblikScreen)
     *   8: HV_NAME   hover rect
     *   9: HV_RACE
     *  10: HV_AGE
     *  11: HV_GENDER
     *  12: HV_DESC
     *  13: HV_RUMORS
     *  14: PORTRAIT clip area
     *  15: ENT_CLIP  entity clip scissor {x,y,w,h,_}
     *  16: ENT_POS   entity position {x,y,size,_,_}
     *  17: C_FRAME   custom frame clip {x,y,w,h,_}
     *
     * Indices 18-19: CUSTOM/Таб
     *  18: C_CLIP  entity clip in custom mode
     *  19: C_ENT   entity position in custom mode
     *
     * Indices 20-27: CUSTOM UI
     *  20: C_PANEL  panel background {x,y,w,h,_}
     *  21: CT_TAB1  tab 0 (Скин)
     *  22: CT_TAB2  tab 1 (Тело)
     *  23: CT_TAB3  tab 2 (Анимации)
     *  24: CT_CONT  content area
     *  25: CT_BACK  back button
     *  26: GEAR     gear icon {x,y,size,_,_}
     *  27: C_GEAR   custom gear position {x,y,size,_,_}
     *
     * Index 28-30: SKIN/Таб
     *  28: SKIN_HEAD  head icon {x,y,size,_,_}
     *  29: SKIN_BTN   swap button {x,y,w,h,_}
     *  30: SKIN_HINT  hint text {x,y,_,_,_}
     *
     * Index 31: INTERACTION — печать верификации {x,y,size,_,_}
     */
    static int[][] regions = {
        // ── 0-7: DESIGN/Таб ──
        { 84,275,  95,14, 124},  //  0 NAME
        { 76,296, 128,23, 124},  //  1 RACE
        { 76,321, 128,24, 100},  //  2 AGE
        { 76,345, 127,23, 124},  //  3 GENDER
        {214,203, 211,59, 100},  //  4 DESC
        {434,198,  64, 9, 100},  //  5 DESC_SCR
        {214,305, 211,56, 100},  //  6 RUMORS
        {434,299,  62, 9,   5},  //  7 RUM_SCR

        // ── 8-15: INTERACTION/Таб ──
        { 81,271, 101,20,   0},  //  8 HV_NAME
        { 65,294, 133,27,   0},  //  9 HV_RACE
        { 65,320, 132,27,   0},  // 10 HV_AGE
        { 65,346, 132,25,   0},  // 11 HV_GENDER
        {199,170, 252,103,  0},  // 12 HV_DESC
        {198,273, 251,101,  0},  // 13 HV_RUMORS
        { 65,172, 132,114,  0},  // 14 PORTRAIT clip area
        { 75,177, 112, 95,  0},  // 15 ENT_CLIP
        {131,352,  85,  0,  0},  // 16 ENT_POS
        { 55,165, 155,210,  0},  // 17 C_FRAME

        // ── 18-19: CUSTOM/Таб ──
        { 65,170, 135,205,  0},  // 18 C_CLIP
        {131,355,  70,  0,  0},  // 19 C_ENT

        // ── 20-27: CUSTOM UI ──
        {204,200,244,166,   0},  // 20 C_PANEL
        {201,175, 80, 18,   0},  // 21 CT_TAB1
        {284,175, 80, 18,   0},  // 22 CT_TAB2
        {367,175, 80, 18,   0},  // 23 CT_TAB3
        {206,200, 236,131,  0},  // 24 CT_CONT
        {209,340, 231, 15,  0},  // 25 CT_BACK
        {166,185, 20,  0,   0},  // 26 GEAR
        {166,185, 20,  0,   0},  // 27 C_GEAR

        // ── 28-30: SKIN/Таб ──
        {215,233, 45,  0,   0},  // 28 SKIN_HEAD
        {271,263, 92,  16,  0},  // 29 SKIN_BTN
        {216,296,  0,  0,   0},  // 30 SKIN_HINT

        // ── 31: INTERACTION — печать верификации ──
        {73,246, 35,   0,   0},
    };

    // ── Labels ──
    static final String[] ELEM_NAMES = {
        "NAME","RACE","AGE","GENDER","DESC","DESC_SCR","RUMORS","RUM_SCR",
        "HV_NAME","HV_RACE","HV_AGE","HV_GENDER","HV_DESC","HV_RUMORS",
        "PORTRAIT","ENT_CLIP","ENT_POS","C_FRAME",
        "C_CLIP","C_ENT","C_PANEL","CT_TAB1","CT_TAB2","CT_TAB3",
        "CT_CONT","CT_BACK","GEAR","C_GEAR",
        "SKIN_HEAD","SKIN_BTN","SKIN_HINT","SEAL"
    };
    /**
     * Column names for each region, in the same order as regions. copyJson uses them as JSON keys;
     * "_" marks a column that has no meaning for that region.
     */
    private static final String[][] PARAM_LABELS = {
        {"X","Y","W","H","Scl%"},      // 0: NAME
        {"X","Y","W","H","Scl%"},      // 1: RACE
        {"X","Y","W","H","Scl%"},      // 2: AGE
        {"X","Y","W","H","Scl%"},      // 3: GENDER
        {"X","Y","WrpW","ClpH","Scl%"},  // 4: DESC
        {"TkX","TkY","TkH","ThW","ThH"}, // 5: DESC_SCR
        {"X","Y","WrpW","ClpH","Scl%"},  // 6: RUMORS
        {"TkX","TkY","TkH","ThW","ThH"}, // 7: RUM_SCR
        {"X","Y","W","H","_"},          //  8: HV_NAME
        {"X","Y","W","H","_"},          //  9: HV_RACE
        {"X","Y","W","H","_"},          // 10: HV_AGE
        {"X","Y","W","H","_"},          // 11: HV_GENDER
        {"X","Y","W","H","_"},          // 12: HV_DESC
        {"X","Y","W","H","_"},          // 13: HV_RUMORS
        {"X","Y","W","H","_"},          // 14: PORTRAIT
        {"CpX","CpY","CpW","CpH","_"}, // 15: ENT_CLIP
        {"PsX","PsY","Sz","_","_"},     // 16: ENT_POS
        {"X","Y","W","H","_"},          // 17: C_FRAME
        {"CpX","CpY","CpW","CpH","_"}, // 18: C_CLIP
        {"PsX","PsY","Sz","_","_"},     // 19: C_ENT
        {"X","Y","W","H","_"},          // 20: C_PANEL
        {"X","Y","W","H","_"},          // 21: CT_TAB1
        {"X","Y","W","H","_"},          // 22: CT_TAB2
        {"X","Y","W","H","_"},          // 23: CT_TAB3
        {"X","Y","W","H","_"},          // 24: CT_CONT
        {"X","Y","W","H","_"},          // 25: CT_BACK
        {"X","Y","Sz","_","_"},          // 26: GEAR
        {"X","Y","Sz","_","_"},          // 27: C_GEAR
        {"X","Y","Sz","_","_"},          // 28: SKIN_HEAD
        {"X","Y","W","H","_"},          // 29: SKIN_BTN
        {"X","Y","_","_","_"},          // 30: SKIN_HINT
        {"X","Y","Sz","_","_"},          // 31: SEAL
    };
    /**
     * Number of meaningful leading columns in each of the 32 regions. copyJson writes only that
     * many values, and nudgeActiveDebug ignores parameter indices at or beyond it.
     */
    static final int[] PARAM_COUNT = {5,5,5,5,5,5,5,5,4,4,4,4,4,4,4,4, 3,4,4,3,4,4,4,4, 4,4,3, 3,3,4, 2,3};
    /**
     * Region currently selected for layout nudging on this tab.
     */
    static int debugElem = 0;

    // ══════ Logical maps ══════
    private static final String[] GENDER_OPTIONS = {"Муж.", "Жен.", "Другой(?)"};
    /**
     * Source list for the race popup. getFilteredRaces keeps this order, so it is also the display
     * order.
     */
    private static final String[] RACES = {
        "Человек", "Гротдор", "Морфит", "Орк", "Гоблин", "Звересь",
        "Ящер", "Драконид", "Тролль", "Огр", "Семигротдор", "Семиморфит"
    };
    /**
     * Indexed by editingIndex; the key string sent with sendSetCharacter when a field is
     * committed.
     */
    private static final String[] FIELD_KEYS = {"name", "race", "age", "gender", "description", "rumors"};
    private static final int[] FIELD_TO_REGION = {0, 1, 2, 3, 4, 6};
    /**
     * Character limits per field, enforced by charTyped, Shift+Enter, Ctrl+V and the paste icon.
     * Age allows only 4 characters.
     */
    private static final int[] FIELD_MAX_LEN = {32, 32, 4, 16, 2000, 2000};

    // ══════ Colors ══════
    private static final int BODY_COLOR = 0xFF1D1211;
    private static final int LABEL_COLOR = 0xFFDACDC5;
    private static final int OUTLINE_COLOR = 0xBF2A2924;
    private static final int LINE_H = 10;

    // ══════ Icon constants ══════
    private static final int ICON_S = 9;
    /**
     * Size and padding of the 9 px check and paste icons drawn next to an edited field.
     */
    private static final int ICON_PAD = 2;

    /** Выровнять масштаб к сетке 0.5 (не меньше 0.5). */
    private float snapScale(int scalePercent) {
        // Rounds to the nearest half step. 124% gives round(2.48) = 2 → 1.0, 150% gives 1.5, and
        // 5% gives 0, which is raised to the 0.5 floor, so text never vanishes.
        float s = Math.round(scalePercent / 50.0f) * 0.5f;
        return s < 0.5f ? 0.5f : s;
    }

    // ══════ TabPanel methods ══════

    public static void setCharacterData(String name, String gender, String description, String rumors) {
        // Short form: race and age keep their previous values.
        playerName = name;
        playerGender = gender;
        playerDescription = description;
        playerRumors = rumors;
    }

    /**
     * Replaces every field at once. It does not touch presetInitialized, so the height preset is
     * not derived again from a race that arrives here.
     */
    public static void setCharacterData(String name, String race, String age, String gender, String description, String rumors) {
        playerName = name;
        playerRace = race;
        playerAge = age;
        playerGender = gender;
        playerDescription = description;
        playerRumors = rumors;
    }

    /**
     * When true, the sheet draws the verification seal and switches the name outline to
     * VERIFIED_ACCENT.
     */
    public static void setAgeVerified(boolean verified) { ageVerified = verified; }
    public static boolean isAgeVerified() { return ageVerified; }
    public static void setSealVariant(String variant) {
        // Normalises null to the adult variant, so sealVariant is never null.
        sealVariant = variant == null ? SEAL_VARIANT_ADULT : variant;
    }
    public static String getSealVariant() { return sealVariant; }
    public static boolean isSkullSeal() { return SEAL_VARIANT_SKULL.equals(sealVariant); }
    public static String getPlayerGender() { return playerGender; }

    /**
     * Writes the trimmed buffer into the static field for editingIndex, sends it to the server
     * under FIELD_KEYS, and leaves edit mode. Without an active edit it does nothing.
     */
    public void confirmEdit() {
        if (editingIndex < 0) return;
        // Surrounding whitespace, including newlines added with Shift+Enter at either end, is
        // removed before storing and sending.
        String value = editingText.toString().trim();
        switch (editingIndex) {
            case 0 -> playerName = value;
            // A new race can imply another default height preset, so the cached preset index is
            // invalidated.
            case 1 -> { playerRace = value; presetInitialized = false; }
            case 2 -> playerAge = value;
            case 3 -> playerGender = value;
            case 4 -> playerDescription = value;
            case 5 -> playerRumors = value;
        }
        // Sent on every commit, even when the value did not change.
        OblikPackets.sendSetCharacter(FIELD_KEYS[editingIndex], value);
        editingIndex = -1;
    }

    /**
     * Refused while a character preset request is pending. Otherwise any other open edit is
     * committed first, the race popup is closed, and the caret starts at the end of the current
     * value.
     */
    public void startEditing(int fieldIndex) {
        if (CharacterPresetClientState.busy()) return;
        if (editingIndex >= 0) confirmEdit();
        racePopupOpen = false;
        editingIndex = fieldIndex;
        String current = getFieldValue(fieldIndex);
        editingText = new StringBuilder(current);
        cursorPos = current.length();
        cursorBlink = 0;
    }

    /**
     * Escape commits the buffer just like Enter. Without an active edit, it only closes the race
     * popup.
     */
    public void cancelEdit() {
        if (editingIndex >= 0) {
            confirmEdit();
        } else {
            racePopupOpen = false;
        }
    }

    /**
     * Indices outside 0..5 yield an empty string, so startEditing never puts null into the buffer.
     */
    private String getFieldValue(int idx) {
        return switch (idx) {
            case 0 -> playerName;
            case 1 -> playerRace;
            case 2 -> playerAge;
            case 3 -> playerGender;
            case 4 -> playerDescription;
            case 5 -> playerRumors;
            default -> "";
        };
    }

    /**
     * Switches every 40 frames: cursorBlink 0–39 shows the caret and 40–79 hides it.
     */
    private boolean cursorVisible() { return (cursorBlink / 40) % 2 == 0; }

    /**
     * Moves to the next option, wrapping at the end. An unknown stored value counts as index 0, so
     * "Другой(?)" → "Муж." but an unlisted value → "Жен.".
     */
    private void cycleGender() {
        int cur = 0;
        for (int i = 0; i < GENDER_OPTIONS.length; i++)
            if (GENDER_OPTIONS[i].equals(playerGender)) { cur = i; break; }
        String next = GENDER_OPTIONS[(cur + 1) % GENDER_OPTIONS.length];
        playerGender = next;
        OblikPackets.sendSetCharacter("gender", next);
        // Switching to the first option also turns breasts off in the local BodyData and on the
        // server, but only if they were enabled.
        if ("Муж.".equals(next)) {
            class_746 player = class_310.method_1551().field_1724;
            if (player != null) {
                BodyData bd = BodyData.getByUuid(player.method_5667());
                if (bd != null && bd.isBreastEnabled()) {
                    bd.setBreastEnabled(false);
                    OblikPackets.sendSetBody("breast_enabled", "false");
                }
            }
        }
    }

    // ── Race popup helpers ──
    private void selectRace(String race) {
        playerRace = race;
        OblikPackets.sendSetCharacter("race", race);
        racePopupOpen = false;
    }

    /**
     * Case-insensitive substring match using the ROOT locale. An empty query returns all 12 races
     * in list order; "мор" keeps "Морфит" and "Семиморфит".
     */
    private java.util.List<String> getFilteredRaces() {
        String q = raceSearch.toString().toLowerCase(Locale.ROOT);
        java.util.List<String> result = new java.util.ArrayList<>();
        for (String r : RACES)
            if (q.isEmpty() || r.toLowerCase(Locale.ROOT).contains(q)) result.add(r);
        return result;
    }

    /**
     * Takes a typed character. It returns true to consume it, or false when no edit or popup is
     * active, so the caller can use the key elsewhere.
     */
    public boolean charTyped(char chr, int modifiers) {
        // While a preset request is pending, typing is swallowed and nothing changes.
        if (CharacterPresetClientState.busy()) return true;
        if (racePopupOpen) {
            // Text is inserted at the search caret, and the list jumps back to its first match so
            // the new filter result is visible.
            raceSearch.insert(raceSearchCursor, chr);
            raceSearchCursor++;
            racePopupScroll = 0;
            return true;
        }
        if (editingIndex < 0) return false;
        // The age field accepts only digits and '?'; other characters are consumed and dropped.
        if (editingIndex == 2 && !Character.isDigit(chr) && chr != '?') return true;
        // At the limit, extra characters are silently discarded rather than replacing anything.
        if (editingText.length() >= FIELD_MAX_LEN[editingIndex]) return true;
        editingText.insert(cursorPos, chr);
        cursorPos++;
        return true;
    }

    /**
     * Handles editing keys. It returns true when the key was used, and false to leave it to the
     * caller.
     */
    public boolean keyPressedEdit(int keyCode, int scanCode, int modifiers) {
        // While busy, every key except Escape is consumed, so only Escape can still reach the
        // caller.
        if (CharacterPresetClientState.busy()) return keyCode != GLFW.GLFW_KEY_ESCAPE;
        // Race popup mode
        if (racePopupOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                racePopupOpen = false;
                raceSearch.setLength(0);
                raceSearchCursor = 0;
                racePopupScroll = 0;
                return true;
            }
            // Enter selects the entry shown at the top of the list. With 3 matches and
            // racePopupScroll 5, min(5, 2) picks the last match.
            if (keyCode == GLFW.GLFW_KEY_ENTER) {
                java.util.List<String> filtered = getFilteredRaces();
                if (!filtered.isEmpty()) {
                    selectRace(filtered.get(Math.min(racePopupScroll, filtered.size() - 1)));
                }
                return true;
            }
            // Backspace with the caret at 0 falls through and returns false.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE && raceSearchCursor > 0) {
                raceSearch.deleteCharAt(--raceSearchCursor);
                racePopupScroll = 0;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_LEFT) {
                raceSearchCursor = Math.max(0, raceSearchCursor - 1);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_RIGHT) {
                raceSearchCursor = Math.min(raceSearch.length(), raceSearchCursor + 1);
                return true;
            }
            // Any other key is left to the caller while the popup is open.
            return false;
        }

        if (editingIndex < 0) return false;

        if (keyCode == GLFW.GLFW_KEY_ENTER) {
            boolean isMultiline = editingIndex >= 4;
            // Shift (method_25442) + Enter inserts a newline only in description and rumors, and
            // only below the length limit. Plain Enter, or Enter in a single-line field, commits.
            if (class_437.method_25442() && isMultiline) {
                if (editingText.length() < FIELD_MAX_LEN[editingIndex]) {
                    editingText.insert(cursorPos, '\n');
                    cursorPos++;
                }
            } else {
                confirmEdit();
            }
            return true;
        }
        // Escape goes through cancelEdit, which also commits the buffer.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { cancelEdit(); return true; }

        // Ctrl+V inserts clipboard text at the caret. The key is consumed even when the clipboard
        // is empty or the field is full.
        if (class_437.method_25441() && keyCode == GLFW.GLFW_KEY_V) {
            String clip = class_310.method_1551().field_1774.method_1460();
            if (clip != null) {
                // The age field keeps only digits and '?', so pasting "12 лет" inserts "12".
                if (editingIndex == 2) clip = clip.replaceAll("[^0-9?]", "");
                int free = FIELD_MAX_LEN[editingIndex] - editingText.length();
                if (free > 0 && !clip.isEmpty()) {
                    // Paste is cut to the free space: a 30-character name with a 32 limit takes
                    // only the first 2 pasted characters.
                    if (clip.length() > free) clip = clip.substring(0, free);
                    editingText.insert(cursorPos, clip);
                    cursorPos += clip.length();
                }
            }
            return true;
        }

        // Backspace and Delete at the matching end of the text fall through and return false;
        // arrows, Home and End clamp the caret to the text.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && cursorPos > 0) { editingText.deleteCharAt(--cursorPos); return true; }
        if (keyCode == GLFW.GLFW_KEY_DELETE && cursorPos < editingText.length()) { editingText.deleteCharAt(cursorPos); return true; }
        if (keyCode == GLFW.GLFW_KEY_LEFT) { cursorPos = Math.max(0, cursorPos - 1); return true; }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) { cursorPos = Math.min(editingText.length(), cursorPos + 1); return true; }
        if (keyCode == GLFW.GLFW_KEY_HOME) { cursorPos = 0; return true; }
        if (keyCode == GLFW.GLFW_KEY_END) { cursorPos = editingText.length(); return true; }
        return false;
    }

    // ══════ Debug button handlers ══════
    private static void noOpDebug(class_4185 b) {}
    /**
     * One toggle switches the debug overlay flag on this tab and the four other tabs, and renames
     * the button to match.
     */
    private void toggleDebugOverlay(class_4185 b) { showDebugOverlay = !showDebugOverlay; TabHealth.showDebugOverlay = showDebugOverlay; TabCrafting.showDebugOverlay = showDebugOverlay; TabMap.showDebugOverlay = showDebugOverlay; TabEquipment.showDebugOverlay = showDebugOverlay; b.method_25355(class_2561.method_43470(showDebugOverlay ? "Hide DBG" : "Show DBG")); }
    /**
     * Step size chosen by held modifiers: 20 with Ctrl, 10 with Shift, 1 with the third modifier
     * checked, otherwise 5.
     */
    private static void nudgeDebugNegative(OblikScreen s, int p, class_4185 b) { int step = class_437.method_25441() ? 20 : class_437.method_25442() ? 10 : class_437.method_25443() ? 1 : 5; nudgeActiveDebug(s, p, -step); }
    private static void nudgeDebugPositive(OblikScreen s, int p, class_4185 b) { int step = class_437.method_25441() ? 20 : class_437.method_25442() ? 10 : class_437.method_25443() ? 1 : 5; nudgeActiveDebug(s, p, step); }
    private static void copyDebugJson(OblikScreen s, class_4185 b) { copyActiveJson(s); }

    public void initDebug(OblikScreen screen) {
    }

    /**
     * Adds delta to one column of the selected layout region. A globally selected element takes
     * precedence; otherwise the current tab's regions are changed, and columns past that region's
     * PARAM_COUNT are ignored.
     */
    private static void nudgeActiveDebug(OblikScreen screen, int paramIdx, int delta) {
        if (OblikScreen.globalDebugElem >= 0) {
            OblikScreen.nudgeGlobal(paramIdx, delta);
            return;
        }
        OblikTab tab = screen.getCurrentTab();
        if (tab == OblikTab.CHARACTER) {
            if (paramIdx >= PARAM_COUNT[debugElem]) return;
            regions[debugElem][paramIdx] += delta;
        } else if (tab == OblikTab.HEALTH) {
            if (paramIdx >= TabHealth.PARAM_COUNT[TabHealth.debugElem]) return;
            TabHealth.regions[TabHealth.debugElem][paramIdx] += delta;
        } else if (tab == OblikTab.CRAFTING) {
            if (paramIdx >= TabCrafting.PARAM_COUNT[TabCrafting.debugElem]) return;
            TabCrafting.regions[TabCrafting.debugElem][paramIdx] += delta;
        } else if (tab == OblikTab.MAP) {
            if (paramIdx >= TabMap.PARAM_COUNT[TabMap.debugElem]) return;
            TabMap.regions[TabMap.debugElem][paramIdx] += delta;
        } else if (tab == OblikTab.EQUIPMENT) {
            if (paramIdx >= TabEquipment.PARAM_COUNT[TabEquipment.debugElem]) return;
            TabEquipment.regions[TabEquipment.debugElem][paramIdx] += delta;
        }
    }

    /**
     * Copies the layout JSON of whichever element set nudgeActiveDebug would change. Any tab not
     * listed, including this one, uses copyJson here.
     */
    private static void copyActiveJson(OblikScreen screen) {
        if (OblikScreen.globalDebugElem >= 0) {
            OblikScreen.copyGlobalJson();
            return;
        }
        OblikTab tab = screen.getCurrentTab();
        if (tab == OblikTab.HEALTH) TabHealth.copyJson();
        else if (tab == OblikTab.CRAFTING) TabCrafting.copyJson();
        else if (tab == OblikTab.MAP) TabMap.copyJson();
        else if (tab == OblikTab.EQUIPMENT) TabEquipment.copyJson();
        else copyJson();
    }

    // ══════ Render ══════
    @Override
    public void render(class_332 context, int guiX, int guiY, int mouseX, int mouseY, OblikScreen screen) {
        class_327 tr = class_310.method_1551().field_1772;
        // Mouse position converted to GUI-local coordinates, the same space the regions table
        // uses.
        int texMX = mouseX - guiX, texMY = mouseY - guiY;


        // Advances the shared blink counter once per frame for the field caret and the popup
        // caret.
        cursorBlink++;

        // Checked every frame before drawing; a zero result sends nothing.
        int presetHintTimer = CharacterPresetClientState.retry();
        if (presetHintTimer != 0) OblikPackets.requestCharacterPresetSnapshot(presetHintTimer);
        // ── Entity / Portrait ──
        if (customOpen) {
            drawCustomPortrait(context, guiX, guiY, texMX, texMY, screen);
        } else {
            drawPortrait(context, guiX, guiY, texMX, texMY, screen);
        }

        // ── Hover + icons ──
        if (customOpen) {
            iconHovered = 0;
        }
        // Walks the six field hover rectangles (regions 8–13), which line up with field indices
        // 0–5. The loop condition ends it immediately in customization mode.
        for (int i = 0; !customOpen && i < 6; i++) {
            int[] hz = regions[8 + i];
            boolean hover = texMX >= hz[0] && texMX <= hz[0] + hz[2] &&
                            texMY >= hz[1] && texMY <= hz[1] + hz[3];
            boolean isEditingThis = editingIndex == i;
            // Hide hover/icon for this field while race popup is open (dropdown overlaps)
            if (!racePopupOpen && (isEditingThis || (hover && !isEditingThis))) {
                RenderSystem.setShaderColor(1,1,1,1);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // The hover sprite is sampled at the same u,v as the rectangle's position, so the
                // highlight lines up pixel for pixel with the background art.
                context.method_25290(VerifiedTextures.own(HOVER_TEXTURE), guiX+hz[0], guiY+hz[1],
                        hz[0], hz[1], hz[2], hz[3], 512, 512);
                RenderSystem.disableBlend();

                if (!isEditingThis) {
                    // Gender shows a cycle symbol because clicking it changes the value instead of
                    // opening an editor; the other fields show a pencil.
                    String icon = (i == 3) ? "⚥" : "✎";
                    int iconX = guiX + hz[0] + hz[2] - 8;
                    context.method_51433(tr, icon, iconX, guiY + hz[1], 0x60DACDC5, false);
                }
            }
        }

        // Cleared before the icon checks so a stale value from the previous frame never lingers.
        iconHovered = 0;

        // Check and paste icons appear only for name, age, description and rumors; race uses the
        // popup and gender cycles.
        if (editingIndex >= 0 && editingIndex != 1 && editingIndex != 3) {
            int[] hz = regions[8 + editingIndex];
            // The check sits 26 px left of the rectangle's right edge and 13 px below its top. For
            // HV_NAME {81,271,101,20} that is GUI (156, 284), the same spot mouseClicked tests.
            int ckX = guiX + hz[0] + hz[2] - ICON_S - ICON_PAD - 15;
            int ckY = guiY + hz[1] + ICON_PAD + 11;
            boolean ckHover = texMX >= hz[0]+hz[2]-ICON_S-ICON_PAD-15 && texMX <= hz[0]+hz[2]-ICON_PAD-15+ICON_S &&
                             texMY >= hz[1]+ICON_PAD+11 && texMY <= hz[1]+ICON_PAD+11+ICON_S;
            if (ckHover) iconHovered = 1;
            // The icon is drawn once, offset 1 px, in translucent black as a shadow, then again on
            // top in its real colour.
            drawCheckIcon(context, ckX+1, ckY+1, 0x80000000);
            drawCheckIcon(context, ckX, ckY, ckHover ? 0xFFB0FF90 : 0xFF50D050);

            // No paste icon for age. Otherwise the clipboard is read every frame and the icon
            // appears only when it holds text.
            if (editingIndex != 2) {
                String clip = class_310.method_1551().field_1774.method_1460();
                if (clip != null && !clip.isEmpty()) {
                    int psX = ckX - ICON_S - ICON_PAD;
                    boolean psHover = texMX >= hz[0]+hz[2]-ICON_S*2-6-15 && texMX <= hz[0]+hz[2]-ICON_S-6-15+ICON_S &&
                                     texMY >= hz[1]+ICON_PAD+11 && texMY <= hz[1]+ICON_PAD+11+ICON_S;
                    if (psHover) iconHovered = 2;
                    drawPasteIcon(context, psX+1, ckY+1, 0x80000000);
                    drawPasteIcon(context, psX, ckY, psHover ? 0xFFFFFFFF : 0xFFEEDDCC);
                }
            }
        }

        // ── Render values ──
        if (!customOpen) {
            // While a field is being edited, its buffer is drawn in place of the stored value.
            String nameText = editingIndex == 0 ? editingText.toString() : playerName;
            drawCenteredName(context, guiX, guiY, nameText.isEmpty() ? " " : nameText);
            // The caret is drawn after the text so it is on top of the outline passes.
            if (editingIndex == 0) drawCursorName(context, guiX, guiY, tr);

            // Race and gender always show their stored values, because they are never edited
            // through the buffer from this screen.
            drawPrefixedText(context, guiX, guiY, "Раса: ", playerRace, regions[1]);

            String ageText = editingIndex == 2 ? editingText.toString() : playerAge;
            drawPrefixedText(context, guiX, guiY, "Возраст: ", ageText, regions[2]);
            if (editingIndex == 2) drawCursorPrefixed(context, guiX, guiY, tr, "Возраст: ", regions[2]);

            drawPrefixedText(context, guiX, guiY, "Пол: ", playerGender, regions[3]);
        }

        if (!customOpen) {
            String descText = editingIndex == 4 ? editingText.toString() : playerDescription;
            // The returned offset is already clamped, so storing it back pulls the scroll into
            // range when the text gets shorter.
            descScroll = renderScrollableText(context, guiX, guiY, descText, regions[4], descScroll, true);
            if (editingIndex == 4) drawCursorScrollable(context, guiX, guiY, tr, regions[4], descScroll);

            String rumText = editingIndex == 5 ? editingText.toString() : playerRumors;
            rumorsScroll = renderScrollableText(context, guiX, guiY, rumText, regions[6], rumorsScroll, false);
            if (editingIndex == 5) drawCursorScrollable(context, guiX, guiY, tr, regions[6], rumorsScroll);

            // Scrollbars appear only when the text overflows. They use the max values that
            // renderScrollableText wrote a few lines above in this same frame.
            if (maxDescScroll > 0) renderScrollbar(context, guiX, guiY, regions[5], descScroll, maxDescScroll);
            if (maxRumorsScroll > 0) renderScrollbar(context, guiX, guiY, regions[7], rumorsScroll, maxRumorsScroll);
        } else {
            // In customization mode, blending is enabled and depth testing disabled while the
            // panel and spell window draw; depth testing is turned back on afterwards.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableDepthTest();
            class_308.method_24210();

            renderCustomPanel(context, guiX, guiY, texMX, texMY, tr);
            // The spell window is drawn after the panel, so it overlaps it. mouseClicked gives it
            // the first chance at clicks in this mode.
            com.daldelin.oblik.gui.SpellWindow.render(context, guiX, guiY, texMX, texMY);

            RenderSystem.enableDepthTest();
        }

        // ── Печать верификации ──
        sealHovered = false;
        // The seal appears only on the sheet and only for verified players; otherwise sealHovered
        // stays false for this frame.
        if (!customOpen && ageVerified)
            sealHovered = drawSeal(context, guiX, guiY, regions[31], texMX, texMY, sealVariant);

        // ── Character presets (after portrait/panel, before race popup so popup overlaps them) ──
        if (!customOpen)
            renderCharacterPresets(context, guiX, guiY, texMX, texMY);

        // ── Race dropdown popup (drawn last) ──
        if (racePopupOpen) {
            // The popup takes raw screen coordinates because renderRacePopup adds guiX/guiY to its
            // own layout.
            renderRacePopup(context, guiX, guiY, mouseX, mouseY);
        }
    }

    /**
     * Draws one numbered button per stored preset, plus a "+" button while there are fewer than 9.
     * With count 3 the column shows 1, 2, 3, +.
     */
    private void renderCharacterPresets(class_332 context, int guiX, int guiY, int mouseX, int mouseY) {
        if (!CharacterPresetClientState.supported) return;
        class_327 tr = class_310.method_1551().field_1772;
        int count = CharacterPresetClientState.count;
        int rows = count + (count < 9 ? 1 : 0);
        for (int i = 0; i < rows; i++) {
            int y = PRESET_Y + i * PRESET_STEP;
            // CharacterPresetClientState.active holds a 1-based number, so row i is active when i
            // + 1 equals it; the "+" row is never active.
            boolean active = i < count && i + 1 == CharacterPresetClientState.active;
            boolean hovered = mouseX >= PRESET_X && mouseX < PRESET_X + PRESET_SIZE
                    && mouseY >= y && mouseY < y + PRESET_SIZE;
            int border = active ? 0xFFD1B080 : 0xFF8C7761;
            int fill = active ? 0xFF69513A : (hovered ? 0xFF443C34 : 0xFF2D2925);
            context.method_25294(guiX + PRESET_X, guiY + y, guiX + PRESET_X + PRESET_SIZE, guiY + y + PRESET_SIZE, border);
            context.method_25294(guiX + PRESET_X + 1, guiY + y + 1, guiX + PRESET_X + PRESET_SIZE - 1, guiY + y + PRESET_SIZE - 1, fill);
            String label = i < count ? Integer.toString(i + 1) : "+";
            // Labels turn grey while a preset request is pending, and clickCharacterPreset ignores
            // clicks in that state.
            context.method_25300(tr, label, guiX + PRESET_X + 9, guiY + y + 5,
                    CharacterPresetClientState.busy() ? 0xFF82776C : (active ? 0xFFFFE0AE : 0xFFDACDC5));
        }
    }

    /**
     * Maps a GUI-local point to a button index, or -1. With mouseY 197, dy = 23 and 23 % 21 = 2,
     * inside button 1. At mouseY 193, dy = 19 and 19 % 21 = 19 ≥ 18, which is the gap, so the
     * result is -1.
     */
    private int characterPresetAt(int mouseX, int mouseY) {
        if (customOpen || !CharacterPresetClientState.supported) return -1;
        if (mouseX < PRESET_X || mouseX >= PRESET_X + PRESET_SIZE) return -1;
        int dy = mouseY - PRESET_Y;
        if (dy < 0 || dy % PRESET_STEP >= PRESET_SIZE) return -1;
        int index = dy / PRESET_STEP;
        int count = CharacterPresetClientState.count;
        return index < count + (count < 9 ? 1 : 0) ? index : -1;
    }

    /**
     * True only over a stored preset, not over the "+" button.
     */
    public boolean isCharacterPresetHovered(int mouseX, int mouseY) {
        int index = characterPresetAt(mouseX, mouseY);
        return index >= 0 && index < CharacterPresetClientState.count;
    }

    /**
     * Returns true whenever a button was hit, even if nothing is sent, so the click does not fall
     * through to the sheet below.
     */
    private boolean clickCharacterPreset(int mouseX, int mouseY) {
        int index = characterPresetAt(mouseX, mouseY);
        if (index < 0) return false;
        int count = CharacterPresetClientState.count;
        if (CharacterPresetClientState.busy()) return true;
        // Shift-click on a stored preset deletes it; Shift-click on "+" just creates one.
        boolean delete = index < count && class_437.method_25442();
        if (delete && !CharacterPresetClientState.canDelete()) return true;
        // Clicking the preset that is already active does nothing.
        if (!delete && index < count && index + 1 == CharacterPresetClientState.active) return true;
        // Закрыть редакторы и сбросить скролл перед сменой пресета
        confirmEdit();
        racePopupOpen = false;
        draggingRumors = false;
        draggingDesc = false;
        rumorsScroll = 0;
        descScroll = 0;
        int requestId = CharacterPresetClientState.begin();
        // The slot is 1-based for a stored preset, or 0 when "+" asks for a new one. The current
        // count, the active slot and the request id from begin() are sent with it.
        OblikPackets.sendCharacterPreset(index < count ? index + 1 : 0, count, CharacterPresetClientState.active, requestId, delete);
        return true;
    }

    /**
     * Puts the caret using the same centering as drawCenteredName: the left edge of the centred
     * text plus the scaled width of the text before the caret.
     */
    private void drawCursorName(class_332 context, int guiX, int guiY, class_327 tr) {
        if (!cursorVisible()) return;
        int[] r = regions[0];
        float scale = snapScale(r[4]);
        String text = editingText.toString();
        int fullW = (int)(tr.method_1727(text) * scale);
        int curW = (int)(tr.method_1727(text.substring(0, Math.min(cursorPos, text.length()))) * scale);
        int cx = guiX + r[0] + (r[2] - fullW) / 2 + curW;
        int cy = guiY + r[1] + (r[3] - (int)(9 * scale)) / 2;
        int ch = (int)(9 * scale);
        context.method_25294(cx, cy, cx + 1, cy + ch, 0xFFDACDC5);
    }

    /**
     * The caret sits after the scaled width of the prefix plus the text before the cursor,
     * matching drawPrefixedText's left alignment.
     */
    private void drawCursorPrefixed(class_332 context, int guiX, int guiY, class_327 tr, String prefix, int[] region) {
        if (!cursorVisible()) return;
        float scale = snapScale(region[4]);
        String text = editingText.toString();
        int prefixW = (int)(tr.method_1727(prefix) * scale);
        int curW = (int)(tr.method_1727(text.substring(0, Math.min(cursorPos, text.length()))) * scale);
        int cx = guiX + region[0] + prefixW + curW;
        int cy = guiY + region[1] + (region[3] - (int)(9 * scale)) / 2;
        int ch = (int)(9 * scale);
        context.method_25294(cx, cy, cx + 1, cy + ch, 0xFFDACDC5);
    }

    /**
     * Wraps with the same width as renderScrollableText, area width divided by scale, so the
     * caret's line breaks match the drawn text.
     */
    private void drawCursorScrollable(class_332 context, int guiX, int guiY, class_327 tr, int[] area, float scroll) {
        if (!cursorVisible()) return;
        float scale = snapScale(area[4]);
        int scaledLineH = (int)(10 * scale);
        String text = editingText.toString();
        List<String> lines = wrapTextPx(text, (int)(area[2] / scale), tr);
        // With no text, the caret is drawn at the top-left of the area, one line tall.
        if (lines.isEmpty()) {
            int cx0 = guiX + area[0], cy0 = guiY + area[1];
            if (cursorVisible()) context.method_25294(cx0, cy0, cx0 + 1, cy0 + scaledLineH, 0xFF1D1211);
            return;
        }
        // Count characters across lines (wrapping drops the space at wrap points)
        int charsLeft = Math.min(cursorPos, text.length());
        int lineIdx = 0, charInLine = 0;
        for (int i = 0; i < lines.size(); i++) {
            int lineLen = lines.get(i).length();
            if (charsLeft <= lineLen) { lineIdx = i; charInLine = charsLeft; break; }
            charsLeft -= lineLen;
            if (i < lines.size() - 1 && charsLeft > 0) charsLeft--; // deduct the space that was removed at wrap
            lineIdx = i + 1; charInLine = charsLeft;
        }
        // A cursor past the last counted character is placed at the end of the last line.
        if (lineIdx >= lines.size()) { lineIdx = lines.size() - 1; charInLine = lines.get(lineIdx).length(); }
        String lineText = lines.get(lineIdx);
        int curW = (int)(tr.method_1727(lineText.substring(0, Math.min(charInLine, lineText.length()))) * scale);
        int cx = guiX + area[0] + curW;
        // The caret's y follows the text's scroll offset.
        int cy = guiY + area[1] + lineIdx * scaledLineH - (int)scroll;
        int ch = scaledLineH;
        // There is no scissor here, so the caret is skipped unless its top lies between one line
        // above the area and its bottom edge.
        if (cy >= guiY + area[1] - ch && cy < guiY + area[1] + area[3])
            context.method_25294(cx, cy, cx + 1, cy + ch, 0xFF1D1211);
    }

    /**
     * Draws the dropdown under the race field: as wide as the field + 30 px and 8 rows × 12 px +
     * 22 px tall (118 px). For RACE {76,296,128,23} it starts at GUI (76, 321) and is 158 px wide.
     */
    private void renderRacePopup(class_332 context, int guiX, int guiY, int mouseX, int mouseY) {
        int[] r = regions[1];
        int px = guiX + r[0];
        int py = guiY + r[1] + r[3] + 2;
        int pw = r[2] + 30;
        int maxVisible = 8;
        int lineH = 12;
        int ph = lineH * maxVisible + 22;

        // Background
        context.method_25294(px - 1, py - 1, px + pw + 1, py + ph + 1, 0xFFDACDC5);
        context.method_25294(px, py, px + pw, py + ph, 0xFF1A1A1A);

        class_327 tr = class_310.method_1551().field_1772;
        // Search bar
        String searchDisplay = raceSearch.length() == 0 ? "Поиск..." : raceSearch.toString();
        // Blinks every 30 frames. The caret is spliced into the text only when the search is not
        // empty; otherwise the grey placeholder shows.
        boolean showCur = (cursorBlink / 30) % 2 == 0;
        if (raceSearch.length() > 0 && showCur)
            searchDisplay = raceSearch.substring(0, raceSearchCursor) + "|" + raceSearch.substring(raceSearchCursor);
        context.method_25294(px + 2, py + 2, px + pw - 2, py + 14, 0xFF2A2A2A);
        context.method_51433(tr, searchDisplay, px + 4, py + 4, raceSearch.length() == 0 ? 0xFF888888 : 0xFFDACDC5, false);

        // Filtered list
        java.util.List<String> filtered = getFilteredRaces();
        int listY = py + 16;
        // At most 8 entries from racePopupScroll are shown. mouseClicked and mouseScrolled use the
        // same 8-row window and 12 px rows.
        for (int i = racePopupScroll; i < filtered.size() && i < racePopupScroll + maxVisible; i++) {
            int iy = listY + (i - racePopupScroll) * lineH;
            boolean hover = mouseX >= px && mouseX <= px + pw && mouseY >= iy && mouseY < iy + lineH;
            if (hover) context.method_25294(px + 1, iy, px + pw - 1, iy + lineH, 0x40FFFFFF);
            context.method_51433(tr, filtered.get(i), px + 4, iy + 2, 0xFFDACDC5, false);
        }
    }

    /** Рисует печать с тенью; возвращает true, если курсор над ней. */
    static boolean drawSeal(class_332 context, int guiX, int guiY, int[] r, int texMX, int texMY, String variant) {
        class_2960 tex = sealTexture(variant);
        // A zero or negative width column means the texture's own 35 px size is used.
        int size = r[2] > 0 ? r[2] : SEAL_TEX_SIZE;
        boolean hover = texMX >= r[0] && texMX < r[0] + size
                && texMY >= r[1] && texMY < r[1] + size;
        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        // Moves the seal forward to z 450 with depth testing off, so it draws over the portrait
        // frame and text; the push/pop pair keeps the shift local.
        matrices.method_46416(0, 0, 450);
        RenderSystem.disableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // First pass: the texture tinted black at 35 % alpha, 1 px down-right, as a drop shadow.
        RenderSystem.setShaderColor(0f, 0f, 0f, 0.35f);
        context.method_25293(tex, guiX + r[0] + 1, guiY + r[1] + 1, size, size,
                SEAL_TEX_SIZE, 0, -SEAL_TEX_SIZE, SEAL_TEX_SIZE, SEAL_TEX_SIZE, SEAL_TEX_SIZE);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Shader colour components above 1 brighten the seal while hovered; the colour is reset
        // right after drawing.
        if (hover) RenderSystem.setShaderColor(1.25f, 1.15f, 1.15f, 1f);
        // Отрицательная ширина региона с u = SEAL_TEX_SIZE зеркалит текстуру по горизонтали
        context.method_25293(tex, guiX + r[0], guiY + r[1], size, size,
                SEAL_TEX_SIZE, 0, -SEAL_TEX_SIZE, SEAL_TEX_SIZE, SEAL_TEX_SIZE, SEAL_TEX_SIZE);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        matrices.method_22909();
        return hover;
    }

    // ── Entity rendering ──
    private void drawPortrait(class_332 context, int guiX, int guiY, int texMX, int texMY, OblikScreen screen) {
        int[] p = regions[14];
        int px = guiX + p[0], py = guiY + p[1], pw = p[2], ph = p[3];
        int entitySize = p[4];

        int[] clip = regions[15], pos = regions[16];
        int cx = guiX + clip[0], cy = guiY + clip[1], cw = clip[2], ch = clip[3];
        int entX = guiX + pos[0], entY = guiY + pos[1], entSize = pos[2];

        // ── GL scissor for guaranteed clipping ──
        // Use window dimensions for GL coordinate conversion
        class_310 mc = class_310.method_1551();
        class_1041 win = mc.method_22683();
        double sc = win.method_4495();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // GL scissor coordinates are in framebuffer pixels from the bottom-left. With guiX 100,
        // guiY 50, scale 2 and height 1000, ENT_CLIP {75,177,112,95} becomes x 350, y 1000 − 322 ×
        // 2 = 356, width 224, height 190.
        GL11.glScissor(
            (int)(cx * sc),
            (int)(win.method_4507() - (cy + ch) * sc),
            (int)(cw * sc),
            (int)(ch * sc)
        );

        class_1657 player = class_310.method_1551().field_1724;
        // A size of 0 in ENT_POS turns off the model drawing without touching the frame.
        if (player != null && entSize > 0) {
            screen.drawEntity(context, entX, entY, entSize, 0, 0, player, true);
        }

        // The scissor is turned off before the frame is drawn, so the frame itself is never
        // clipped.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        context.method_25290(VerifiedTextures.own(FRAME_TEXTURE), px, py, 0, 0, pw, ph, pw, ph);
        // Перерисовать участок фона под полем имени поверх рамки
        int[] nhz = regions[8];
        // Copies the background at the same u,v as HV_NAME, so the name strip looks like the
        // untouched background even where the frame overlaps it.
        context.method_25290(VerifiedTextures.own(getBackgroundTexture()), guiX+nhz[0], guiY+nhz[1],
                nhz[0], nhz[1], nhz[2], nhz[3], 512, 512);
    }

    /**
     * In customization mode, draws either the real player or, on the animation sub-tab, a separate
     * preview entity that can play chosen animations, clipped to C_CLIP.
     */
    private void drawCustomPortrait(class_332 context, int guiX, int guiY, int texMX, int texMY, OblikScreen screen) {
        // Clearing the preview type on every frame off the animation sub-tab keeps previews from
        // running on other sub-tabs.
        if (customSubTab != 2) EmoteBridge.setPreviewType(null);
        int[] clip = regions[18], pos = regions[19];
        int cx = guiX + clip[0], cy = guiY + clip[1], cw = clip[2], ch = clip[3];
        int entX = guiX + pos[0], entY = guiY + pos[1], entSize = pos[2];

        // ── GL scissor for guaranteed clipping ──
        class_310 mc = class_310.method_1551();
        class_1041 win = mc.method_22683();
        double sc = win.method_4495();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(
            (int)(cx * sc),
            (int)(win.method_4507() - (cy + ch) * sc),
            (int)(cw * sc),
            (int)(ch * sc)
        );

        class_1657 realPlayer = class_310.method_1551().field_1724;

        if (realPlayer != null && entSize > 0) {
            if (customSubTab == 2) {
                // Таб анимаций: рисуем отдельную сущность-превью, тикая её не чаще раза в 50 мс
                class_745 previewEnt = ensurePreviewEntity();
                if (previewEnt != null) {
                    long now = System.currentTimeMillis();
                    // Ticks the preview at most once every 50 ms, about 20 times a second,
                    // whatever the frame rate.
                    if (now - lastPreviewTickMs >= 50) {
                        lastPreviewTickMs = now;
                        try {
                            // Velocity is zeroed and the previous position fields are set to the
                            // current position before ticking, so the entity animates in place
                            // without drifting.
                            previewEnt.method_18800(0, 0, 0);
                            previewEnt.field_6014 = previewEnt.method_23317();
                            previewEnt.field_6036 = previewEnt.method_23318();
                            previewEnt.field_5969 = previewEnt.method_23321();
                            previewEnt.field_6038 = previewEnt.method_23317();
                            previewEnt.field_5971 = previewEnt.method_23318();
                            previewEnt.field_5989 = previewEnt.method_23321();
                            previewEnt.method_5773();
                        } catch (Throwable ignored) {}
                    }
                    screen.drawEntity(context, entX, entY, entSize, 0, 0, previewEnt);
                } else {
                    // Fallback на реального игрока, если превью не создалось
                    screen.drawEntity(context, entX, entY, entSize, 0, 0, realPlayer);
                }
            } else {
                // Остальные табы: сбрасываем превью и рисуем реального игрока
                if (previewEntity != null) {
                    EmoteBridge.setPreviewEntity(null, null);
                    previewEntity = null;
                }
                screen.drawEntity(context, entX, entY, entSize, 0, 0, realPlayer);
            }
        }

        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, 1);
    }

    /**
     * Draws the three sub-tab buttons, the active sub-tab's content, and the back button; it also
     * recomputes customHover for this frame.
     */
    private void renderCustomPanel(class_332 context, int guiX, int guiY, int texMX, int texMY, class_327 tr) {
        class_4587 matrices = context.method_51448();
        customHover = 0;

        // ── Табы ──
        for (int i = 0; i < 3; i++) {
            int[] tab = regions[21 + i];
            int tx = guiX + tab[0], ty = guiY + tab[1], tw = tab[2], th = tab[3];
            // Hover is tested in GUI-local coordinates, while drawing uses the screen position in
            // tx/ty.
            boolean hover = texMX >= tab[0] && texMX <= tab[0] + tw &&
                            texMY >= tab[1] && texMY <= tab[1] + th;
            boolean active = (customSubTab == i);
            if (hover) customHover = 10 + i;

            if (active || hover) {
                RenderSystem.setShaderColor(1, 1, 1, 1);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // Highlight sampled from the same u,v as the button, so it lines up with
                // CUSTOM_BG.
                context.method_25290(VerifiedTextures.own(CUSTOM_HOVER), tx, ty, tab[0], tab[1], tw, th, 512, 512);
                RenderSystem.disableBlend();
            }

            int textW = tr.method_1727(SUB_TAB_NAMES[i]);
            int textColor = active ? 0xFF2A1A0A : (hover ? 0xFF3E2A14 : 0xFF6B5B4B);
            // Text is centred in the button; the 8 subtracted vertically is the glyph height.
            int sx = tx + (tw - textW) / 2, sy = ty + (th - 8) / 2;
            // Мягкая тень под текстом
            context.method_51433(tr, SUB_TAB_NAMES[i], sx + 2, sy + 2, 0x10000000, false);
            context.method_51433(tr, SUB_TAB_NAMES[i], sx + 1, sy + 2, 0x18000000, false);
            context.method_51433(tr, SUB_TAB_NAMES[i], sx + 2, sy + 1, 0x18000000, false);
            context.method_51433(tr, SUB_TAB_NAMES[i], sx + 1, sy + 1, 0x28000000, false);
            context.method_51433(tr, SUB_TAB_NAMES[i], sx, sy, textColor, false);
        }

        // ── Контент (regions[24] = CT_CONT) ──
        {
            int[] cont = regions[24];
            int contentX = guiX + cont[0] + 10, contentY = guiY + cont[1] + 10;
            int contentW = cont[2] - 20, contentH = cont[3] - 20;

            if (customSubTab == 1) {
                // ── Таб 1: Тело (со скроллом) ──
                int bodyH = computeBodyTabHeight();
                maxBodyScroll = Math.max(0, bodyH - contentH);
                if (bodyScroll > maxBodyScroll) bodyScroll = maxBodyScroll;

                class_310 mc = class_310.method_1551();
                class_1041 win = mc.method_22683();
                double sc = win.method_4495();
                // The scissor covers the whole CT_CONT rectangle, not only the 10 px-inset
                // content, converted to bottom-left framebuffer pixels.
                int scX = (int)((guiX + cont[0]) * sc);
                int scY = (int)(win.method_4507() - (guiY + cont[1] + cont[3]) * sc);
                int scW = (int)(cont[2] * sc);
                int scH = (int)(cont[3] * sc);
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
                GL11.glScissor(scX, scY, scW, scH);

                matrices.method_22903();
                // Content is moved up by bodyScroll. handleBodyTabClick adds bodyScroll back to
                // the mouse y to undo this.
                matrices.method_46416(0, -bodyScroll, 0);
                // Width contentW − 8 = cont[2] − 28 leaves a strip for the scrollbar. The click
                // and drag handlers rebuild the same cont[2] − 28.
                renderBodyTab(context, contentX, contentY, contentW - 8, tr, texMX, texMY);
                matrices.method_22909();

                GL11.glDisable(GL11.GL_SCISSOR_TEST);

                if (maxBodyScroll > 0) {
                    // The scrollbar sits 6 px inside the right edge and 4 px inside the top and
                    // bottom; handleBodyTabClick hit-tests the same rectangle.
                    int sbX = guiX + cont[0] + cont[2] - 6;
                    int sbY = guiY + cont[1] + 4;
                    int sbH = cont[3] - 8;
                    renderBodyScrollbar(context, sbX, sbY, sbH);
                }
            } else {
                // Skin (0) and animations (2) are not scrolled or clipped.
                switch (customSubTab) {
                    case 0 -> renderSkinTab(context, contentX, contentY, contentW, tr, texMX, texMY);
                    case 2 -> renderAnimTab(context, contentX, contentY, contentW, tr);
                }
            }
        }

        // ── Кнопка «Назад» (regions[25] = CT_BACK) ──
        {
            int[] back = regions[25];
            int bx = guiX + back[0], by = guiY + back[1], bw = back[2], bh = back[3];
            boolean backHover = texMX >= back[0] && texMX <= back[0] + bw &&
                                texMY >= back[1] && texMY <= back[1] + bh;
            if (backHover) customHover = 1;

            // A filled rectangle with a bevel: light top and left edges, dark bottom and right,
            // and a faint highlight line on hover.
            context.method_25294(bx, by, bx + bw, by + bh,
                         backHover ? 0xC0302A24 : 0xA0242220);
            context.method_25294(bx, by, bx + bw, by + 1, 0xFF48433E);
            context.method_25294(bx, by, bx + 1, by + bh, 0xFF48433E);
            context.method_25294(bx + bw - 1, by, bx + bw, by + bh, 0xFF2D2B28);
            context.method_25294(bx, by + bh - 1, bx + bw, by + bh, 0xFF2D2B28);
            if (backHover)
                context.method_25294(bx + 1, by + 1, bx + bw - 1, by + 2, 0x30DACDC5);

            String backText = "← Назад";
            // A dark copy 1 px down-right acts as the text shadow.
            context.method_51433(tr, backText, bx + (bw - tr.method_1727(backText)) / 2 + 1,
                             by + (bh - 8) / 2 + 1, 0xC01A1510, false);
            context.method_51433(tr, backText, bx + (bw - tr.method_1727(backText)) / 2,
                             by + (bh - 8) / 2, backHover ? 0xFFD4AA70 : 0xFFC4BAA8, false);
        }
    }

    /**
     * Sunken look: dark top and left edges, light bottom and right, plus faint inner highlights.
     */
    private void drawInsetPanel(class_332 context, int x, int y, int w, int h) {
        context.method_25294(x, y, x + w, y + h, 0xF0242220);
        context.method_25294(x, y, x + w, y + 1, 0xFF2D2B28);
        context.method_25294(x, y, x + 1, y + h, 0xFF2D2B28);
        context.method_25294(x + w - 1, y, x + w, y + h, 0xFF48433E);
        context.method_25294(x, y + h - 1, x + w, y + h, 0xFF48433E);
        context.method_25294(x + w - 2, y + 1, x + w - 1, y + h - 1, 0x0CDACDC5);
        context.method_25294(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x0CDACDC5);
    }

    /**
     * Draws an 8 px track whose fill scales with pct; for w 166 and pct 0.5, fillW = 82. The 7 px
     * knob starts 3 px before the fill end, never left of x, and the value text sits 6 px right of
     * the track.
     */
    private void drawSlider(class_332 context, int x, int y, int w, float pct, class_327 tr, String valText) {
        int trackH = 8;
        drawInsetPanel(context, x, y, w, trackH);
        int fillW = (int) ((w - 2) * pct);
        if (fillW > 0) {
            context.method_25294(x+1, y+1, x+1+fillW, y+trackH-1, 0xFF48433E);
            context.method_25294(x+1, y+1, x+1+fillW, y+2, 0x20C4BAA8);
        }
        int tx = x + 1 + fillW - 3;
        if (tx < x) tx = x;
        context.method_25294(tx, y-1, tx+7, y+trackH+1, 0xFF48433E);
        context.method_25294(tx+1, y, tx+6, y+trackH, 0xFFC4BAA8);
        context.method_25294(tx+1, y, tx+6, y+1, 0x40DACDC5);
        context.method_25294(tx+1, y+trackH-1, tx+6, y+trackH, 0x30000000);
        context.method_51433(tr, valText, x+w+6+1, y+1, 0x20FFFFFF, false);
        context.method_51433(tr, valText, x+w+6, y, 0xFF2A1A0A, false);
    }

    /**
     * A 24×10 switch: the knob is at the right and the track tinted green when on, and a grey knob
     * is at the left when off. The body tab's click areas use the same 24×10 box.
     */
    private void drawToggle(class_332 context, int x, int y, boolean on) {
        int w = 24, h = 10;
        drawInsetPanel(context, x, y, w, h);
        if (on) {
            context.method_25294(x+1, y+1, x+w-1, y+h-1, 0x40506830);
            int kx = x + w - 9;
            context.method_25294(kx, y+1, kx+7, y+h-1, 0xFFC4BAA8);
            context.method_25294(kx, y+1, kx+7, y+2, 0x50DACDC5);
        } else {
            int kx = x + 2;
            context.method_25294(kx, y+1, kx+7, y+h-1, 0xFF7A766E);
            context.method_25294(kx, y+1, kx+7, y+2, 0x20DACDC5);
        }
    }

    /**
     * Frames a small button and centres the arrow glyph; the 8 is the glyph height.
     */
    private void drawArrowBtn(class_332 context, int x, int y, int w, int h, String arrow, class_327 tr) {
        context.method_25294(x, y, x + w, y + h, 0xF02D2A27);
        context.method_25294(x, y, x + w, y + 1, 0xFF48433E);
        context.method_25294(x, y, x + 1, y + h, 0xFF48433E);
        context.method_25294(x + w - 1, y, x + w, y + h, 0xFF48433E);
        context.method_25294(x, y + h - 1, x + w, y + h, 0xFF48433E);
        context.method_25294(x + 1, y + 1, x + w - 1, y + 2, 0x18DACDC5);
        context.method_51433(tr, arrow, x + (w - tr.method_1727(arrow)) / 2, y + (h - 8) / 2, 0xFFC4BAA8, false);
    }

    // ── Skin tab: swap button state ──

    // per-frame cached for render+click consistency
    private int skinBoxX0, skinBoxY0, skinBoxW, skinBoxH, skinBoxGap;
    /**
     * GUI-local rectangles written by renderSkinTab and hit-tested by mouseClicked, so a click
     * matches what was last drawn.
     */
    private int skinLinkX, skinLinkY, skinLinkW, skinLinkH;
    /**
     * True only while the switch button is hovered and no second skin exists; read through
     * isSkinDisabledBtnHovered.
     */
    private boolean skinBtnHoveredDisabled = false;
    public boolean isSkinDisabledBtnHovered() { return skinBtnHoveredDisabled; }

    // Авто-поллинг скина, пока альт ещё не пришёл
    private static long skinLastPollMs = 0L;
    /**
     * Counts the requests made since the last reset. With a 5 s interval and a cap of 50, polling
     * stops after about 250 s.
     */
    private static int skinPollAttempts = 0;
    private static final long SKIN_POLL_INTERVAL_MS = 5000L;
    private static final int SKIN_POLL_MAX_ATTEMPTS = 50;

    /**
     * Opened in the system browser when the underlined word in the skin hint is clicked.
     */
    private static final String PROFILE_URL = "https://portal.example/profile";

    /**
     * Polls the server for the second skin until it arrives or the attempts run out. Then it draws
     * the active skin's head, the switch button and the hint with its link, and caches the button
     * and link positions for mouseClicked.
     */
    private void renderSkinTab(class_332 context, int x, int y, int w, class_327 tr, int texMX, int texMY) {
        if (!SkinClientState.hasAlt && skinPollAttempts < SKIN_POLL_MAX_ATTEMPTS) {
            long now = System.currentTimeMillis();
            if (now - skinLastPollMs >= SKIN_POLL_INTERVAL_MS) {
                skinLastPollMs = now;
                skinPollAttempts++;
                OblikPackets.sendRequestSkin();
            }
        }
        String title = "Выберите скин";
        context.method_51433(tr, title, x + 1, y + 1, 0x20FFFFFF, false);
        context.method_51433(tr, title, x, y, 0xFF2A1A0A, false);

        // ── Голова активного скина в квадратной плашке ──
        int activeSlot = SkinClientState.activeSlot;
        // Name from the local player's game profile; it is empty when there is no player, and then
        // no head is requested.
        String playerName = class_310.method_1551().field_1724 != null
                ? class_310.method_1551().field_1724.method_7334().getName() : "";
        // x,y — экранные координаты контента; вычисляем начало GUI
        int guiOff = x - (regions[24][0] + 10);
        int[] headReg = regions[28];
        int headSize = Math.max(8, headReg[2]);
        int headX = guiOff + headReg[0];
        int headY = guiOff > 0
            ? headReg[1] + (x - guiOff - (regions[24][0] + 10))
            : headReg[1];
        // Recovers the GUI origin by undoing the cont + 10 offset that renderCustomPanel added.
        // The head, button and hint are then placed at GUI origin + region values.
        int guiX = x - (regions[24][0] + 10);
        int guiY = y - (regions[24][1] + 10);
        headX = guiX + headReg[0];
        headY = guiY + headReg[1];

        // Cache key: slot 0, or slot 1 without a second skin, uses the plain name; slot 1 with a
        // second skin uses name + "_a". These are the two keys toggleCustomization invalidates.
        String key = activeSlot == 1 && !SkinClientState.hasAlt ? playerName
                   : activeSlot == 0 ? playerName : playerName + "_a";
        class_2960 id = playerName.isEmpty() ? null : SkinHeadCache.getHead(key, SkinClientState.headUrl(activeSlot));

        // Two translucent gold halos sit behind a dark square that stays visible while the head is
        // loading.
        context.method_25294(headX - 3, headY - 3, headX + headSize + 3, headY + headSize + 3, 0x18D4AA70);
        context.method_25294(headX - 2, headY - 2, headX + headSize + 2, headY + headSize + 2, 0x30D4AA70);
        context.method_25294(headX, headY, headX + headSize, headY + headSize, 0xFF14110D);

        if (id != null) {
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // The head image is drawn 1:1 into the headSize square; until SkinHeadCache returns an
            // id, "..." is shown instead.
            context.method_25290(id, headX, headY, 0, 0, headSize, headSize, headSize, headSize);
        } else {
            String dots = "...";
            context.method_51433(tr, dots, headX + (headSize - tr.method_1727(dots)) / 2,
                             headY + (headSize - 8) / 2, 0xFF6A5F54, false);
        }

        int gold = 0xFFD4AA70;
        context.method_25294(headX - 1, headY - 1, headX + headSize + 1, headY, gold);
        context.method_25294(headX - 1, headY + headSize, headX + headSize + 1, headY + headSize + 1, gold);
        context.method_25294(headX - 1, headY - 1, headX, headY + headSize + 1, gold);
        context.method_25294(headX + headSize, headY - 1, headX + headSize + 1, headY + headSize + 1, gold);

        int infoX = headX + headSize + 12;
        String name = activeSlot == 0 ? "Основной" : "Дополнительный";
        context.method_51433(tr, name, infoX + 1, headY + 5, 0x20FFFFFF, false);
        context.method_51433(tr, name, infoX, headY + 4, 0xFFA67526, false);
        String sub = "активный скин";
        context.method_51433(tr, sub, infoX + 1, headY + 18, 0x20FFFFFF, false);
        context.method_51433(tr, sub, infoX, headY + 17, 0xFF5A4A3A, false);

        // ── Кнопка переключения (regions[29] = SKIN_BTN) ──
        String swapText = "↔ Переключить";
        int[] btnReg = regions[29];
        int btnX = guiX + btnReg[0], btnY = guiY + btnReg[1];
        // Minimum size of 20×8, so a zeroed region still leaves a clickable button.
        int btnW = Math.max(20, btnReg[2]), btnH = Math.max(8, btnReg[3]);
        int btnTextW = tr.method_1727(swapText);
        // Stored in GUI-local coordinates, the same space as texMX/texMY in mouseClicked.
        skinBoxX0 = btnReg[0]; skinBoxY0 = btnReg[1]; skinBoxW = btnW; skinBoxH = btnH;
        skinBoxGap = 0;

        boolean btnEnabled = SkinClientState.hasAlt;
        boolean btnHover = texMX >= skinBoxX0 && texMX <= skinBoxX0 + skinBoxW
                && texMY >= skinBoxY0 && texMY <= skinBoxY0 + skinBoxH;
        skinBtnHoveredDisabled = btnHover && !btnEnabled;

        int bgCol, borderCol, textCol;
        // Without a second skin the button is greyed out; mouseClicked then consumes clicks on it
        // without switching.
        if (!btnEnabled) { bgCol = 0x18000000; borderCol = 0xFF6A5A4A; textCol = 0xFF6A5A4A; }
        else if (btnHover) { bgCol = 0x40000000; borderCol = 0xFFD4AA70; textCol = 0xFF2A1A0A; }
        else               { bgCol = 0x28000000; borderCol = 0xFF2A1A0A; textCol = 0xFF2A1A0A; }

        context.method_25294(btnX, btnY, btnX + btnW, btnY + btnH, bgCol);
        context.method_25294(btnX, btnY, btnX + btnW, btnY + 1, borderCol);
        context.method_25294(btnX, btnY + btnH - 1, btnX + btnW, btnY + btnH, borderCol);
        context.method_25294(btnX, btnY, btnX + 1, btnY + btnH, borderCol);
        context.method_25294(btnX + btnW - 1, btnY, btnX + btnW, btnY + btnH, borderCol);
        int btnTextX = btnX + (btnW - btnTextW) / 2;
        int btnTextY = btnY + (btnH - 8) / 2 + 1;
        context.method_51433(tr, swapText, btnTextX + 1, btnTextY + 1, 0x20FFFFFF, false);
        context.method_51433(tr, swapText, btnTextX, btnTextY, textCol, false);

        // ── Подсказка (regions[30] = SKIN_HINT) ──
        int[] hintReg = regions[30];
        int hintScreenX = guiX + hintReg[0], hintScreenY = guiY + hintReg[1];
        String hintLine1 = "Установить дополнительный скин";
        String hintPrefix2 = "можно на ";
        String hintLink = "сайте";
        context.method_51433(tr, hintLine1, hintScreenX + 1, hintScreenY + 1, 0x20FFFFFF, false);
        context.method_51433(tr, hintLine1, hintScreenX, hintScreenY, 0xFF5A4A3A, false);
        int hintY2 = hintScreenY + 11;
        context.method_51433(tr, hintPrefix2, hintScreenX + 1, hintY2 + 1, 0x20FFFFFF, false);
        context.method_51433(tr, hintPrefix2, hintScreenX, hintY2, 0xFF5A4A3A, false);
        // The link starts right after the prefix text on the second hint line and is underlined 9
        // px below its top.
        int linkX = hintScreenX + tr.method_1727(hintPrefix2);
        int linkColor = 0xFF1A4A6A;
        context.method_51433(tr, hintLink, linkX + 1, hintY2 + 1, 0x20FFFFFF, false);
        context.method_51433(tr, hintLink, linkX, hintY2, linkColor, false);
        int linkW = tr.method_1727(hintLink);
        context.method_25294(linkX, hintY2 + 9, linkX + linkW, hintY2 + 10, linkColor);
        // Координаты ссылки относительно GUI для обработки клика
        skinLinkX = linkX - guiX;
        skinLinkY = hintY2 - guiY;
        skinLinkW = linkW;
        skinLinkH = 10;
    }

    /**
     * Draws a title and then a two-pixel groove (dark over light) from the end of the title to the
     * right edge.
     */
    private void drawSectionHeader(class_332 context, int x, int y, int w, String title, class_327 tr) {
        context.method_51433(tr, title, x + 1, y + 1, 0x30FFFFFF, false);
        context.method_51433(tr, title, x, y, 0xFF6B5B4B, false);
        int tw = tr.method_1727(title);
        int lineX = x + tw + 5, lineY = y + 4;
        context.method_25294(lineX, lineY, x + w, lineY + 1, 0x80000000);
        context.method_25294(lineX, lineY + 1, x + w, lineY + 2, 0x40FFFFFF);
    }

    // ── Preset state ──
    private float getPresetBaseCm() {
        // Base height in cm from the preset's third column; human_adult gives 170.
        ensurePresetInitialized();
        return Float.parseFloat(ALL_PRESETS[currentPresetIdx][2]);
    }

    // Пресет по умолчанию по строке расы
    private int getDefaultPresetFromRace() {
        // Matches by prefix: both morphit races map to index 3 (morphit_adult), both grotdor races
        // to 6 (grotdor_adult), and anything else, including empty, to 0 (human_adult).
        String r = playerRace.trim();
        if (r.startsWith("Морфит") || r.startsWith("Семиморфит")) return 3;
        if (r.startsWith("Гротдор") || r.startsWith("Семигротдор")) return 6;
        return 0;
    }

    /**
     * Prefers the preset key stored in the local BodyData. A missing player or data, an empty key,
     * or an unknown key falls back to the race default. After this, currentPresetIdx is always a
     * valid index.
     */
    private void ensurePresetInitialized() {
        // Сначала берём пресет из BodyData, иначе — по расе
        if (!presetInitialized) {
            class_746 player = class_310.method_1551().field_1724;
            if (player != null) {
                BodyData bd = BodyData.getByUuid(player.method_5667());
                if (bd != null && !bd.getHeightPreset().isEmpty()) {
                    int idx = findPresetIdx(bd.getHeightPreset());
                    if (idx >= 0) { currentPresetIdx = idx; presetInitialized = true; return; }
                }
            }
            currentPresetIdx = getDefaultPresetFromRace();
            presetInitialized = true;
        }
    }
    private int findPresetIdx(String key) {
        for (int i = 0; i < ALL_PRESETS.length; i++)
            if (ALL_PRESETS[i][0].equals(key)) return i;
        return -1;
    }

    private String getActivePresetKey() {
        ensurePresetInitialized();
        return ALL_PRESETS[currentPresetIdx][0];
    }
    private String getActivePresetLabel() {
        ensurePresetInitialized();
        return ALL_PRESETS[currentPresetIdx][1];
    }

    /**
     * Resets the height to the preset's base, discarding any correction, and sends only the preset
     * key under "preset".
     */
    private void applyPresetAndSyncHeight(BodyData bd) {
        float baseCm = getPresetBaseCm();
        bd.setHeightCm(baseCm);
        OblikPackets.sendSetHeight("preset", getActivePresetKey());
    }

    /**
     * The breast options appear only for the second and third gender options, matching the strings
     * in GENDER_OPTIONS exactly.
     */
    private boolean canHaveBreastOption() {
        return "Жен.".equals(playerGender) || "Другой(?)".equals(playerGender);
    }

    // ── Animations tab constants ──
    private static final String[] ANIM_TYPES  = {"IDLE","WALK"};
    private static final String[] ANIM_LABELS = {"Ожидание","Ходьба"};

    /**
     * Adds up the pixel height that renderBodyTab will produce, following the same branches;
     * renderCustomPanel uses it to set maxBodyScroll.
     */
    private int computeBodyTabHeight() {
        // 62 = two 24 px rows plus the 8 and 6 px gaps that renderBodyTab inserts after them.
        int h = 62; // пресет + коррекция роста
        if (!canHaveBreastOption()) return h;
        h += BODY_HEADER_H; // breast toggle
        class_746 player = class_310.method_1551().field_1724;
        BodyData bd = player != null ? BodyData.getByUuid(player.method_5667()) : null;
        if (bd == null || !bd.isBreastEnabled()) return h;
        // 58 = armour toggle 14 + size slider 22 + gap 8 + advanced header 14.
        h += 58; // show_in_armor + bust_size + advanced header
        if (!bodyAdvancedOpen) return h;
        h += 145;
        if (bd.hasBreastPhysics()) h += 2 * BODY_ROW_H;
        return h;
    }

    /**
     * Thumb height is h × h / (h + max), at least 8. With h = 123 and maxBodyScroll 168: 15129 /
     * 291 ≈ 51 px. Only called when maxBodyScroll > 0, so the division for pct is safe.
     */
    private void renderBodyScrollbar(class_332 context, int x, int y, int h) {
        context.method_25294(x, y, x+4, y+h, 0xA0242220);
        context.method_25294(x, y, x+4, y+1, 0xFF2D2B28);
        context.method_25294(x, y, x+1, y+h, 0xFF2D2B28);
        context.method_25294(x+3, y, x+4, y+h, 0xFF48433E);
        context.method_25294(x, y+h-1, x+4, y+h, 0xFF48433E);
        float pct = bodyScroll / maxBodyScroll;
        int thumbH = Math.max(8, (int)(h * (h / (h + maxBodyScroll))));
        int thumbY = y + (int)((h - thumbH) * pct);
        context.method_25294(x+1, thumbY, x+3, thumbY+thumbH, 0xFFC4BAA8);
        context.method_25294(x+1, thumbY, x+3, thumbY+1, 0xFFDACDC5);
    }

    /**
     * Used only for the collapsed header; when expanded, renderBodyTab draws the header inline as
     * part of the framed block.
     */
    private void drawAdvancedHeader(class_332 context, int x, int y, int w, boolean expanded, boolean hover, class_327 tr) {
        int bg = hover ? 0x40000000 : 0x20000000;
        context.method_25294(x, y, x + w, y + BODY_HEADER_H, bg);
        context.method_25294(x, y, x + w, y + 1, hover ? 0xA0000000 : 0x60000000);
        context.method_25294(x, y + BODY_HEADER_H - 1, x + w, y + BODY_HEADER_H, hover ? 0xA0000000 : 0x60000000);
        context.method_25294(x, y, x + 2, y + BODY_HEADER_H, hover ? 0xFFD4AA70 : 0xFF8A7E70);
        context.method_25294(x + w - 2, y, x + w, y + BODY_HEADER_H, hover ? 0xFFD4AA70 : 0xFF8A7E70);

        String arrow = expanded ? "▼" : "▶";
        int arrowColor = hover ? 0xFFD4AA70 : 0xFF6B5B4B;
        context.method_51448().method_22903();
        context.method_51448().method_46416(0, 0, 1);
        // Arrow and title are pushed 1 unit forward in z so they draw over the header fill.
        context.method_51433(tr, arrow, x + 6, y + (BODY_HEADER_H - 8) / 2, arrowColor, false);
        String title = "Расширенные настройки";
        int textColor = hover ? 0xFF2A1A0A : 0xFF4A3D30;
        int tw = tr.method_1727(title);
        context.method_51433(tr, title, x + (w - tw) / 2 + 1, y + (BODY_HEADER_H - 8) / 2 + 1, 0x20FFFFFF, false);
        context.method_51433(tr, title, x + (w - tw) / 2, y + (BODY_HEADER_H - 8) / 2, textColor, false);
        context.method_51448().method_22909();
    }

    /**
     * Draws body settings in screen coordinates, from top to bottom. Any vertical step changed
     * here must be changed the same way in handleBodyTabClick and computeBodyTabHeight.
     */
    private void renderBodyTab(class_332 context, int x, int y, int w, class_327 tr, int texMX, int texMY) {
        int slW = w - 50;
        class_746 player = class_310.method_1551().field_1724;
        BodyData bd = player != null ? BodyData.getByUuid(player.method_5667()) : null;
        // Without body data, the height shows as 170 cm and the sections after the breast toggle
        // are skipped.
        float heightCm = bd != null ? bd.getHeightCm() : 170f;

        int row = 0;

        // ── Пресет роста — кнопки ◀ и ▶ ──
        ensurePresetInitialized();
        String presetLabel = getActivePresetLabel();
        context.method_51433(tr, "Пресет роста", x + 1, y + row * BODY_ROW_H + 1, 0x20FFFFFF, false);
        context.method_51433(tr, "Пресет роста", x, y + row * BODY_ROW_H, 0xFF2A1A0A, false);
        // The selector sits 12 px under its label. With w 208, slW = 158 and the value box is 158
        // − 28 − 6 = 124 px between two 14 px buttons, so the right button starts at x + 144.
        int selY = y + row * BODY_ROW_H + 12;
        int btnW = 14;
        int valW = slW - btnW * 2 - 6;
        drawArrowBtn(context, x, selY, btnW, 13, "◀", tr);
        drawInsetPanel(context, x + btnW + 3, selY, valW, 13);
        int plW = tr.method_1727(presetLabel);
        context.method_51433(tr, presetLabel, x + btnW + 3 + (valW - plW) / 2 + 1, selY + 3, 0x30000000, false);
        context.method_51433(tr, presetLabel, x + btnW + 3 + (valW - plW) / 2, selY + 2, 0xFFC4BAA8, false);
        drawArrowBtn(context, x + btnW + valW + 6, selY, btnW, 13, "▶", tr);
        row++;

        // ── Коррекция роста ──
        y += 8;
        // The correction range is the preset base ± 30 cm, limited to 85–210: human_child (110)
        // gives 85–140, human_adult (170) gives 140–200.
        float baseCm = getPresetBaseCm();
        float minCm = Math.max(85f, baseCm - 30f);
        float maxCm = Math.min(210f, baseCm + 30f);
        context.method_51433(tr, "Коррекция роста", x + 1, y + row*BODY_ROW_H + 1, 0x20FFFFFF, false);
        context.method_51433(tr, "Коррекция роста", x, y + row*BODY_ROW_H, 0xFF2A1A0A, false);
        // Clamped to 0..1 so a height outside the current preset's range pins the knob to one end;
        // the label shows whole cm, truncated.
        float adjPct = Math.max(0f, Math.min(1f, (heightCm - minCm) / (maxCm - minCm)));
        drawSlider(context, x, y + row*BODY_ROW_H + 11, slW, adjPct, tr, (int)heightCm + " см");
        row++;

        // ── Section: Грудь (only for Жен./Другой) ──
        y += 6;
        // Every exit from this method sets bodySliderX/bodySliderW to the content x and slider
        // width.
        if (!canHaveBreastOption()) { bodySliderX = x; bodySliderW = slW; return; }
        boolean breastOn = bd != null && bd.isBreastEnabled();
        boolean showArmor = bd != null && bd.showBreastsInArmor();
        // ── [1] Переключатель груди ──
        int curY = y + row * BODY_ROW_H;
        context.method_51433(tr, "Грудь", x + 1, curY + 1, 0x20FFFFFF, false);
        context.method_51433(tr, "Грудь", x, curY, 0xFF2A1A0A, false);
        // Toggle at x + 150, which is the 150–174 relX band that handleBodyTabClick tests.
        drawToggle(context, x + 150, curY, breastOn);
        curY += BODY_HEADER_H;
        if (!breastOn) { bodySliderX = x; bodySliderW = slW; return; }

        // ── [1b] Отображать в броне ──
        float bustPct = bd.getBustSize();
        // Read only after breastOn is known to be true, which implies bd is not null.
        float bouncePct = bd.getBounceMultiplierRaw();
        float floppyPct = bd.getFloppiness();
        boolean physics = bd.hasBreastPhysics();
        Breasts breasts = bd.getBreasts();
        float xOff = breasts.getXOffset();
        float yOff = breasts.getYOffset();
        float zOff = breasts.getZOffset();
        float clv = breasts.getCleavage();
        context.method_51433(tr, "Отображать в броне", x + 1, curY + 1, 0x20FFFFFF, false);
        context.method_51433(tr, "Отображать в броне", x, curY, 0xFF2A1A0A, false);
        drawToggle(context, x + 150, curY, showArmor);
        curY += BODY_HEADER_H;

        // ── [2] Размер ──
        context.method_51433(tr, "Размер", x + 1, curY + 1, 0x20FFFFFF, false);
        context.method_51433(tr, "Размер", x, curY, 0xFF2A1A0A, false);
        // Size is shown as a whole percentage of the 0..1 bust value, truncated.
        drawSlider(context, x, curY + 11, slW, bustPct, tr, (int)(bustPct * 100) + "%");
        curY += 22;

        // ── [3] Расширенные настройки — заголовок ──
        curY += 8;
        int hdrY = curY;
        int frameW = w - 2;
        boolean advHover = texMX >= x && texMX <= x + frameW
                && texMY >= hdrY - (int)bodyScroll && texMY <= hdrY - (int)bodyScroll + BODY_HEADER_H;
        // Collapsed: only the header is drawn and the method returns.
        if (!bodyAdvancedOpen) {
            drawAdvancedHeader(context, x, hdrY, frameW, false, advHover, tr);
            curY += BODY_HEADER_H;
            bodySliderX = x; bodySliderW = slW;
            return;
        }
        // Inner height of the framed block, 48 px more with physics so both physics sliders fit
        // inside the frame.
        int panelInnerH = 144;
        if (physics) panelInnerH += 2 * BODY_ROW_H;
        int frY = hdrY, frX = x - 2, frR = x + frameW + 2;
        int frB = hdrY + BODY_HEADER_H + panelInnerH;
        context.method_25294(frX, frY, frR, frB, 0x35000000);
        context.method_25294(frX, frY, frR, frY + 1, 0x80000000);
        context.method_25294(frX, frB - 1, frR, frB, 0x80000000);
        context.method_25294(frX, frY, frX + 1, frB, 0x80000000);
        context.method_25294(frR - 1, frY, frR, frB, 0x80000000);
        context.method_25294(frX + 1, frY + 1, frX + 2, frB - 1, advHover ? 0xFFD4AA70 : 0xFF8A7E70);
        context.method_25294(frR - 2, frY + 1, frR - 1, frB - 1, advHover ? 0xFFD4AA70 : 0xFF8A7E70);
        // Разделитель под заголовком
        context.method_25294(frX + 2, hdrY + BODY_HEADER_H, frR - 2, hdrY + BODY_HEADER_H + 1, 0x80000000);
        String advArrow = "▼";
        context.method_51433(tr, advArrow, x + 6, hdrY + (BODY_HEADER_H - 8) / 2, advHover ? 0xFFD4AA70 : 0xFF6B5B4B, false);
        String advTitle = "Расширенные настройки";
        int advTw = tr.method_1727(advTitle);
        context.method_51433(tr, advTitle, x + (frameW - advTw) / 2 + 1, hdrY + (BODY_HEADER_H - 8) / 2 + 1, 0x20FFFFFF, false);
        context.method_51433(tr, advTitle, x + (frameW - advTw) / 2, hdrY + (BODY_HEADER_H - 8) / 2, advHover ? 0xFF2A1A0A : 0xFF4A3D30, false);
        curY += BODY_HEADER_H + 1;
        curY += 4;

        // ── [3a] Расположение ──
        int ix = x + 6, isW = slW - 6;
        // Advanced controls are indented 6 px and are 6 px narrower. The click and drag handlers
        // subtract the same 6 px before computing pct.
        drawSectionHeader(context, ix, curY, isW, "Расположение", tr); curY += BODY_HEADER_H;
        context.method_51433(tr, "Расстояние", ix + 1, curY + 1, 0x20FFFFFF, false);
        context.method_51433(tr, "Расстояние", ix, curY, 0xFF2A1A0A, false);
        // Maps the −1..1 offset onto the track: xOff −0.5 → pct 0.25, label "−5"
        // (Math.round(−5.0)).
        drawSlider(context, ix, curY + 11, isW, (xOff + 1f) / 2f, tr,
                String.format("%+d", Math.round(xOff * 10)));
        curY += 22;

        context.method_51433(tr, "Высота", ix + 1, curY + 1, 0x20FFFFFF, false);
        context.method_51433(tr, "Высота", ix, curY, 0xFF2A1A0A, false);
        drawSlider(context, ix, curY + 11, isW, (yOff + 1f) / 2f, tr,
                String.format("%+d", Math.round(yOff * 10)));
        curY += 22;

        context.method_51433(tr, "Глубина", ix + 1, curY + 1, 0x20FFFFFF, false);
        context.method_51433(tr, "Глубина", ix, curY, 0xFF2A1A0A, false);
        // The depth offset runs from −1 to 0, so zOff + 1 is already the track fraction.
        drawSlider(context, ix, curY + 11, isW, zOff + 1f, tr,
                String.format("%+d", Math.round(zOff * 10)));
        curY += 22;

        context.method_51433(tr, "Декольте", ix + 1, curY + 1, 0x20FFFFFF, false);
        context.method_51433(tr, "Декольте", ix, curY, 0xFF2A1A0A, false);
        // Cleavage runs from 0 to 0.1, so it is multiplied by 10 for the track; 0.05 draws at half
        // and is labelled "5°".
        drawSlider(context, ix, curY + 11, isW, clv * 10, tr,
                Math.round(clv * 100) + "°");
        curY += 22;

        // ── [3b] Физика ──
        curY += 6;
        drawSectionHeader(context, ix, curY, isW, "Физика", tr);
        curY += BODY_HEADER_H;
        context.method_51433(tr, "Включить", ix + 1, curY + 1, 0x20FFFFFF, false);
        context.method_51433(tr, "Включить", ix, curY, 0xFF2A1A0A, false);
        // Physics toggle at ix + 80, the 80–104 iRelX band in handleBodyTabClick.
        drawToggle(context, ix + 80, curY, physics);
        context.method_51433(tr, physics ? "Вкл" : "Выкл", ix + 108, curY + 1, physics ? 0xFF2A5530 : 0xFF6B5B4B, false);
        curY += BODY_HEADER_H;
        // The physics sliders exist only while physics is on, matching the extra 48 px in
        // computeBodyTabHeight.
        if (physics) {
            curY += 4;
            context.method_51433(tr, "Упругость", ix + 1, curY + 1, 0x20FFFFFF, false);
            context.method_51433(tr, "Упругость", ix, curY, 0xFF2A1A0A, false);
            drawSlider(context, ix, curY + 11, isW, bouncePct, tr, (int)(bouncePct * 100) + "%");
            curY += 22;
            context.method_51433(tr, "Мягкость", ix + 1, curY + 1, 0x20FFFFFF, false);
            context.method_51433(tr, "Мягкость", ix, curY, 0xFF2A1A0A, false);
            drawSlider(context, ix, curY + 11, isW, floppyPct, tr, (int)(floppyPct * 100) + "%");
            curY += 22;
        }

        bodySliderX = x; bodySliderW = slW;
    }

    // ── Body tab click handling (returns true if handled) ──
    private boolean handleBodyTabClick(int mouseX, int mouseY) {
            // Hit-tests the body tab in GUI-local coordinates by walking the same vertical layout
            // as renderBodyTab. It returns true and sends the change as soon as a control is hit.
            int[] cont = regions[24];
            // Scrollbar click
            if (maxBodyScroll > 0) {
                // The scrollbar rectangle is the one renderCustomPanel draws. A click jumps the
                // scroll to that fraction and starts a scrollbar drag: clicking 40 % down a 123 px
                // bar with max 168 gives bodyScroll ≈ 67.
                int sbX = cont[0] + cont[2] - 6;
                int sbY = cont[1] + 4;
                int sbH = cont[3] - 8;
                if (mouseX >= sbX && mouseX <= sbX + 4 && mouseY >= sbY && mouseY <= sbY + sbH) {
                    draggingBodyScroll = true;
                    float pct = Math.max(0, Math.min(1, (float)(mouseY - sbY) / sbH));
                    bodyScroll = pct * maxBodyScroll;
                    return true;
                }
            }
            // Adjusted coords match renderBodyTab (x+10 offset, -bodyScroll)
            int x = cont[0] + 10, y = cont[1] + 10, w = cont[2] - 28, slW = w - 50;
            // Converts to content coordinates by removing the content origin and adding back the
            // scroll. With bodyScroll 20, a click 5 px below the origin is content y 25.
            int relX = mouseX - x, relY = mouseY - y + (int)bodyScroll, rh = BODY_ROW_H;
            class_746 player = class_310.method_1551().field_1724;
            if (player == null) return false;
            // Unlike rendering, a click creates body data when it is missing, so the setters below
            // always have a target.
            BodyData bd = BodyData.getOrCreate(player.method_5667());
            int row = 0;

        // ── Пресет роста — клик на ◀ / ▶ ──
        int btnW = 14, valW = slW - btnW * 2 - 6;
        ensurePresetInitialized();
        int selY = row * rh + 12;
        if (relY >= selY && relY <= selY + 13) {
            int n = ALL_PRESETS.length;
            if (relX >= 0 && relX <= btnW) {
                // Arrows wrap around the nine presets: left from index 0 goes to 8, right from 8
                // goes to 0.
                currentPresetIdx = (currentPresetIdx - 1 + n) % n;
                applyPresetAndSyncHeight(bd); return true;
            }
            if (relX >= btnW + valW + 6 && relX <= btnW + valW + 6 + btnW) {
                currentPresetIdx = (currentPresetIdx + 1) % n;
                applyPresetAndSyncHeight(bd); return true;
            }
        }
        row++;

        // ── Коррекция роста ──
        relY -= 8;
        // Slider bands are the 8 px track drawn 11 px below the label.
        if (relY >= row * rh + 11 && relY <= row * rh + 11 + 8) {
            float baseCm = getPresetBaseCm();
            float minCm = Math.max(85f, baseCm - 30f);
            float maxCm = Math.min(210f, baseCm + 30f);
            // Example: base 170 (range 140–200), relX = slW / 2 → pct 0.5 → 170 cm.
            float pct = Math.max(0f, Math.min(1f, (float) relX / slW));
            float cm = minCm + pct * (maxCm - minCm);
            bd.setHeightCm(cm);
            // Starts a drag with code 3. The value is sent now and sent again by
            // handleBodyTabDragEnd on release.
            bodyDragSlider = 3;
            OblikPackets.sendSetHeight("custom", String.valueOf(cm));
            return true;
        }
        row++;

        // ── Грудь (only for Жен./Другой) ──
        relY -= 6;
        // For the first gender option, nothing below the height row can be hit.
        if (!canHaveBreastOption()) return false;
        int curY = row * rh;
        // Breast toggle: 10 px high, x 150–174, matching drawToggle's box.
        if (relY >= curY && relY <= curY + 10 && relX >= 150 && relX <= 174) {
            boolean v = !bd.isBreastEnabled();
            bd.setBreastEnabled(v);
            OblikPackets.sendSetBody("breast_enabled", String.valueOf(v));
            return true;
        }
        curY += BODY_HEADER_H;
        // Later controls exist only while breasts are enabled, as in renderBodyTab.
        if (!bd.isBreastEnabled()) return false;

        // ── Отображать в броне ──
        if (relY >= curY && relY <= curY + 10 && relX >= 150 && relX <= 174) {
            boolean v = !bd.showBreastsInArmor();
            bd.setShowInArmor(v);
            OblikPackets.sendSetBody("show_in_armor", String.valueOf(v));
            return true;
        }
        curY += BODY_HEADER_H;

        // ── Слайдер размера ──
        if (relY >= curY + 11 && relY <= curY + 11 + 8) {
            // Bust size takes the raw track fraction, so 0..1 maps directly to 0 %..100 %.
            float pct = Math.max(0f, Math.min(1f, (float) relX / slW));
            bd.setBustSize(pct);
            bodyDragSlider = 0;
            OblikPackets.sendSetBody("bust_size", String.valueOf(pct));
            return true;
        }
        curY += 22;

        // ── Advanced header click ──
        curY += 8;
        int frameW = w - 2;
        if (relY >= curY && relY <= curY + BODY_HEADER_H && relX >= 0 && relX <= frameW) {
            // Opening the advanced block also scrolls to the bottom so the new controls come into
            // view; the next render clamps the value to the real maxBodyScroll.
            bodyAdvancedOpen = !bodyAdvancedOpen;
            if (bodyAdvancedOpen)
                bodyScroll = Math.max(0, computeBodyTabHeight() - (regions[24][3] - 20));
            return true;
        }
        curY += BODY_HEADER_H;

        if (!bodyAdvancedOpen) return false;

        // ── Advanced settings clicks ──
        Breasts breasts = bd.getBreasts();
            // 5 px = the separator line plus the 4 px gap that renderBodyTab adds after the
            // expanded header.
            curY += 5;
            int iRelX = relX - 6, isW = slW - 6;
            curY += BODY_HEADER_H;
            // Расстояние
            if (relY >= curY + 11 && relY <= curY + 11 + 8) {
                float pct = Math.max(0f, Math.min(1f, (float) iRelX / isW));
                float val = pct * 2f - 1f; // 0→-1, 1→1
                breasts.setXOffset(val);
                bodyDragSlider = 4;
                OblikPackets.sendSetBody("x_offset", String.valueOf(val));
                return true;
            }
            curY += 22;
            // Высота
            if (relY >= curY + 11 && relY <= curY + 11 + 8) {
                float pct = Math.max(0f, Math.min(1f, (float) iRelX / isW));
                float val = pct * 2f - 1f;
                breasts.setYOffset(val);
                bodyDragSlider = 5;
                OblikPackets.sendSetBody("y_offset", String.valueOf(val));
                return true;
            }
            curY += 22;
            // Глубина
            if (relY >= curY + 11 && relY <= curY + 11 + 8) {
                float pct = Math.max(0f, Math.min(1f, (float) iRelX / isW));
                float val = pct - 1f; // 0→-1, 1→0
                breasts.setZOffset(val);
                bodyDragSlider = 6;
                OblikPackets.sendSetBody("z_offset", String.valueOf(val));
                return true;
            }
            curY += 22;
            // Декольте
            if (relY >= curY + 11 && relY <= curY + 11 + 8) {
                float pct = Math.max(0f, Math.min(1f, (float) iRelX / isW));
                // Cleavage is stored from 0 to 0.1, the range renderBodyTab multiplies by 10 to
                // draw.
                float val = pct * 0.1f;
                breasts.setCleavage(val);
                bodyDragSlider = 7;
                OblikPackets.sendSetBody("cleavage", String.valueOf(val));
                return true;
            }
            curY += 22;

            // ── Physics toggle ──
            curY += 6;
            curY += BODY_HEADER_H;
            // Physics toggle hit-tested with the indented iRelX at 80–104.
            if (relY >= curY && relY <= curY + 10 && iRelX >= 80 && iRelX <= 104) {
                boolean wasOn = bd.hasBreastPhysics();
                bd.setBreastPhysics(!wasOn);
                OblikPackets.sendSetBody("breast_physics", String.valueOf(!wasOn));
                // Turning physics on scrolls to the bottom so the two new sliders are visible.
                if (!wasOn)
                    bodyScroll = Math.max(0, computeBodyTabHeight() - (regions[24][3] - 20));
                return true;
            }
            curY += BODY_HEADER_H;
            // The physics sliders can only be hit while physics is on, matching the layout.
            if (bd.hasBreastPhysics()) {
                curY += 4;
                // Упругость
                if (relY >= curY + 11 && relY <= curY + 11 + 8) {
                    float pct = Math.max(0f, Math.min(1f, (float) iRelX / isW));
                    bd.setBounceMultiplier(pct);
                    bodyDragSlider = 1;
                    OblikPackets.sendSetBody("bounce_multiplier", String.valueOf(pct));
                    return true;
                }
                curY += 22;
                // Мягкость
                if (relY >= curY + 11 && relY <= curY + 11 + 8) {
                    float pct = Math.max(0f, Math.min(1f, (float) iRelX / isW));
                    bd.setFloppiness(pct);
                    bodyDragSlider = 2;
                    OblikPackets.sendSetBody("floppy_multiplier", String.valueOf(pct));
                    return true;
                }
                curY += 22;
            }

        // Clicks that hit no control return false, so mouseClicked goes on to its panel-wide
        // check.
        return false;
    }

    // ── Body tab drag handling ──
    public boolean handleBodyTabDrag(int mouseX, int mouseY) {
        // Scrollbar dragging
        if (draggingBodyScroll && customOpen && customSubTab == 1 && maxBodyScroll > 0) {
            // Scrollbar drag maps the absolute mouse y over the bar to a scroll fraction, clamped
            // to 0..1, the same formula as the initial click.
            int[] cont = regions[24];
            int sbY = cont[1] + 4;
            int sbH = cont[3] - 8;
            float pct = Math.max(0, Math.min(1, (float)(mouseY - sbY) / sbH));
            bodyScroll = pct * maxBodyScroll;
            return true;
        }
        // Slider drags continue only while the body sub-tab is still shown.
        if (bodyDragSlider < 0) return false;
        if (!customOpen || customSubTab != 1) return false;
        int[] cont = regions[24];
        int x = cont[0] + 10, w = cont[2] - 28, slW = w - 50;
        // pct uses the main track (bust, height); iPct uses the 6 px-indented advanced tracks.
        // Both are clamped to 0..1, so dragging past either end pins the value.
        float pct = Math.max(0f, Math.min(1f, (float)(mouseX - x) / slW));
        // advanced sliders are indented by 6 px
        int ix = x + 6, isW = slW - 6;
        float iPct = Math.max(0f, Math.min(1f, (float)(mouseX - ix) / isW));
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) return false;
        BodyData bd = BodyData.getOrCreate(player.method_5667());
        Breasts br = bd.getBreasts();
        // Drags change only the local BodyData; the server gets the final value from
        // handleBodyTabDragEnd.
        switch (bodyDragSlider) {
            case 0 -> bd.setBustSize(pct);
            case 1 -> bd.setBounceMultiplier(iPct);
            case 2 -> bd.setFloppiness(iPct);
            case 3 -> { float base = getPresetBaseCm(); float lo = Math.max(85f, base-30f); float hi = Math.min(210f, base+30f); bd.setHeightCm(lo + pct*(hi-lo)); }
            case 4 -> br.setXOffset(iPct * 2f - 1f);
            case 5 -> br.setYOffset(iPct * 2f - 1f);
            case 6 -> br.setZOffset(iPct - 1f);
            case 7 -> br.setCleavage(iPct * 0.1f);
        }
        return true;
    }

    /**
     * On mouse release, ends a scrollbar drag, or sends the final value of the dragged slider once
     * and clears the drag code.
     */
    public void handleBodyTabDragEnd() {
        // A scrollbar drag has nothing to send, so it ends here.
        if (draggingBodyScroll) { draggingBodyScroll = false; return; }
        if (bodyDragSlider < 0) return;
        class_746 player = class_310.method_1551().field_1724;
        if (player != null) {
            BodyData bd = BodyData.getByUuid(player.method_5667());
            if (bd != null) {
                Breasts br = bd.getBreasts();
                switch (bodyDragSlider) {
                    case 0 -> OblikPackets.sendSetBody("bust_size", String.valueOf(bd.getBustSize()));
                    case 1 -> OblikPackets.sendSetBody("bounce_multiplier", String.valueOf(bd.getBounceMultiplierRaw()));
                    case 2 -> OblikPackets.sendSetBody("floppy_multiplier", String.valueOf(bd.getFloppiness()));
                    case 3 -> OblikPackets.sendSetHeight("custom", String.valueOf(bd.getHeightCm()));
                    case 4 -> OblikPackets.sendSetBody("x_offset", String.valueOf(br.getXOffset()));
                    case 5 -> OblikPackets.sendSetBody("y_offset", String.valueOf(br.getYOffset()));
                    case 6 -> OblikPackets.sendSetBody("z_offset", String.valueOf(br.getZOffset()));
                    case 7 -> OblikPackets.sendSetBody("cleavage", String.valueOf(br.getCleavage()));
                }
            }
        }
        // Cleared even when there is no player or body data, so a later drag never reuses a stale
        // code.
        bodyDragSlider = -1;
    }

    // ── Animations tab state ──
    private final int[] animIdx = {0, 0}; // current index for each ANIM_TYPE
    /**
     * Built on the first animation render and reused afterwards; each list starts with "vanilla"
     * followed by EmoteBridge's presets.
     */
    private List<List<String>> animOptionsCache = null;
    /**
     * GUI-local arrow rectangles written by renderAnimTab and read by handleAnimTabClick; the
     * right arrow shares the left arrow's row y and height.
     */
    private int[] animLeftX = new int[2];
    private int[] animLeftY = new int[2];
    private int[] animLeftW = new int[2];
    private int[] animLeftH = new int[2];
    private int[] animRightW = new int[2];
    private int[] animRightX = new int[2]; // local coords of right button
    private int[] animRightY = new int[2];

    /**
     * "vanilla" always comes first, so index 0 of every list selects it.
     */
    private java.util.List<String> buildOptions(String type) {
        java.util.List<String> opts = new java.util.ArrayList<>();
        opts.add("vanilla"); // всегда первый вариант
        opts.addAll(EmoteBridge.getPresets(type));
        return opts;
    }

    /**
     * GUI-local checkbox squares. Their sizes stay 0 until the first render, so the click tests
     * fail before then.
     */
    private int flagCbX, flagCbY, flagCbSize;
    private int flagHatCbX, flagHatCbY, flagHatCbSize;

    // ── Animation preview entity ──
    private class_745 previewEntity;
    /**
     * Time of the last preview tick; drawCustomPortrait ticks again only after 50 ms.
     */
    private long lastPreviewTickMs = 0L;

    /**
     * Resets everything tied to a play session: preset request state, the skin polling budget, and
     * age verification with its seal variant.
     */
    public static void resetSessionFlags() {
        CharacterPresetClientState.reset();
        skinPollAttempts = 0;
        skinLastPollMs = 0L;
        ageVerified = false;
        sealVariant = SEAL_VARIANT_ADULT;
    }

    /**
     * Returns a client-side copy of the local player for the animation preview, or null when there
     * is no player or world. It is created again when missing or when the local player's UUID
     * changes.
     */
    private class_745 ensurePreviewEntity() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return null;
        if (previewEntity == null || !previewEntity.method_5667().equals(mc.field_1724.method_5667())) {
            try {
                previewEntity = new class_745(mc.field_1687, mc.field_1724.method_7334());
                previewEntity.method_5814(mc.field_1724.method_23317(), mc.field_1724.method_23318(),
                        mc.field_1724.method_23321());
                try {
                    // Показать все слои скина
                    previewEntity.method_5841().method_12778(class_1657.field_7518, (byte) 127);
                } catch (Throwable ignored) {}
                // Registered with EmoteBridge so chosen animations play on this copy instead of
                // the real player.
                EmoteBridge.setPreviewEntity(previewEntity, previewEntity.method_5667());
            } catch (Throwable t) {
                // If creation fails, this returns null; drawCustomPortrait then draws the real
                // player.
                previewEntity = null;
            }
        }
        return previewEntity;
    }

    /**
     * Draws one row per animation type with arrows around the current choice, then two option
     * checkboxes. It caches their GUI-local positions for handleAnimTabClick.
     */
    private void renderAnimTab(class_332 context, int x, int y, int w, class_327 tr) {
        if (animOptionsCache == null) {
            animOptionsCache = new ArrayList<>();
            for (String t : ANIM_TYPES) animOptionsCache.add(buildOptions(t));
        }
        // Sync indices with the current selection
        for (int i = 0; i < ANIM_TYPES.length; i++) {
            // Syncs the arrows with the selection EmoteBridge reports; a selection missing from
            // the cached list leaves the index unchanged.
            String current = EmoteBridge.getSelection(ANIM_TYPES[i]);
            if (current != null) {
                int idx = animOptionsCache.get(i).indexOf(current);
                if (idx >= 0) animIdx[i] = idx;
            }
        }
        int btnW = 14;
        // The value box fills the row between the two 14 px arrows and the 3 px gaps.
        int valW = w - btnW * 2 - 6;
        // GUI-local origin of the content area (for click handling)
        int contX = regions[24][0] + 10;
        int contY = regions[24][1] + 10;
        for (int i = 0; i < ANIM_TYPES.length; i++) {
            int ry = y + i * 30;
            context.method_51433(tr, ANIM_LABELS[i], x + 1, ry + 1, 0x20FFFFFF, false);
            context.method_51433(tr, ANIM_LABELS[i], x, ry, 0xFF2A1A0A, false);
            int selY = ry + 12;
            int leftLocalX = contX;
            int rightLocalX = contX + btnW + valW + 6;
            // Row top in GUI-local space: for row 1, selY − y = 42, so the arrows are hit-tested
            // at contY + 42.
            int rowLocalY = contY + (selY - y);
            drawArrowBtn(context, x, selY, btnW, 13, "◀", tr);
            animLeftX[i] = leftLocalX;
            animLeftY[i] = rowLocalY;
            animLeftW[i] = btnW;
            animLeftH[i] = 13;
            drawInsetPanel(context, x + btnW + 3, selY, valW, 13);
            List<String> opts = animOptionsCache.get(i);
            String val;
            if (opts.isEmpty()) {
                val = EmoteBridge.isAvailable() ? "—" : "DaldelinEmotes не уст.";
            } else {
                // floorMod keeps the index inside the list even after the list length changes.
                int idx = Math.floorMod(animIdx[i], opts.size());
                val = EmoteBridge.format(opts.get(idx));
            }
            int vw = tr.method_1727(val);
            context.method_51433(tr, val, x + btnW + 3 + (valW - vw) / 2 + 1, selY + 3, 0x30000000, false);
            context.method_51433(tr, val, x + btnW + 3 + (valW - vw) / 2, selY + 2, 0xFFC4BAA8, false);
            int rightX = x + btnW + valW + 6;
            drawArrowBtn(context, rightX, selY, btnW, 13, "▶", tr);
            animRightX[i] = rightLocalX;
            animRightW[i] = btnW;
        }

        // ── Checkbox: отключить прочие анимации ──
        int cbY = y + ANIM_TYPES.length * 30 + 4;
        int cbSize = 11;
        int cbX = x;
        int cbLocalX = contX;
        int cbLocalY = contY + (cbY - y);
        // Only positions are cached; the checked state is read from EmoteBridge every frame, and
        // clicks only send a request.
        flagCbX = cbLocalX;
        flagCbY = cbLocalY;
        flagCbSize = cbSize;
        context.method_25294(cbX - 1, cbY - 1, cbX + cbSize + 1, cbY + cbSize + 1, 0xFF2A1A0A);
        context.method_25294(cbX, cbY, cbX + cbSize, cbY + cbSize, 0xFFD5C8BC);
        boolean checked = EmoteBridge.getDisableOthers();
        if (checked) {
            context.method_25294(cbX + 2, cbY + 2, cbX + cbSize - 2, cbY + cbSize - 2, 0xFF2A1A0A);
        }
        String label = "Отключить прочие кастомные анимации";
        int lx = cbX + cbSize + 5;
        int ly = cbY + 2;
        context.method_51433(tr, label, lx + 1, ly + 1, 0x20FFFFFF, false);
        context.method_51433(tr, label, lx, ly, 0xFF2A1A0A, false);

        // ── Checkbox: отключить покачивание волос ──
        int cbY1 = y + ANIM_TYPES.length * 30 + 4 + 16;
        // The second checkbox sits 16 px below the first with the same 11 px size.
        int cbSize1 = 11;
        int cbX1 = x;
        int cbLocalX1 = contX;
        int cbLocalY1 = contY + (cbY1 - y);
        flagHatCbX = cbLocalX1;
        flagHatCbY = cbLocalY1;
        flagHatCbSize = cbSize1;
        context.method_25294(cbX1 - 1, cbY1 - 1, cbX1 + cbSize1 + 1, cbY1 + cbSize1 + 1, 0xFF2A1A0A);
        context.method_25294(cbX1, cbY1, cbX1 + cbSize1, cbY1 + cbSize1, 0xFFD5C8BC);
        boolean checked1 = EmoteBridge.getDisableHatPhysics();
        if (checked1) {
            context.method_25294(cbX1 + 2, cbY1 + 2, cbX1 + cbSize1 - 2, cbY1 + cbSize1 - 2, 0xFF2A1A0A);
        }
        String label1 = "Отключить покачивание волос";
        int lx1 = cbX1 + cbSize1 + 5;
        int ly1 = cbY1 + 2;
        context.method_51433(tr, label1, lx1 + 1, ly1 + 1, 0x20FFFFFF, false);
        context.method_51433(tr, label1, lx1, ly1, 0xFF2A1A0A, false);
    }

    /**
     * Handles clicks on the animation tab in GUI-local coordinates, using positions from the last
     * render. It returns false before the first render.
     */
    private boolean handleAnimTabClick(int texMX, int texMY) {
        if (animOptionsCache == null) return false;
        for (int i = 0; i < ANIM_TYPES.length; i++) {
            List<String> opts = animOptionsCache.get(i);
            if (opts.isEmpty()) continue;
            int ly = animLeftY[i];
            // The left and right arrows share one vertical band per row.
            if (texMY >= ly && texMY <= ly + animLeftH[i]) {
                if (texMX >= animLeftX[i] && texMX <= animLeftX[i] + animLeftW[i]) {
                    // Left from index 0 wraps to the last option. The choice is requested from
                    // EmoteBridge and the preview switches to that animation type.
                    animIdx[i] = Math.floorMod(animIdx[i] - 1, opts.size());
                    EmoteBridge.requestSelection(ANIM_TYPES[i], opts.get(animIdx[i]));
                    EmoteBridge.setPreviewType(ANIM_TYPES[i]);
                    return true;
                }
                if (texMX >= animRightX[i] && texMX <= animRightX[i] + animRightW[i]) {
                    animIdx[i] = Math.floorMod(animIdx[i] + 1, opts.size());
                    EmoteBridge.requestSelection(ANIM_TYPES[i], opts.get(animIdx[i]));
                    EmoteBridge.setPreviewType(ANIM_TYPES[i]);
                    return true;
                }
            }
        }
        // Each checkbox sends the inverse of its current state; the drawn state changes only when
        // EmoteBridge reports it.
        if (flagCbSize > 0 && texMX >= flagCbX && texMX <= flagCbX + flagCbSize
                && texMY >= flagCbY && texMY <= flagCbY + flagCbSize) {
            boolean newVal = !EmoteBridge.getDisableOthers();
            EmoteBridge.requestDisableOthers(newVal);
            return true;
        }
        if (flagHatCbSize > 0 && texMX >= flagHatCbX && texMX <= flagHatCbX + flagHatCbSize
                && texMY >= flagHatCbY && texMY <= flagHatCbY + flagHatCbSize) {
            boolean newVal = !EmoteBridge.getDisableHatPhysics();
            EmoteBridge.requestDisableHatPhysics(newVal);
            return true;
        }
        return false;
    }

    /**
     * Draws a 9×9 check mark from five overlapping 2×2 squares.
     */
    private void drawCheckIcon(class_332 context, int x, int y, int color) {
        context.method_25294(x+1, y+4, x+3, y+6, color);
        context.method_25294(x+2, y+5, x+4, y+7, color);
        context.method_25294(x+3, y+6, x+5, y+8, color);
        context.method_25294(x+5, y+4, x+7, y+6, color);
        context.method_25294(x+7, y+2, x+9, y+4, color);
    }

    /**
     * Draws a clipboard-like 8×9 outline with a top clip and two inner lines.
     */
    private void drawPasteIcon(class_332 context, int x, int y, int color) {
        context.method_25294(x+3, y, x+6, y+2, color);
        context.method_25294(x+1, y+1, x+8, y+2, color);
        context.method_25294(x+1, y+2, x+2, y+9, color);
        context.method_25294(x+7, y+2, x+8, y+9, color);
        context.method_25294(x+1, y+8, x+8, y+9, color);
        context.method_25294(x+3, y+4, x+6, y+5, color);
        context.method_25294(x+3, y+6, x+6, y+7, color);
    }

    /**
     * Outline from four 1 px offset copies (left, right, up, down) under the main text.
     */
    private void drawOutlined(class_327 tr, class_332 context, String text, float x, float y, int color, int outline) {
        context.method_51433(tr, text, (int)(x - 1), (int)y, outline, false);
        context.method_51433(tr, text, (int)(x + 1), (int)y, outline, false);
        context.method_51433(tr, text, (int)x, (int)(y - 1), outline, false);
        context.method_51433(tr, text, (int)x, (int)(y + 1), outline, false);
        context.method_51433(tr, text, (int)x, (int)y, color, false);
    }

    /**
     * Thicker outline from all eight neighbouring 1 px offsets.
     */
    private void drawOutlinedThick(class_327 tr, class_332 context, String text, float x, float y, int color, int outline) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    context.method_51433(tr, text, (int)(x + dx), (int)(y + dy), outline, false);
                }
            }
        }
        context.method_51433(tr, text, (int)x, (int)y, color, false);
    }

    /**
     * Centres the name in the NAME region using its scaled width, then moves to that point and
     * scales, so the glyphs are drawn at local 0,0.
     */
    private void drawCenteredName(class_332 context, int guiX, int guiY, String text) {
        class_4587 matrices = context.method_51448();
        int[] r = regions[0];
        float scale = snapScale(r[4]);
        class_327 tr = class_310.method_1551().field_1772;
        int textW = (int)(tr.method_1727(text) * scale);
        int textH = (int)(9 * scale);
        float drawX = guiX + r[0] + (r[2] - textW) / 2.0f;
        float drawY = guiY + r[1] + (r[3] - textH) / 2.0f;
        matrices.method_22903();
        matrices.method_46416(drawX, drawY, 0);
        matrices.method_22905(scale, scale, 1.0f);
        // The outline switches to the verified accent colour when ageVerified is set.
        drawOutlinedThick(tr, context, text, 0, 0, 0xFFDACDC5, ageVerified ? 0xD9461626 : 0xBF2A2924);
        matrices.method_22909();
    }

    /**
     * Draws prefix + value left-aligned in the region and centred vertically at the snapped scale.
     */
    private void drawPrefixedText(class_332 context, int guiX, int guiY, String prefix, String value, int[] region) {
        class_4587 matrices = context.method_51448();
        String text = prefix + value;
        float scale = snapScale(region[4]);
        class_327 tr = class_310.method_1551().field_1772;
        int textH = (int)(9 * scale);
        float drawX = guiX + region[0];
        float drawY = guiY + region[1] + (region[3] - textH) / 2.0f;
        matrices.method_22903();
        matrices.method_46416(drawX, drawY, 0);
        matrices.method_22905(scale, scale, 1.0f);
        drawOutlined(tr, context, text, 0, 0, 0xFFDACDC5, 0xBF2A2924);
        matrices.method_22909();
    }

    /**
     * Wraps the text to the area, draws the lines inside a scissor, and returns the offset clamped
     * to 0..maxScroll. For example, 8 lines at scale 1 are 80 px in a 59 px area, so maxScroll =
     * 21.
     */
    private float renderScrollableText(class_332 context, int guiX, int guiY, String text, int[] area, float offset, boolean isDesc) {
        class_4587 matrices = context.method_51448();
        float maxScroll = 0;
        // With empty text or a zero-size area nothing is drawn, the stored max becomes 0 and the
        // offset is returned as given.
        if (!text.isEmpty() && area[2] > 0 && area[3] > 0) {
            float scale = snapScale(area[4]);
            int scaledLineH = (int)(10 * scale);
            class_327 font = class_310.method_1551().field_1772;
            // The font measures unscaled pixels, so the wrap width is divided by the scale to fill
            // the area after scaling.
            List<String> lines = wrapTextPx(text, (int)(area[2] / scale), font);
            int totalH = lines.size() * scaledLineH;
            maxScroll = Math.max(0, totalH - area[3]);
            offset = Math.max(0, Math.min(offset, maxScroll));

            class_310 mc = class_310.method_1551();
            class_1041 win = mc.method_22683();
            double sc = win.method_4495();
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GL11.glScissor(
                (int)((guiX + area[0]) * sc),
                (int)(win.method_4507() - (guiY + area[1] + area[3]) * sc),
                (int)(area[2] * sc),
                (int)(area[3] * sc)
            );

            int y = guiY + area[1] - (int)offset;
            for (String line : lines) {
                // Lines more than one line outside the area are skipped; the scissor cuts the
                // rest.
                if (y + scaledLineH > guiY + area[1] - scaledLineH && y < guiY + area[1] + area[3] + scaledLineH) {
                    matrices.method_22903();
                    matrices.method_46416(guiX + area[0], y, 0);
                    matrices.method_22905(scale, scale, 1.0f);
                    context.method_51433(font, line, 0, 0, 0xFF1D1211, false);
                    matrices.method_22909();
                }
                y += scaledLineH;
            }
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
        // The max value is kept per area, and the scrollbars and scroll handlers read it until the
        // next frame.
        if (isDesc) maxDescScroll = maxScroll;
        else maxRumorsScroll = maxScroll;
        return offset;
    }

    /**
     * Draws a 3 px track TkH tall at TkX − 1 and a square thumb of size ThW centred on TkX. For
     * DESC_SCR {434,198,64,9} at progress 0.5 the thumb top is 198 + 0.5 × 55 ≈ 225.
     */
    private void renderScrollbar(class_332 context, int guiX, int guiY, int[] scroll, float offset, float maxScroll) {
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        context.method_25290(SCROLL_TRACK, guiX + scroll[0] - 1, guiY + scroll[1],
                0, 0, 3, scroll[2], 3, scroll[2]);
        float progress = maxScroll > 0 ? offset / maxScroll : 0;
        int thumbY = scroll[1] + (int)(progress * (scroll[2] - scroll[3]));
        context.method_25290(VerifiedTextures.own(SCROLL_THUMB), guiX + scroll[0] - scroll[3]/2, guiY + thumbY,
                0, 0, scroll[3], scroll[3], scroll[3], scroll[3]);
        RenderSystem.disableBlend();
    }

    // ══════ TabPanel Class ══════
    @Override
    public boolean mouseClicked(int texMX, int texMY, int button, int guiX, int guiY, OblikScreen screen) {
        // Окно заклинаний получает клики первым, но только в режиме кастомизации
        if (customOpen && com.daldelin.oblik.gui.SpellWindow.mouseClicked(texMX, texMY, button)) return true;
        // Dispatch order: spell window (customization only), then non-left buttons are rejected,
        // preset buttons, the busy lock, the race popup, edit icons, field areas, commit on an
        // outside click, customization controls, and finally the text scrollbars.
        if (button != 0) return false;
        // Preset buttons are checked before the busy lock because clickCharacterPreset handles
        // busy itself.
        if (clickCharacterPreset(texMX, texMY)) return true;
        // On the sheet, every other click is swallowed while a preset request is pending;
        // customization stays usable.
        if (!customOpen && CharacterPresetClientState.busy()) return true;

        if (racePopupOpen) {
            int[] r = regions[1];
            int px = r[0], py = r[1] + r[3] + 2, pw = r[2] + 30, lineH = 12, maxVisible = 8;
            int listY = py + 16;
            if (texMX >= px && texMX <= px + pw && texMY >= py && texMY <= py + lineH * maxVisible + 22) {
                if (texMY >= listY) {
                    // Row under the mouse plus the scroll: 30 px below the list top is row 2, so
                    // with racePopupScroll 3 it picks filtered entry 5.
                    int idx = (texMY - listY) / lineH + racePopupScroll;
                    java.util.List<String> filtered = getFilteredRaces();
                    if (idx >= 0 && idx < filtered.size()) selectRace(filtered.get(idx));
                }
                return true;
            }
            // A click outside the popup closes it and is consumed, so it does not also hit the
            // sheet.
            racePopupOpen = false;
            return true;
        }

        // Иконки редактирования (галочка + вставка)
        if (editingIndex >= 0 && editingIndex != 1 && editingIndex != 3) {
            // Same icon geometry as render, in GUI-local coordinates.
            int[] hz = regions[8 + editingIndex];
            int ckX = hz[0] + hz[2] - ICON_S - ICON_PAD - 15;
            int ckY = hz[1] + ICON_PAD + 11;
            if (texMX >= ckX && texMX <= ckX + ICON_S && texMY >= ckY && texMY <= ckY + ICON_S) {
                confirmEdit(); return true;
            }
            if (editingIndex != 2) {
                String clip = class_310.method_1551().field_1774.method_1460();
                if (clip != null && !clip.isEmpty()) {
                    int psX = ckX - ICON_S - ICON_PAD;
                    if (texMX >= psX && texMX <= psX + ICON_S && texMY >= ckY && texMY <= ckY + ICON_S) {
                        // Clipboard text is cut to the free space. The paste icon never appears
                        // for age, so no digit filter is needed here.
                        int free = FIELD_MAX_LEN[editingIndex] - editingText.length();
                        if (free > 0) {
                            if (clip.length() > free) clip = clip.substring(0, free);
                            editingText.insert(cursorPos, clip);
                            cursorPos += clip.length();
                        }
                        return true;
                    }
                }
            }
        }

        // Hover areas
        for (int i = 0; !customOpen && i < 6; i++) {
            int[] hz = regions[8 + i];
            if (texMX >= hz[0] && texMX <= hz[0] + hz[2] && texMY >= hz[1] && texMY <= hz[1] + hz[3]) {
                // Gender cycles immediately, race opens the popup with a cleared search, and the
                // other fields enter text editing.
                if (i == 3) { cycleGender(); return true; }
                if (i == 1) {
                    if (editingIndex >= 0) confirmEdit();
                    racePopupOpen = true;
                    raceSearch = new StringBuilder();
                    raceSearchCursor = 0;
                    racePopupScroll = 0;
                    return true;
                }
                startEditing(i); return true;
            }
        }

        // Если идёт редактирование — подтверждаем
        if (editingIndex >= 0) { confirmEdit(); return true; }

        // Режим кастомизации
        if (customOpen) {
            // A sub-tab click switches content. It also restarts skin polling and head loading for
            // the skin tab, or starts the idle preview for the animation tab.
            for (int i = 0; i < 3; i++) {
                int[] tab = regions[21 + i];
                if (texMX >= tab[0] && texMX <= tab[0] + tab[2] && texMY >= tab[1] && texMY <= tab[1] + tab[3]) {
                    customSubTab = i;
                    // При входе на таб скина — сброс кеша голов и перезапуск поллинга
                    if (i == 0) {
                        String pn = class_310.method_1551().field_1724 != null
                                ? class_310.method_1551().field_1724.method_7334().getName() : "";
                        if (!pn.isEmpty()) {
                            SkinHeadCache.invalidate(pn);
                            SkinHeadCache.invalidate(pn + "_a");
                        }
                        skinPollAttempts = 0;
                    }
                    // На табе анимаций включаем превью
                    if (i == 2) EmoteBridge.setPreviewType("IDLE");
                    else EmoteBridge.setPreviewType(null);
                    // The click is consumed even when the already active tab is clicked.
                    return true;
                }
            }
            // The back button leaves customization and drops the preview entity, but keeps the
            // selected sub-tab.
            int[] back = regions[25];
            if (texMX >= back[0] && texMX <= back[0] + back[2] && texMY >= back[1] && texMY <= back[1] + back[3]) {
                customOpen = false;
                EmoteBridge.setPreviewType(null); // выключаем превью при выходе
                EmoteBridge.setPreviewEntity(null, null);
                previewEntity = null;
                return true;
            }

            // таб 0 (Скин): клики
            if (customSubTab == 0) {
                // Кнопка «Переключить»
                if (texMX >= skinBoxX0 && texMX <= skinBoxX0 + skinBoxW &&
                    texMY >= skinBoxY0 && texMY <= skinBoxY0 + skinBoxH) {
                    // The disabled button still consumes the click, so it does not reach the
                    // panel.
                    if (!SkinClientState.hasAlt) return true; // кнопка заблокирована
                    // Flips the slot locally at once so the head updates, then tells the server.
                    int next = SkinClientState.activeSlot == 0 ? 1 : 0;
                    SkinClientState.activeSlot = next;
                    OblikPackets.sendSkinSwitch(next);
                    return true;
                }
                // «сайте» → открыть профиль в браузере
                if (texMX >= skinLinkX && texMX <= skinLinkX + skinLinkW &&
                    texMY >= skinLinkY && texMY <= skinLinkY + skinLinkH) {
                    try {
                        // Opens the profile address in the system browser; a malformed address is
                        // ignored.
                        class_156.method_668().method_673(new URI(PROFILE_URL));
                    } catch (URISyntaxException ignored) {}
                    return true;
                }
            }

            // Таб 1: Тело
            if (customSubTab == 1 && handleBodyTabClick(texMX, texMY)) {
                // The body and animation handlers return false when no control was hit, so the
                // click reaches the panel check below.
                return true;
            }
            // Таб 2: Анимации
            if (customSubTab == 2 && handleAnimTabClick(texMX, texMY)) {
                return true;
            }

            // Any remaining click inside the customization panel is consumed so it cannot affect
            // what lies beneath.
            int[] cp = regions[20];
            if (texMX >= cp[0] && texMX <= cp[0] + cp[2] && texMY >= cp[1] && texMY <= cp[1] + cp[3]) return true;
        }

        // Перетаскивание скроллбаров описания и слухов
        if (!customOpen) {
            // On the sheet, clicks on a text scrollbar jump the scroll and start a drag.
            if (tryStartDrag(texMX, texMY, regions[5], true)) return true;
            if (tryStartDrag(texMX, texMY, regions[7], false)) return true;
        }
        return false;
    }

    /**
     * Hit area is the thumb width + 4 px, centred on TkX, over the track's height. For
     * {434,198,64,9}: x 428–440. A click at y 230 gives progress 32 / 64 = 0.5 of the max.
     */
    private boolean tryStartDrag(int texMX, int texMY, int[] scroll, boolean isDesc) {
        int hitW = scroll[3] + 4;
        if (texMX >= scroll[0] - hitW/2 && texMX <= scroll[0] + hitW/2 &&
            texMY >= scroll[1] && texMY <= scroll[1] + scroll[2]) {
            if (isDesc) draggingDesc = true; else draggingRumors = true;
            float max = isDesc ? maxDescScroll : maxRumorsScroll;
            float progress = (float)(texMY - scroll[1]) / scroll[2];
            float val = Math.max(0, Math.min(progress * max, max));
            if (isDesc) descScroll = val; else rumorsScroll = val;
            return true;
        }
        return false;
    }

    /**
     * Body drags take priority over text scrollbars; both convert the mouse to GUI-local
     * coordinates first.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY, int guiX, int guiY, OblikScreen screen) {
        if (bodyDragSlider >= 0 || draggingBodyScroll) {
            int texMX = (int) mouseX - guiX;
            return handleBodyTabDrag(texMX, (int) mouseY - guiY);
        }
        if (!draggingDesc && !draggingRumors) return false;
        int texMY = (int) mouseY - guiY;
        int[] scroll = draggingDesc ? regions[5] : regions[7];
        float max = draggingDesc ? maxDescScroll : maxRumorsScroll;
        // Clamped so dragging above or below the track pins the scroll to 0 or to the max.
        float progress = Math.max(0, Math.min(1, (float)(texMY - scroll[1]) / scroll[2]));
        if (draggingDesc) descScroll = progress * max; else rumorsScroll = progress * max;
        return true;
    }

    /**
     * Ends a body drag, which sends its final value, or else ends any text scrollbar drag.
     */
    @Override
    public void mouseReleased() {
        if (bodyDragSlider >= 0 || draggingBodyScroll) {
            handleBodyTabDragEnd();
            return;
        }
        if (draggingDesc || draggingRumors) { draggingDesc = false; draggingRumors = false; }
    }

    /**
     * Scroll targets in order: spell window, race popup, body content, then the description and
     * rumors areas or their scrollbars.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount, int guiX, int guiY, OblikScreen screen) {
        int tx = (int) mouseX - guiX;
        int ty = (int) mouseY - guiY;

        // Окно заклинаний скроллится только в режиме кастомизации
        if (customOpen && com.daldelin.oblik.gui.SpellWindow.mouseScrolled(tx, ty, amount)) return true;

        // Race dropdown scroll
        if (racePopupOpen) {
            int[] r = regions[1];
            int px = r[0], py = r[1] + r[3] + 2, pw = r[2] + 30;
            if (tx >= px && tx <= px + pw && ty >= py) {
                java.util.List<String> filtered = getFilteredRaces();
                // A positive amount moves the list up, one entry per unit. With 12 races the top
                // index is limited to 12 − 8 = 4.
                racePopupScroll = Math.max(0, Math.min(racePopupScroll - (int) amount, Math.max(0, filtered.size() - 8)));
                return true;
            }
        }

        // Body tab scroll (over content area)
        if (customOpen && customSubTab == 1) {
            int[] cont = regions[24];
            if (tx >= cont[0] && tx <= cont[0] + cont[2] && ty >= cont[1] && ty <= cont[1] + cont[3]) {
                if (maxBodyScroll > 0)
                    bodyScroll = Math.max(0, Math.min(bodyScroll - (float) amount * 12.0f, maxBodyScroll));
                return true;
            }
        }

        if (!customOpen) {
            if (isInArea(tx, ty, regions[4]) || isInScrollbar(tx, ty, regions[5])) {
                // 30 px per wheel unit, which is three 10 px text lines at scale 1.
                descScroll = Math.max(0, Math.min(descScroll - (float) amount * 10.0f * 3.0f, maxDescScroll));
                return true;
            }
            if (isInArea(tx, ty, regions[6]) || isInScrollbar(tx, ty, regions[7])) {
                rumorsScroll = Math.max(0, Math.min(rumorsScroll - (float) amount * 10.0f * 3.0f, maxRumorsScroll));
                return true;
            }
        }
        return false;
    }

    /**
     * Areas with zero width or height never match.
     */
    private boolean isInArea(int tx, int ty, int[] a) {
        return a[2] > 0 && a[3] > 0 && tx >= a[0] && tx <= a[0]+a[2] && ty >= a[1] && ty <= a[1]+a[3];
    }
    /**
     * Same hit rectangle as tryStartDrag, so wheel and drag react over the same strip.
     */
    private boolean isInScrollbar(int tx, int ty, int[] s) {
        int hw = s[3]+4;
        return tx >= s[0]-hw/2 && tx <= s[0]+hw/2 && ty >= s[1] && ty <= s[1]+s[2];
    }

    private boolean isValidDebugElem(int e) {
        if (customOpen) return (e >= 17 && e <= 27) || (e >= 28 && e <= 30 && customSubTab == 0);
        return (e >= 0 && e <= 16) || e == 26;
    }

    /**
     * Always returns false, so this tab never handles the Tab key itself.
     */
    @Override
    public boolean handleTabKey() {
        return false;
    }

    // ══════ Debug rendering ══════
    private void renderDebug(class_332 context, int guiX, int guiY, int mouseX, int mouseY) {
        if (OblikScreen.globalDebugElem >= 0) {
            return;
        }
        if (!isValidDebugElem(debugElem))
            debugElem = customOpen ? 17 : 0;
        if (lblBtns != null)
            for (int i = 0; i < Math.min(5, PARAM_COUNT[debugElem]); i++)
                lblBtns[i].method_25355(class_2561.method_43470(PARAM_LABELS[debugElem][i]));

        int[] fills = {
            0x40FF0000, 0x4000FF00, 0x400000FF, 0x40FFFF00, 0x3000FFFF, 0x30FF00FF, 0x30FFA500, 0x30FFFFFF, // 0-7
            0x40FF8080, 0x4080FF80, 0x408080FF, 0x40FFFF80, 0x4080FFFF, 0x40FF80FF, 0x40FFD700, 0x4000FFD7, // 8-15
            0x40FF6090, 0x40FF4040, 0x4040FF40, 0x404040FF, 0x40FFAA40, 0x40FF6666, 0x4066FF66, 0x406666FF, // 16-23
            0x40FFCC66, 0x4066CCFF, 0x40CC8800, 0x4000CC88, 0x40D4AA70, 0x40A67526, 0x401A4A6A,             // 24-30
        };
        int[] borders = {
            0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFA500, 0xFFFFFFFF, // 0-7
            0xFFFF8080, 0xFF80FF80, 0xFF8080FF, 0xFFFFFF80, 0xFF80FFFF, 0xFFFF80FF, 0xFFFFD700, 0xFF00FFD7, // 8-15
            0xFFFF6090, 0xFFFF4040, 0xFF40FF40, 0xFF4040FF, 0xFFFFAA40, 0xFFFF6666, 0xFF66FF66, 0xFF6666FF, // 16-23
            0xFFFFCC66, 0xFF66CCFF, 0xFFCC8800, 0xFF00CC88, 0xFFD4AA70, 0xFFA67526, 0xFF1A4A6A,             // 24-30
        };
        for (int i = 0; i < regions.length; i++) {
            if (!isValidDebugElem(i)) continue;
            int[] r = regions[i];
            int bc = (i == debugElem) ? 0xFFFFFFFF : borders[i];
            int fill = fills[i];
            if (i == 5 || i == 7) {
                int tx = guiX+r[0]-r[3]/2, ty = guiY+r[1];
                context.method_25294(tx, ty, tx+r[3], ty+r[2], fill);
                drawBorder(context, tx, ty, tx+r[3], ty+r[2], bc);
            } else {
                int sx = guiX+r[0], sy = guiY+r[1];
                context.method_25294(sx, sy, sx+r[2], sy+r[3], fill);
                drawBorder(context, sx, sy, sx+r[2], sy+r[3], bc);
            }
        }

        // Debug panel
        context.method_25294(2, 2, 180, 74, 0xCC000000);
        class_327 tr = class_310.method_1551().field_1772;
        int[] r = regions[debugElem];
        String mode = customOpen ? "CUSTOM" : "NORMAL";
        context.method_51433(tr, mode+" "+ELEM_NAMES[debugElem]+" ["+debugElem+"]", 4, 4, 0xFFFFFF, false);
        for (int i = 0; i < PARAM_COUNT[debugElem]; i++)
            context.method_51433(tr, PARAM_LABELS[debugElem][i]+": "+r[i], 90, 16+i*11, 0xCCCCCC, false);
        String range = customOpen ? "17-27" : "0-16,26";
        context.method_51433(tr, "Tab = switch ("+range+")", 4, 62, 0x888888, false);
        context.method_51433(tr, "Mouse: "+(mouseX-guiX)+", "+(mouseY-guiY), 4, 186, 0xAAAAAA, false);
    }

    private void drawBorder(class_332 context, int x1, int y1, int x2, int y2, int color) {
        context.method_25294(x1, y1, x2, y1+1, color);
        context.method_25294(x1, y2-1, x2, y2, color);
        context.method_25294(x1, y1, x1+1, y2, color);
        context.method_25294(x2-1, y1, x2, y2, color);
    }

    // ── JSON export ──
    static void copyJson() {
        // Builds a JSON object keyed by ELEM_NAMES, writing only the first PARAM_COUNT columns of
        // each region under their PARAM_LABELS names.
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
        // The result goes to the system clipboard instead of a file.
        class_310.method_1551().field_1774.method_1455(sb.toString());
    }

    // ══════ Text wrapping (pixel-based for GUI scale) ══════
    private List<String> wrapTextPx(String text, int maxW, class_327 tr) {
        // Wraps text to maxW pixels: first at newlines, then at spaces, and finally inside words
        // too long for one line. Null or empty text gives an empty list.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        // String.split drops trailing empty pieces, so trailing newlines add no lines, while blank
        // lines in the middle remain.
        for (String paragraph : text.split("\n")) {
            if (paragraph.isEmpty()) { lines.add(""); continue; }
            String[] words = paragraph.split(" ");
            StringBuilder cur = new StringBuilder();
            for (String word : words) {
                if (cur.length() > 0) {
                    // A word goes on the current line only if the line plus a space and the word
                    // still fits. Otherwise the line is closed without that space, which
                    // drawCursorScrollable accounts for.
                    if (tr.method_1727(cur + " " + word) > maxW) {
                        lines.add(cur.toString());
                        cur = new StringBuilder(word);
                    } else {
                        cur.append(" ").append(word);
                    }
                } else {
                    cur.append(word);
                }
                // Break oversized words mid-word
                while (tr.method_1727(cur.toString()) > maxW && cur.length() > 1) {
                    int brk = cur.length() - 1;
                    while (brk > 0 && tr.method_1727(cur.substring(0, brk)) > maxW) brk--;
                    // If even one character is too wide, one is taken anyway so the loop always
                    // makes progress.
                    if (brk == 0) brk = 1; // guarantee progress
                    lines.add(cur.substring(0, brk));
                    cur = new StringBuilder(cur.substring(brk));
                }
            }
            if (cur.length() > 0) lines.add(cur.toString());
        }
        return lines;
    }

}
