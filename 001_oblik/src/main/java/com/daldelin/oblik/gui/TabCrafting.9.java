package com.daldelin.oblik.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1852;
import net.minecraft.class_1856;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3955;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_7923;
import net.minecraft.class_918;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Вкладка крафта: тултипы рецептов и очереди крафта, разбор §-кодов
 * и рендер инвентаря игрока.
 */
public class TabCrafting implements OblikTabPanel {
	// ── Состояние рендера ──
	// Позиции и размеры слотов инвентаря
	private int vcInvX, vcInvY;
	private int vcInvCellSz, vcInvGap;
	private final int[] vcHbX = new int[9], vcHbY = new int[9], vcHbSz = new int[9];

	// Хинт для ItemStack
	private class_1799 hoveredItemStack = null;
	// Хинт для vanilla-рецепта
	private class_3955 hoveredVanillaRecipe = null;
	// Хинт для MMO крафта
	private CraftingClientState.RecipeCatalogEntry hoveredMmoEntry = null;
	// Хинт для CC-рецепта
	private CraftingClientState.CcRecipeEntry hoveredCcEntry = null;

	// Кэш строк тултипа (действует 250 мс для того же ключа и режима Shift)
	private List<String> tooltipCache = null;
	private Object tooltipCacheKey = null;
	private boolean tooltipCacheDescribe = false;
	private long tooltipCacheAtMs = 0L;

	/**
	 * Строит строки тултипа для текущей hovered-записи.
	 * Возвращает null если игрока нет.
	 */
	private List<String> buildCraftingTooltipStrings() {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) return null;

		// Определяем кэш-ключ
		Object cacheKey = hoveredCcEntry != null ? hoveredCcEntry
				: hoveredMmoEntry != null ? hoveredMmoEntry
				: hoveredVanillaRecipe != null ? hoveredVanillaRecipe
				: hoveredItemStack;

		boolean shift = class_437.method_25442();
		long now = System.currentTimeMillis();
		// The cache key is compared by identity, so only the same hovered object reuses the lines;
		// an equal but new record rebuilds them. A hit also needs the same Shift state and an age
		// under 250 ms.
		if (tooltipCache != null && cacheKey == tooltipCacheKey
				&& shift == tooltipCacheDescribe && now - tooltipCacheAtMs < 250L) {
			return tooltipCache;
		}

		List<String> lines = new ArrayList<>();

		// По Shift — полное описание предмета (название + lore отдельными строками).
		if (shift && hoveredItemStack != null && !hoveredItemStack.method_7960()) {
			lines.add(hoveredItemStack.method_7964().getString());
			class_9290 loreComp = hoveredItemStack.method_57824(class_9334.field_49632);
			List<class_2561> loreLines = loreComp == null ? List.of() : loreComp.comp_2400();
			lines.add(""); // пустая строка разделяет заголовок и описание
			if (loreLines.isEmpty()) {
				lines.add("\u00a78У этого предмета нет описания");
			} else {
				for (class_2561 t : loreLines) lines.add(t.getString());
			}
			lines.add("");
			lines.add("\u00a78Отпусти Shift \u2014 состав");
			// This result is stored with the describe flag set, so pressing or releasing Shift
			// always misses the cache and rebuilds.
			tooltipCacheKey = cacheKey; tooltipCacheAtMs = now; tooltipCacheDescribe = true; tooltipCache = lines;
			return lines;
		}

		if (hoveredVanillaRecipe != null) {
			lines.add(hoveredItemStack.method_7964().getString());
			class_2371<class_1856> ingredients = hoveredVanillaRecipe.method_8117();
			boolean isSpecial = hoveredVanillaRecipe instanceof class_1852;
			if (!isSpecial && !ingredients.isEmpty()) {
				lines.add("");
				Map<String, int[]> ingrMap = new LinkedHashMap<>();
				for (class_1856 ingr : ingredients) {
					// Empty ingredients are blank grid cells and take no part in the list.
					if (ingr.method_8103()) continue;
					class_1799[] matching = ingr.method_8105();
					if (matching.length == 0) continue;
					String name = matching[0].method_7964().getString();
					// Ingredients are grouped by the display name of their first matching stack.
					// "have" is counted once, when the name is first seen; "need" goes up by one
					// for each grid slot. Three slots of the same ingredient give need = 3.
					int[] counts = ingrMap.computeIfAbsent(name, k -> new int[]{0, countInInventory(mc.field_1724, ingr)});
					counts[0]++;
				}
				for (var entry : ingrMap.entrySet()) {
					int need = entry.getValue()[0];
					int have = entry.getValue()[1];
					boolean enough = have >= need;
					String prefix = enough ? "\u00a7a" : "\u00a7c";
					String mark = enough ? "+" : "-";
					lines.add(prefix + mark + " " + entry.getKey() + "  " + have + "/" + need);
				}
			} else {
				lines.add("");
				lines.add("\u00a78Спец. рецепт: собирается на верстаке");
			}
		} else if (hoveredCcEntry != null) {
			lines.add(hoveredItemStack.method_7964().getString());
			class_1799[] grid = hoveredCcEntry.grid();
			// Собираем: ключ → [need, have]
			Map<String, int[]> ingrMap = new LinkedHashMap<>();
			Map<String, class_1799> ingrSamples = new LinkedHashMap<>();
			for (class_1799 s : grid) {
				if (s == null || s.method_7960()) continue;
				String dispName = s.method_7964().getString();
				// Уникальный ключ: MMO-предмет — тип+id+имя, чтобы разные предметы с одинаковым
				// именем не сливались в один счётчик. Обычные предметы — id+cmd+имя.
				String key;
				class_9279 ccd = s.method_57824(class_9334.field_49628);
				if (ccd != null) {
					class_2487 nbt = ccd.method_57461();
					// An MMO item needs both type and id tags. With only one of them it falls back
					// to the plain-item key.
					if (nbt.method_10545("MMOITEMS_ITEM_TYPE") && nbt.method_10545("MMOITEMS_ITEM_ID")) {
						key = "mmo|" + nbt.method_10558("MMOITEMS_ITEM_TYPE") + "|"
								+ nbt.method_10558("MMOITEMS_ITEM_ID") + "||" + dispName;
					} else {
						class_9280 cmdComp = s.method_57824(class_9334.field_49637);
						int cmdVal = cmdComp != null ? cmdComp.comp_2382() : 0;
						key = class_7923.field_41178.method_10221(s.method_7909()) + "|" + cmdVal + "|" + dispName;
					}
				} else {
					class_9280 cmdComp = s.method_57824(class_9334.field_49637);
					int cmdVal = cmdComp != null ? cmdComp.comp_2382() : 0;
					key = class_7923.field_41178.method_10221(s.method_7909()) + "|" + cmdVal + "|" + dispName;
				}
				// need инкр.: [0]=need, [1]=have
				int[] counts = ingrMap.computeIfAbsent(key, k -> new int[]{0, countCcIngredientInInv(mc.field_1724, s)});
				// Unlike vanilla recipes, each grid cell here can need more than one item, so
				// "need" adds the stack size. Two cells holding 4 and 2 of the same item give need
				// = 6.
				counts[0] += s.method_7947();
				// The first stack seen for a key is kept as the reference for the similar-item
				// hint below.
				ingrSamples.putIfAbsent(key, s);
			}
			if (ingrMap.isEmpty()) {
				lines.add("");
				lines.add("\u00a78Рецепт без ингредиентов?");
			} else {
				lines.add("");
				for (var e : ingrMap.entrySet()) {
					int need = e.getValue()[0];
					int have = e.getValue()[1];
					// The key ends with the display name after its last '|'. Cutting there turns
					// the key back into the name shown to the player.
					String dispName = e.getKey().substring(e.getKey().lastIndexOf('|') + 1); // убираем префикс ключа
					boolean enough = have >= need;
					String prefix = enough ? "\u00a7a" : "\u00a7c";
					String mark = enough ? "+" : "-";
					lines.add(prefix + mark + " " + dispName + "  " + have + "/" + need);
					// Подсказка, если не хватает
					if (!enough) {
						String hint = similarItemHint(mc.field_1724, ingrSamples.get(e.getKey()));
						if (hint != null) lines.add(hint);
					}
				}
			}
			// Строка вариантов (если рецепт имеет > 1 варианта)
			if (hoveredCcEntry.variantsCount() > 1) {
				lines.add("");
				int permitted = hoveredCcEntry.permittedVariants();
				int total = hoveredCcEntry.variantsCount();
				int previewIdx = hoveredCcEntry.previewVariantIdx();
				// The "N of total" form is used only when a positive count is below the total. A
				// count of zero or the full total shows just the total.
				if (permitted > 0 && permitted < total) {
					lines.add("\u00a78Вариантов: \u00a77" + permitted + " \u00a78из " + total
							+ " \u00a78(показан №" + (previewIdx + 1) + ")");
				} else {
					lines.add("\u00a78Вариантов: " + total
							+ (total > 1 ? " \u00a78(показан №" + (previewIdx + 1) + ")" : ""));
				}
			}
			String rawPerm = hoveredCcEntry.roleName();
			if (rawPerm != null && !rawPerm.isEmpty()) {
				// A leading '!' marks a role the player lacks. It is stripped before translation,
				// so both forms map to the same name.
				boolean locked = rawPerm.charAt(0) == '!';
				String displayRole = CcRolesConfig.translate(locked ? rawPerm.substring(1) : rawPerm);
				lines.add("");
				lines.add(locked ? CcRolesConfig.formatRequired(displayRole) : CcRolesConfig.formatAvailable(displayRole));
			}
		} else if (hoveredMmoEntry != null) {
			lines.add(hoveredMmoEntry.outputDisplayName());
			CraftingClientState.RecipeDetail detail = CraftingClientState.detailCache.get(hoveredMmoEntry.recipeId());
			if (detail != null) {
				if (!detail.conditions().isEmpty()) {
					lines.add(""); // пустая строка разделяет информационный блок и заголовок
					for (int ci = 0; ci < detail.conditions().size(); ci++) {
						String cond = detail.conditions().get(ci);
						// If the permission list is shorter than the condition list, the extra
						// conditions count as met.
						boolean has = ci < detail.conditionsHavePerm().size()
								? detail.conditionsHavePerm().get(ci) : true;
						String prefix = has ? "\u00a7a+ " : "\u00a7c\u2715 ";
						lines.add(prefix + cond);
					}
				}
				// Время крафта (20 тиков = 1 сек)
				int ticks = detail.craftingTimeTicks();
				if (ticks > 0) {
					int secs = ticks / 20;
					// Seconds are truncated. 1500 ticks is 75 s and shows as "1 мин 15 сек"; 19
					// ticks shows "0 сек".
					String timeStr = secs >= 60
							? (secs / 60) + " мин " + (secs % 60) + " сек"
							: secs + " сек";
					lines.add("");
					lines.add("\u00a77Время: " + timeStr);
				}
				if (!detail.ingredients().isEmpty()) {
					lines.add("");
					for (CraftingClientState.Ingredient ingr : detail.ingredients()) {
						int have = countMmoIngredient(mc.field_1724, ingr);
						int need = ingr.amount();
						boolean enough = have >= need;
						String prefix = enough ? "\u00a7a" : "\u00a7c";
						String mark = enough ? "+" : "-";
						lines.add(prefix + mark + " " + ingr.display() + "  " + have + "/" + need);
					}
				}
			} else {
				// The detail has not arrived yet. The cache lasts 250 ms, so the tooltip is
				// rebuilt soon after it loads.
				lines.add("\u00a78Загрузка...");
			}
		} else {
			// Только предмет, без рецепта
			lines.add(hoveredItemStack.method_7964().getString());
		}

		// Подсказка внизу: Shift — описание предмета.
		if (hoveredItemStack != null && !hoveredItemStack.method_7960()) {
			lines.add("");
			lines.add("\u00a78Shift \u2014 описание предмета");
		}
		tooltipCacheKey = cacheKey; tooltipCacheAtMs = now; tooltipCacheDescribe = false; tooltipCache = lines;
		return lines;
	}

	/**
	 * Тултип для элемента очереди крафта (слот slotIdx).
	 * Показывает название рецепта + оставшееся время + подсказку.
	 */
	private List<String> buildQueueTooltipStrings(int slotIdx) {
		// Найти соответствующий QueueEntry для заголовка и таймера
		CraftingClientState.QueueEntry entry = null;
		for (CraftingClientState.QueueEntry e : CraftingClientState.queue) {
			if (e.slot() == slotIdx) { entry = e; break; }
		}
		// Only slots that hold a queue entry get a tooltip.
		if (entry == null) return null; // слот пустой → нет тултипа

		// Найти catalog entry по recipeId для заголовка
		CraftingClientState.RecipeCatalogEntry catalog = null;
		for (CraftingClientState.RecipeCatalogEntry c : CraftingClientState.recipes) {
			if (c.recipeId().equals(entry.recipeId())) {
				catalog = c; break;
			}
		}
		// If the recipe is not in the catalog, the raw recipe id is used as the title.
		String title = catalog != null ? catalog.outputDisplayName() : entry.recipeId();

		List<String> lines = new ArrayList<>();
		lines.add(title);

		if (entry.completed()) {
			lines.add("");
			lines.add("\u00a7aГотово!");
			class_310 mc = class_310.method_1551();
			// Without a catalog entry the output is assumed to be one item.
			int outAmount = catalog != null ? catalog.outputAmount() : 1;
			int empty = 0;
			if (mc.field_1724 != null) {
				class_2371<class_1799> main = mc.field_1724.method_31548().field_7547;
				for (int i = 0; i < main.size(); i++) if (main.get(i).method_7960()) empty++;
			}
			// At least one free slot is always required, even if the catalog reports zero output.
			int needed = Math.max(1, outAmount);
			// Источник истины — серверная маска собираемых слотов (queueCollectableMask);
			// без маски — локальная оценка по свободным слотам.
			int mask = CraftingClientState.queueCollectableMask;
			// A negative mask means the server has sent none. In that case free main-inventory
			// slots are compared with the output amount.
			boolean roomKnown = mask >= 0;
			// Bit n of the mask stands for queue slot n. Slot 3 is tested with 1 << 3 = 8.
			boolean roomOk = roomKnown ? ((mask & (1 << entry.slot())) != 0) : (empty >= needed);
			if (!roomOk) {
				lines.add("\u00a7cНет места: нужно " + needed + " свободных слотов, есть " + empty);
			} else {
				lines.add("\u00a77ЛКМ — забрать");
			}
		} else {
			// The count is floored at zero, so an overdue entry shows "0 сек" and never a negative
			// time.
			int secs = Math.max(0, entry.remainingTicks() / 20);
			String timeStr = secs >= 60
					? (secs / 60) + " мин " + (secs % 60) + " сек"
					: secs + " сек";
			lines.add("");
			lines.add("\u00a77Готово через: " + timeStr);
			lines.add("\u00a78Shift+ЛКМ — отменить");
		}
		return lines;
	}

	/**
	 * Разбирает строку с §-кодами и возвращает текст с соответствующими стилями.
	 * Поддерживает §0-§f (цвета), §l (жирный), §n (подчёркнутый), §o (курсив),
	 * §m (зачёркнутый), §k (обфускация), §r (сброс) и §x§R§R§G§G§B§B (HEX).
	 */
	public static class_5250 parseSectionCodes(String input) {
		class_5250 result = class_2561.method_43473();
		if (input == null) return result;

		class_124 currentFormat = null;
		class_5251 customRgb = null;
		boolean bold = false, italic = false, underline = false, strikethrough = false, obfuscated = false;
		StringBuilder buf = new StringBuilder();

		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);

			// Проверяем HEX-формат §x§R§R§G§G§B§B (14 символов итого)
			if (ch == '\u00A7' && i + 13 < input.length()
					&& (input.charAt(i + 1) == 'x' || input.charAt(i + 1) == 'X')) {
				// Паттерн: §x (2) + 6 × (§ + hex) = 14 символов
				StringBuilder hex = new StringBuilder(6);
				boolean ok = true;
				for (int p = 0; p < 6; p++) {
					int markerIdx = i + 2 + p * 2;
					int hexIdx = markerIdx + 1;
					// Every other character must be § followed by a hex digit. Any mismatch drops
					// back to plain handling, where §x is an unknown code.
					if (input.charAt(markerIdx) != '\u00A7') { ok = false; break; }
					char hc = input.charAt(hexIdx);
					if (!isHexChar(hc)) { ok = false; break; }
					hex.append(hc);
				}
				if (ok) {
					// Pending text is flushed with the old style before the new colour takes
					// effect.
					if (buf.length() > 0) {
						result.method_10852(class_2561.method_43470(buf.toString())
								.method_10862(buildSectionStyle(currentFormat, customRgb, bold, italic, underline, strikethrough, obfuscated)));
						buf.setLength(0);
					}
					// Six hex digits are at most 0xFFFFFF, so this always fits in an int and never
					// throws.
					int rgb = Integer.parseInt(hex.toString(), 16);
					customRgb = class_5251.method_27717(rgb);
					currentFormat = null;
					// A hex colour resets bold and the other decorations, as a legacy colour code
					// does.
					bold = italic = underline = strikethrough = obfuscated = false;
					i += 13; // пропускаем оставшиеся 13 символов (итого 14 включая текущий)
					continue;
				}
			}

			// A § as the last character fails this check and is kept as literal text.
			if (ch == '\u00A7' && i + 1 < input.length()) {
				// Сливаем накопленный текст
				if (buf.length() > 0) {
					result.method_10852(class_2561.method_43470(buf.toString())
							.method_10862(buildSectionStyle(currentFormat, customRgb, bold, italic, underline, strikethrough, obfuscated)));
					buf.setLength(0);
				}
				char code = input.charAt(i + 1);
				// An unknown code gives null here. Both characters are then dropped without
				// changing the style.
				class_124 fmt = class_124.method_544(code);
				if (fmt != null) {
					// Colour codes clear the decorations, so a decoration code must come after the
					// colour, for example §a§l.
					if (fmt.method_543()) {
						currentFormat = fmt;
						customRgb = null;
						bold = italic = underline = strikethrough = obfuscated = false;
					} else if (fmt == class_124.field_1067) {
						bold = true;
					} else if (fmt == class_124.field_1056) {
						italic = true;
					} else if (fmt == class_124.field_1073) {
						underline = true;
					} else if (fmt == class_124.field_1055) {
						strikethrough = true;
					} else if (fmt == class_124.field_1051) {
						obfuscated = true;
					} else if (fmt == class_124.field_1070) {
						currentFormat = null; customRgb = null;
						bold = italic = underline = strikethrough = obfuscated = false;
					}
				}
				i++; // пропускаем код
			} else {
				buf.append(ch);
			}
		}

		if (buf.length() > 0) {
			result.method_10852(class_2561.method_43470(buf.toString())
					.method_10862(buildSectionStyle(currentFormat, customRgb, bold, italic, underline, strikethrough, obfuscated)));
		}
		return result;
	}

	private static class_2583 buildSectionStyle(
			class_124 fmt, class_5251 rgb,
			boolean bold, boolean italic, boolean underline, boolean strikethrough, boolean obfuscated) {
		// Italic is set to false on purpose, so that parent styles do not make the text italic.
		class_2583 style = class_2583.field_24360.method_10978(false);
		// An explicit RGB colour takes priority over a format colour.
		if (rgb != null) style = style.method_27703(rgb);
		else if (fmt != null) style = style.method_10977(fmt);
		if (bold) style = style.method_10982(true);
		if (italic) style = style.method_10978(true);
		if (underline) style = style.method_30938(true);
		if (strikethrough) style = style.method_36140(true);
		if (obfuscated) style = style.method_36141(true);
		return style;
	}

	private static boolean isHexChar(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	/**
	 * MC-рецепт можно скрафтить руками, если для каждого ингредиента у игрока
	 * есть достаточно предметов. Считаем ингредиенты по display name.
	 */
	private boolean canCraftVanilla(class_1657 player, class_3955 recipe) {
		if (recipe == null) return false;
		// Special recipes never count as craftable by hand here.
		if (recipe instanceof class_1852) return false; // спец. рецепт — только на верстаке

		class_2371<class_1856> ingredients = recipe.method_8117();
		if (ingredients.isEmpty()) return false;

		// Группируем по display name: displayName → [needed, have]
		Map<String, int[]> needed = new LinkedHashMap<>(); // [0]=needed, [1]=have
		for (class_1856 ingr : ingredients) {
			if (ingr.method_8103()) continue;
			class_1799[] matching = ingr.method_8105();
			if (matching.length == 0) continue;
			String name = matching[0].method_7964().getString();
			int[] counts = needed.computeIfAbsent(name, k -> new int[]{0, countInInventory(player, ingr)});
			counts[0]++;
		}
		// A recipe whose ingredients are all empty is treated as not craftable.
		if (needed.isEmpty()) return false;
		for (int[] entry : needed.values()) {
			if (entry[1] < entry[0]) return false;
		}
		return true;
	}

	// ── Рендер моего инвентаря ────────────────────────────────────────────────

	/** Рендерит инвентарь игрока как 3+1 сетку vanilla-слотов (9 колонок). */
	private void renderPlayerInventory(class_332 context, int mouseX, int mouseY) {
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 == null) return;

		class_1661 inv = mc.field_1724.method_31548();
		class_918 itemRenderer = mc.method_1480();

		// Слоты 9–35 — 3 ряда по 9
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Main-inventory slots start at 9. Row 1, column 2 maps to slot 9 + 9 + 2 = 20.
				int slot = 9 + row * 9 + col;
				int cx = vcInvX + col * (vcInvCellSz + vcInvGap);
				int cy = vcInvY + row * (vcInvCellSz + vcInvGap);
				renderInvSlot(context, itemRenderer, inv.method_5438(slot), cx, cy, vcInvCellSz, mouseX, mouseY);
			}
		}
		// Хотбар — слоты 0–8
		for (int col = 0; col < 9; col++) {
			// Hotbar cells use their own position arrays, so they can sit apart from the main
			// grid.
			renderInvSlot(context, itemRenderer, inv.method_5438(col), vcHbX[col], vcHbY[col], vcHbSz[col], mouseX, mouseY);
		}
		// Наложения — поверх всех предметов
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 9; col++) {
				int slot = 9 + row * 9 + col;
				drawInvSlotOverlay(context, mc, inv.method_5438(slot),
						vcInvX + col * (vcInvCellSz + vcInvGap), vcInvY + row * (vcInvCellSz + vcInvGap), vcInvCellSz);
			}
		for (int col = 0; col < 9; col++)
			drawInvSlotOverlay(context, mc, inv.method_5438(col), vcHbX[col], vcHbY[col], vcHbSz[col]);
	}

}
