package com.daldelin.oblik.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.daldelin.oblik.network.OblikPackets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3955;
import net.minecraft.class_746;
import net.minecraft.class_8786;

public class TabCrafting implements OblikTabPanel {

	private static final class_2960 CRAFTING_WINDOW_TEX =
			class_2960.method_60655("votiveoblik", "textures/gui/crafting_window.png");

	private int windowX, windowY, windowW, windowH;
	private int wnInnerX, wnInnerY, wnInnerW, wnInnerH;
	private int wnTabsY, wnTabsH;
	private int wnFiltersH, wnFilterSz, wnFilterGap;
	private int wnSearchH, wnListMB;

	private static final String[] MMO_SUBFILTER_LABELS = {"Все", "Кастом", "Общее"};

	private List<class_8786<class_3955>> vanillaRecipeObjects = null;
	private List<CraftingClientState.CcRecipeEntry> ccCatalogCache = null;
	private final Map<String, Long> lastDetailRequestMs = new HashMap<>();
	private List<CraftingClientState.RecipeCatalogEntry> mmoCatalogCache = null;

	private static final class_1799[] FILTER_ICONS = new class_1799[TabCrafting.MMO_FILTERS.length];
	private static final class_1799 CC_ALL_FILTER_ICON;
	private static final class_1799 VANILLA_FILTER_ICON;
	private boolean draggingRecipeThumb = false;
	private int recipeBarX = -1;
	private int recipeTrackY = -1, recipeTrackH = 0;
	private int recipeThumbY = 0, recipeThumbH = 0;
	private int recipeBarW = 3;
	private int filterIconsY = -1;
	private int filterStartXCache = -1;
	private int filterTotalVisWCache = 0;
	private int filterArrowLXCache = -1;
	private int filterArrowRXCache = -1;
	private int filterArrowWCache = 10;
	private int filterVisibleCountCache = 1;
	private int filterScrollOffset = 0;
	private float filterScrollTarget = 0;
	private float filterScrollDisplay = 0;
	private int hoveredFilter = -1;
	private int decorSubBarY = -1;
	private String hoveredDecorFilter = null;
	private String searchQuery = "";
	private boolean searchFocused = false;
	private int searchCursorPos = 0;
	private int searchBarX = -1, searchBarY = -1, searchBarW = 0, searchBarH = 0;
	private int mmoSubFilter = 0;
	private int mmoSubBarY = -1, mmoSubBarH = 0;
	private final int[] mmoSubSegX = new int[3];
	private final int[] mmoSubSegW = new int[3];
	private int gridX = -1, gridY = -1, gridW = 0, gridH = 0, gridCellSz = 18, gridCols = 1;
	private List<Integer> lastDisplayIndices = Collections.emptyList();

	private int panelTab = 0;
	private float recipeScroll = 0;
	private float maxRecipeScroll = 0;
	private int hoveredRecipe = -1;
	private int activeFilter = 0;
	private class_1799 hoveredItemStack = null;
	private class_3955 hoveredVanillaRecipe = null;
	private CraftingClientState.RecipeCatalogEntry hoveredMmoEntry = null;
	private CraftingClientState.CcRecipeEntry hoveredCcEntry = null;

	private long searchFocusTime = 0;
	/**
	 * Draws the whole crafting window top to bottom, with curY running down through tabs, filter
	 * strip, search bar, optional sub-bars, recipe grid and queue bar. Each section also stores
	 * its rectangles in fields, so the input handlers see the layout from the last frame drawn.
	 */
	private void renderCraftingWindow(class_332 guiGraphics, class_327 textRenderer, int mouseX, int mouseY) {
		// Runs before drawing so the availability overlay below reflects the current inventory in
		// this same frame.
		checkInventoryChanged();
		RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		guiGraphics.method_25290(CRAFTING_WINDOW_TEX, windowX, windowY, 0.0f, 0.0f, windowW, windowH, windowW, windowH);

		int ix = wnInnerX, iy = wnInnerY, iw = wnInnerW;

		// The Верстак tab takes the left half; the Мастерская tab takes the remainder, so an odd
		// width gives the extra pixel to the right tab.
		int tabW  = iw / 2;
		int pTop = 3, pBot = 3;
		int bgTop = wnTabsY + pTop,  bgBot = wnTabsY + wnTabsH - pBot;
		String tabVan = "Верстак";
		String tabMmo = "Мастерская";
		boolean hovVan = mouseX >= ix && mouseX < ix + tabW
				&& mouseY >= wnTabsY && mouseY < wnTabsY + wnTabsH;
		boolean hovMmo = mouseX >= ix + tabW && mouseX < ix + iw
				&& mouseY >= wnTabsY && mouseY < wnTabsY + wnTabsH;
		drawCraftingTabBg(guiGraphics, ix,        bgTop, tabW,    bgBot, panelTab == 0, hovVan);
		drawCraftingTabBg(guiGraphics, ix + tabW, bgTop, iw-tabW, bgBot, panelTab == 1, hovMmo);
		// A one-pixel divider on the seam between the two tabs.
		verticalFadeFill(guiGraphics, ix+tabW-1, bgTop, ix+tabW, bgBot, 0xFF222222);
		int vanX  = ix + (tabW   - textRenderer.method_1727(tabVan)) / 2;
		int mmoX  = ix + tabW + (tabW - textRenderer.method_1727(tabMmo)) / 2;
		int vanY = wnTabsY + 3;
		if (panelTab == 0) {
			drawOutlinedText(textRenderer, guiGraphics, tabVan, vanX, vanY, 0xFFDED4C8, 0xFF1A2A10);
			drawSoftShadowText(textRenderer, guiGraphics, tabMmo, mmoX, vanY, hovMmo ? 0xFFCDC2B6 : 0xFF827261);
		} else {
			drawSoftShadowText(textRenderer, guiGraphics, tabVan, vanX, vanY, hovVan ? 0xFFCDC2B6 : 0xFF827261);
			drawOutlinedText(textRenderer, guiGraphics, tabMmo, mmoX, vanY, 0xFFDED4C8, 0xFF342A10);
		}

		int curY = wnTabsY + wnTabsH + 2;

		// Tab 0 has two fixed filters, all vanilla and all custom, ahead of one filter per custom
		// category. This is why category i is read at index i - 2 further down.
		int filtersTotal = panelTab == 0 ? 2 + CraftingClientState.ccCategories.size() : MMO_FILTERS.length;
		if (filtersTotal > 0) {

			int arrowW = 10;
			int availW = iw - arrowW * 2;
			// Counts whole slots that fit when each slot after the first also needs its gap. For
			// example, availW 100, size 18 and gap 2 give (100 + 2) / 20 = 5. At least one slot is
			// always kept.
			int visibleCount = Math.max(1, (availW + wnFilterGap) / (wnFilterSz + wnFilterGap));
			int maxOffset = Math.max(0, filtersTotal - visibleCount);
			// The clamp is applied every frame because filtersTotal changes with the tab and with
			// the category list.
			if (filterScrollTarget > maxOffset) filterScrollTarget = maxOffset;
			if (filterScrollTarget < 0) filterScrollTarget = 0;
			// Eases the display position 20% of the way toward the target each frame. It snaps
			// once the gap is under 0.005, so it never creeps forever.
			filterScrollDisplay += (filterScrollTarget - filterScrollDisplay) * 0.20f;
			if (Math.abs(filterScrollTarget - filterScrollDisplay) < 0.005f) filterScrollDisplay = filterScrollTarget;
			filterScrollOffset = Math.max(0, Math.min(maxOffset, Math.round(filterScrollDisplay)));

			// The arrows follow the target and not the animated position, so they switch as soon
			// as a scroll is requested.
			boolean canScrollLeft  = filterScrollTarget > 0.001f;
			boolean canScrollRight = filterScrollTarget < maxOffset - 0.001f;

			hoveredFilter = -1;

			int totalVisW = visibleCount * (wnFilterSz + wnFilterGap) - wnFilterGap;
			// Centres only the visible run of slots; the arrows sit outside it with a one-pixel
			// margin.
			int filterStartX = ix + (iw - totalVisW) / 2;
			int filterEndX = filterStartX + totalVisW;

			int arrowLX = filterStartX - arrowW - 1;
			int arrowMidY = curY + wnFilterSz / 2;
			boolean hovLeft = canScrollLeft && mouseX >= arrowLX && mouseX < arrowLX + arrowW
					&& mouseY >= curY && mouseY < curY + wnFilterSz;
			if (canScrollLeft) {
				int ac = hovLeft ? 0xFFFFFFFF : 0xFF8A7A60;
				// Seven one-pixel rows, 1 to 4 pixels wide, form a small triangle; this one points
				// left.
				for (int dy = -3; dy <= 3; dy++) {
					int w = 4 - Math.abs(dy);
					guiGraphics.method_25294(arrowLX + 3 - w, arrowMidY + dy, arrowLX + 3, arrowMidY + dy + 1, ac);
				}
			}

			int arrowRX = filterEndX + 1;
			boolean hovRight = canScrollRight && mouseX >= arrowRX && mouseX < arrowRX + arrowW
					&& mouseY >= curY && mouseY < curY + wnFilterSz;
			if (canScrollRight) {
				int ac = hovRight ? 0xFFFFFFFF : 0xFF8A7A60;
				for (int dy = -3; dy <= 3; dy++) {
					int w = 4 - Math.abs(dy);
					guiGraphics.method_25294(arrowRX + arrowW - 3, arrowMidY + dy, arrowRX + arrowW - 3 + w, arrowMidY + dy + 1, ac);
				}
			}

			// Stored so the click and scroll handlers can hit-test the same geometry that was
			// drawn.
			filterStartXCache  = filterStartX;
			filterTotalVisWCache = totalVisW;
			filterArrowLXCache = arrowLX;
			filterArrowRXCache = arrowRX;
			filterArrowWCache  = arrowW;
			filterVisibleCountCache = visibleCount;

			// Flushes pending draws before the scissor changes so they are not clipped by it.
			guiGraphics.method_51452();
			guiGraphics.method_44379(filterStartX, curY, filterStartX + totalVisW, curY + wnFilterSz);

			int totalCount = filtersTotal;
			int iconOff = (wnFilterSz - 16) / 2;

			List<CraftingClientState.CcCategory> ccCats = (panelTab == 0) ? CraftingClientState.ccCategories : null;
			// Pass 1: backgrounds, borders, hover, active underline
			for (int i = 0; i < totalCount; i++) {
				// Uses the float display offset, so slots slide smoothly; partly clipped slots are
				// still drawn under the scissor.
				int fx = Math.round(filterStartX + (i - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
				if (fx + wnFilterSz < filterStartX || fx > filterEndX) continue;
				boolean act = (i == activeFilter);
				boolean fullyVisible = fx >= filterStartX && fx + wnFilterSz <= filterEndX;
				// A slot counts as hovered only when it is fully visible and the cursor is not
				// over an active arrow, so a click there goes to the arrow and not a half-hidden
				// filter.
				boolean cursorInArrowZone = (canScrollLeft && mouseX >= arrowLX && mouseX < arrowLX + arrowW)
						|| (canScrollRight && mouseX >= arrowRX && mouseX < arrowRX + arrowW);
				boolean hov = fullyVisible && !cursorInArrowZone
						&& mouseX >= fx && mouseX < fx + wnFilterSz
						&& mouseY >= curY && mouseY < curY + wnFilterSz;
				if (hov) hoveredFilter = i;
				int bg = act ? 0xFF3A2A10 : hov ? 0xFF302820 : 0xFF2A2418;
				int bd = act ? 0xFFB8902A : hov ? 0xFF5A4A38 : 0xFF3A3228;
				fillRounded(guiGraphics, fx, curY, fx + wnFilterSz, curY + wnFilterSz, bg);
				borderRounded(guiGraphics, fx, curY, fx + wnFilterSz, curY + wnFilterSz, bd);
				if (act) guiGraphics.method_25294(fx + 2, curY + wnFilterSz - 2, fx + wnFilterSz - 2, curY + wnFilterSz - 1, 0xFFB8902A);
				if (hov && !act) guiGraphics.method_25294(fx + 1, curY + 1, fx + wnFilterSz - 1, curY + wnFilterSz - 1, 0x10FFFFFF);
			}

			if (panelTab == 0 && ccCats != null) {
				RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
				RenderSystem.enableBlend();
				RenderSystem.defaultBlendFunc();
				// Starts at 2 because the first two slots use item icons and not category
				// textures.
				for (int i = 2; i < totalCount; i++) {
					int fx = Math.round(filterStartX + (i - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
					if (fx + wnFilterSz < filterStartX || fx > filterEndX) continue;
					class_2960 tex = ccCategoryTexture(ccCats.get(i - 2).iconKey());
					// Draws the 32x32 texture scaled down to 16x16.
					guiGraphics.method_25293(tex, fx + iconOff, curY + iconOff, 16, 16, 0.0f, 0.0f, 32, 32, 32, 32);
				}
			}

			// The item pass must come after the flat fills are flushed; otherwise the backgrounds
			// would be drawn over the icons.
			guiGraphics.method_51452();

			// Pass 2: item icons
			if (panelTab == 1) {
				// Loops over FILTER_ICONS.length and not totalCount. This equals
				// MMO_FILTERS.length, because the array is sized from it.
				for (int i = 0; i < FILTER_ICONS.length; i++) {
					int fx = Math.round(filterStartX + (i - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
					if (fx + wnFilterSz < filterStartX || fx > filterEndX) continue;
					guiGraphics.method_51427(FILTER_ICONS[i], fx + iconOff, curY + iconOff);
				}
			} else {

				int fx0 = Math.round(filterStartX + (0 - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
				if (fx0 + wnFilterSz >= filterStartX && fx0 <= filterEndX)
					guiGraphics.method_51427(VANILLA_FILTER_ICON, fx0 + iconOff, curY + iconOff);

				int fx1 = Math.round(filterStartX + (1 - filterScrollDisplay) * (wnFilterSz + wnFilterGap));
				if (fx1 + wnFilterSz >= filterStartX && fx1 <= filterEndX)
					guiGraphics.method_51427(CC_ALL_FILTER_ICON, fx1 + iconOff, curY + iconOff);
			}

			guiGraphics.method_51452();
			guiGraphics.method_44380();
			// Reset to -1 every frame; this code never assigns it a real position.
			filterIconsY = -1;
			curY += wnFiltersH + 2;
		}

		int searchX1 = ix + 2, searchX2 = ix + iw - 2;
		guiGraphics.method_25294(searchX1, curY, searchX2, curY + wnSearchH, 0xFF161210);
		int searchBorderCol = searchFocused ? 0xFF8A7040 : 0xFF2A2418;
		drawBorder(guiGraphics, searchX1, curY, searchX2, curY + wnSearchH, searchBorderCol);
		searchBarX = searchX1; searchBarY = curY;
		searchBarW = searchX2 - searchX1; searchBarH = wnSearchH;
		int textPadX = 6;
		int textStartX = ix + textPadX;
		int innerTextW = iw - 4 - textPadX * 2;
		// The placeholder shows only when the bar is both empty and unfocused. Focusing an empty
		// bar shows the blinking cursor instead.
		if (searchQuery.isEmpty() && !searchFocused) {
			guiGraphics.method_51433(textRenderer, "Поиск...", textStartX, curY + 2, 0xFF3A3228, false);
		} else {

			guiGraphics.method_51452();
			guiGraphics.method_44379(textStartX, curY + 1, textStartX + innerTextW, curY + wnSearchH - 1);
			// Clamps the cursor so a stale position past the end of the text cannot make substring
			// throw.
			String beforeCursor = searchQuery.substring(0, Math.min(searchCursorPos, searchQuery.length()));
			int cursorPx = textRenderer.method_1727(beforeCursor);
			// Scrolls the text left only once the cursor comes within 4 pixels of the right edge.
			// Until then the offset is 0.
			int scrollOffset = Math.max(0, cursorPx - innerTextW + 4);
			guiGraphics.method_51433(textRenderer, searchQuery, textStartX - scrollOffset, curY + 2, 0xFFDACDC5, false);

			// The blink toggles every 300 ms, counted from when focus was gained, so the cursor is
			// visible right after focusing.
			if (searchFocused && (class_156.method_658() - searchFocusTime) / 300 % 2 == 0) {
				int cx = textStartX + cursorPx - scrollOffset;
				guiGraphics.method_25294(cx, curY + 2, cx + 1, curY + wnSearchH - 2, 0xFFDACDC5);
			}
			guiGraphics.method_51452();
			guiGraphics.method_44380();
		}
		curY += wnSearchH + 2;

		if (isDecorCategoryActive()) {
			renderDecorSubfilters(guiGraphics, textRenderer, ix, curY, iw, mouseX, mouseY);
			curY += 14;
		} else {
			decorSubBarY = -1; hoveredDecorFilter = null;
		}

		if (panelTab == 1) {
			mmoSubBarY = curY; mmoSubBarH = 11;
			int lblY = curY + 1;
			// The starting total of 18 covers the two 9-pixel gaps between the three labels.
			int gap = 9, totalW = 18;
			for (int s = 0; s < 3; s++) totalW += textRenderer.method_1727(MMO_SUBFILTER_LABELS[s]);
			// The left margin is at least 2 pixels, so labels wider than the bar overflow to the
			// right and never to the left.
			int sx = ix + Math.max(2, (iw - totalW) / 2);
			for (int s = 0; s < 3; s++) {
				String lbl = MMO_SUBFILTER_LABELS[s];
				int w = textRenderer.method_1727(lbl);
				boolean active = (mmoSubFilter == s);
				boolean hov = mouseX >= sx && mouseX < sx + w
						&& mouseY >= curY && mouseY < curY + 11;
				int col = active ? 0xFFE8DCC0 : hov ? 0xFFCDC2B6 : 0xFF6E6052;
				guiGraphics.method_51433(textRenderer, lbl, sx, lblY, col, true);
				if (active) guiGraphics.method_25294(sx, lblY + 9, sx + w, lblY + 10, 0xFFB8902A);
				mmoSubSegX[s] = sx; mmoSubSegW[s] = w;
				sx += w + gap;
			}
			curY += 13;
		} else {
			mmoSubBarY = -1;
		}

		List<class_1799> full = panelTab == 0 ? getVanillaRecipes() : getMmoItemStacks();
		// Filtering yields indices into the full list. Those indices, and not grid positions, are
		// used to look up catalog entries and recipes.
		List<Integer> displayIndices = computeDisplayIndices(full);
		int itemCount = displayIndices.size();
		List<class_1799> items = new ArrayList<>(itemCount);
		for (int idx : displayIndices) items.add(full.get(idx));

		int cellSz = 21;
		// The 4 pixels are kept free for the scrollbar; for example, iw 150 gives (150 - 4) / 21 =
		// 6 columns.
		int cols = Math.max(1, (iw - 4) / cellSz);
		int gridRows = (itemCount + cols - 1) / cols;

		gridX = ix; gridY = curY; gridW = iw; gridCellSz = cellSz; gridCols = cols;
		// Kept so clicks can map a grid cell back to an index in the full list.
		lastDisplayIndices = displayIndices;

		int queueBarH = (panelTab == 1) ? 30 : 0;
		// On the Мастерская tab, 30 pixels at the bottom are held back for the queue bar.
		int listH = (wnInnerY + wnInnerH - wnListMB) - curY - queueBarH;
		gridH = listH;
		int totalGridH = gridRows * cellSz;
		maxRecipeScroll = Math.max(0, totalGridH - listH);
		if (recipeScroll > maxRecipeScroll) recipeScroll = maxRecipeScroll;
		if (recipeScroll < 0) recipeScroll = 0;

		guiGraphics.method_51452();
		guiGraphics.method_44379(ix, curY, ix + iw, curY + listH);
		hoveredRecipe = -1; hoveredItemStack = null; hoveredVanillaRecipe = null; hoveredMmoEntry = null; hoveredCcEntry = null;
		// Pass 1: cell rects, borders, hover highlight
		for (int i = 0; i < itemCount; i++) {
			int origIdx = displayIndices.get(i);
			int col = i % cols, row = i / cols;
			int cx = ix + col * cellSz, cy = curY + row * cellSz - (int)recipeScroll;
			// Skips cells wholly outside the list. The check uses the same condition in every
			// pass, so the passes stay aligned.
			if (cy + cellSz < curY || cy > curY + listH) continue;
			// Requires the cursor inside the clipped list too, so a cell scrolled under the header
			// cannot be hovered.
			boolean hov = mouseY >= curY && mouseY < curY + listH && mouseX >= cx && mouseX < cx + cellSz && mouseY >= cy && mouseY < cy + cellSz;
			if (hov) {
				hoveredRecipe = i;
				hoveredItemStack = items.get(i);
				if (panelTab == 0) {
				// On tab 0 the custom catalog, when loaded, takes precedence over vanilla recipes
				// for the same index.
				if (ccCatalogCache != null && origIdx < ccCatalogCache.size()) {
					hoveredCcEntry = ccCatalogCache.get(origIdx);
				} else if (vanillaRecipeObjects != null && origIdx < vanillaRecipeObjects.size()) {
					hoveredVanillaRecipe = vanillaRecipeObjects.get(origIdx).comp_1933();
				}
				} else if (panelTab == 1 && mmoCatalogCache != null && origIdx < mmoCatalogCache.size()) {
					hoveredMmoEntry = mmoCatalogCache.get(origIdx);

					String detRid = hoveredMmoEntry.recipeId();
					// Recipe details are fetched on hover. Each id is asked for at most once every
					// 500 ms until its details arrive in detailCache.
					if (!CraftingClientState.detailCache.containsKey(detRid)) {
						long now = System.currentTimeMillis();
						Long last = lastDetailRequestMs.get(detRid);
						if (last == null || now - last > 500) {
							lastDetailRequestMs.put(detRid, now);
							OblikPackets.requestRecipeDetail(detRid);
						}
					}
				}
			}
			guiGraphics.method_25294(cx, cy, cx + cellSz, cy + cellSz, 0xFF1E1A14);
			drawBorder(guiGraphics, cx, cy, cx + cellSz, cy + cellSz, hov ? 0xFF6A5A40 : 0xFF2A2418);
			if (hov) guiGraphics.method_25294(cx+1, cy+1, cx+cellSz-1, cy+cellSz-1, 0x40FFFFFF);
		}
		// Icons are drawn in a separate pass after the fills are flushed, so the cell backgrounds
		// cannot cover them.
		guiGraphics.method_51452();
		// Pass 2: item icons (still inside scissor)
		int iconMargin = (cellSz - 16) / 2;
		for (int i = 0; i < itemCount; i++) {
			int col = i % cols, row = i / cols;
			int cx = ix + col * cellSz, cy = curY + row * cellSz - (int)recipeScroll;
			if (cy + cellSz < curY || cy > curY + listH) continue;
			guiGraphics.method_51427(items.get(i), cx + iconMargin, cy + iconMargin);
		}
		guiGraphics.method_51452();
		// Pass 3: grey-out overlay for unavailable recipes
		class_746 player = class_310.method_1551().field_1724;
		if (player != null) {
			for (int i = 0; i < itemCount; i++) {
				int origIdx = displayIndices.get(i);
				boolean canCraft;
				if (panelTab == 0) {
					if (ccCatalogCache != null && origIdx < ccCatalogCache.size()) {
						canCraft = ccCatalogCache.get(origIdx).available();
					} else if (vanillaRecipeObjects != null && origIdx < vanillaRecipeObjects.size()) {
						canCraft = canCraftVanilla(player, vanillaRecipeObjects.get(origIdx).comp_1933());
					} else {
						canCraft = true;
					}
				} else {
					// On tab 1 a missing or short catalog counts as not craftable.
					canCraft = mmoCatalogCache != null && origIdx < mmoCatalogCache.size() && mmoCatalogCache.get(origIdx).available();
				}
				if (!canCraft) {
					int col = i % cols, row = i / cols;
					int cx = ix + col * cellSz, cy = curY + row * cellSz - (int) recipeScroll;
					if (cy + cellSz < curY || cy > curY + listH) continue;
					guiGraphics.method_51739(class_1921.method_51785(), cx, cy, cx + cellSz, cy + cellSz, 0x90000000);
				}
			}
		}
		guiGraphics.method_51452();
		guiGraphics.method_44380();

		if (maxRecipeScroll > 0) {
			int barX = ix + iw - recipeBarW - 1;
			// The thumb height is proportional to the visible share of the content, with a minimum
			// of 8 pixels. Its offset maps recipeScroll from 0 to max onto the free track.
			float ratio = (float) listH / totalGridH;
			int thumbH = Math.max(8, (int) (listH * ratio));
			int thumbY = curY + (int) ((listH - thumbH) * (recipeScroll / maxRecipeScroll));
			recipeBarX = barX; recipeTrackY = curY; recipeTrackH = listH;
			recipeThumbY = thumbY; recipeThumbH = thumbH;
			drawFatScrollbar(guiGraphics, barX, curY, recipeBarW, listH, thumbY, thumbH, draggingRecipeThumb);
		} else {
			// Setting this to -1 marks the scrollbar as absent, so drag handling can tell there is
			// none.
			recipeBarX = -1;
		}

		if (panelTab == 1) {
			int queueY = curY + listH + 2;
			renderQueueBar(guiGraphics, textRenderer, ix, queueY, iw, mouseX, mouseY);
		}
	}

}
