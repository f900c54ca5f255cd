package com.daldelin.oblik;

import com.daldelin.oblik.body.BodyEditorAutoTest;
import com.daldelin.oblik.body.BodyEditorDemo;
import com.daldelin.oblik.body.BodyPreview;
import com.daldelin.oblik.gui.CcRolesConfig;
import com.daldelin.oblik.gui.InspectScreen;
import com.daldelin.oblik.gui.OblikScreen;
import com.daldelin.oblik.gui.OblikTab;
import com.daldelin.oblik.gui.PainFlashOverlay;
import com.daldelin.oblik.gui.PetsAutoTest;
import com.daldelin.oblik.gui.PlayerActionMenu;
import com.daldelin.oblik.gui.SpellBinds;
import com.daldelin.oblik.gui.SpellClientState;
import com.daldelin.oblik.network.OblikPackets;
import com.daldelin.oblik.render.BandageClientState;
import com.daldelin.oblik.render.BandagePlacementMode;
import com.daldelin.oblik.render.WoundPickerOverlay;
import com.daldelin.oblik.sense.SenseClientNet;
import com.daldelin.oblik.sense.SenseClientState;
import com.daldelin.oblik.sense.SenseHud;
import com.daldelin.oblik.sense.SenseHudCache;
import com.daldelin.oblik.sense.SensePlayerRenderer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_742;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/**
 * Клиентский входной класс DaldelinOblik.
 *
 * Регистрирует клавиши, рендер чувств, обработчики взаимодействий через
 * callback-события Fabric API (осмотр игрока, меню действий, перевязка, шина)
 * и тиковую логику клиента.
 */
public final class DaldelinOblikClient implements ClientModInitializer {

    /** Клавиша переключения режима чувств. */
    private static class_304 senseToggleKey;
    /** Клавиши способностей аксессуаров. */
    private static final class_304[] abilityKeys = new class_304[3];

    public static class_304 getSenseToggleKey() {
        return senseToggleKey;
    }

    /**
     * Глобальный счётчик тиков клиента. Инкрементируется в END_CLIENT_TICK.
     */
    private static long clientTicks = 0L;
    public static long getClientTicks() { return clientTicks; }

    @Override
    public void onInitializeClient() {
        // Предзагружаем конфиг ролей CC.
        CcRolesConfig.preload();

        // ── Загрузить сохранённые настройки чувств ──────────────────────
        SenseClientState.loadPrefs();

        // ── Инвалидация кэша HUD при перезагрузке ───────────────────────
        SenseHudCache.registerReloadListener();

        // ── Регистрируем клавишу переключения режима чувств (K по умолчанию) ──
        senseToggleKey = KeyBindingHelper.registerKeyBinding(
            new class_304(
                "key.votiveoblik.sense_toggle",
                class_3675.class_307.field_1668,
                75,          // по умолчанию K
                "category.votiveoblik.general"
            )
        );

        // ── Клавиши способностей аксессуаров ──
        // По умолчанию не назначены (-1), игрок назначает их через Controls.
        for (int i = 0; i < abilityKeys.length; i++) {
            abilityKeys[i] = KeyBindingHelper.registerKeyBinding(
                new class_304(
                    "key.votiveoblik.accessory_ability_" + (i + 1),
                    class_3675.class_307.field_1668,
                    -1,
                    "category.votiveoblik.general"
                )
            );
        }

        // ── Рендерер чувств получает нативный projectionMatrix ──────────
        // Снимок проекции сохраняется в SenseHud, затем рисуются силуэты игроков.
        WorldRenderEvents.AFTER_ENTITIES.register((WorldRenderEvents.AfterEntities) ctx -> {
            // The projection is saved before drawing, since SenseHud needs the matrix of this same
            // frame.
            SenseHud.captureWorldProjection(ctx.projectionMatrix());

            var mc = class_310.method_1551();
            var immediate = mc.method_22940().method_23000();
            SensePlayerRenderer.render(
                ctx.matrixStack(),
                ctx.tickCounter().method_60637(false),
                ctx.camera(),
                immediate
            );
        });

        // ── UseEntityCallback ────────────────────────────────────────────────

        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Только на клиенте
            if (!world.field_9236) return class_1269.field_5811;

            // Обрабатываем только ОСНОВНУЮ руку
            if (hand != class_1268.field_5808) return class_1269.field_5811;

            // Цель — только игрок
            if (!(entity instanceof class_742 targetPlayer)) return class_1269.field_5811;

            // ── Режим перевязки активен: клик = нанести бинт или шину ──
            if (BandagePlacementMode.isActive()) {
                // Placement mode comes before all other checks: a click on any player confirms the
                // bandage on the stored target, not on the one clicked.
                return handleBandageConfirm(player, targetPlayer);
            }

            // Shift + ПКМ пустой рукой по игроку открывает PlayerActionMenu.
            if (player.method_5715()) {
                // The menu opens only for a non-spectator with an empty main hand; otherwise Shift
                // plus right-click is passed through (PASS) and nothing else in this handler runs.
                if (!player.method_7325() && player.method_6047().method_7960()) {
                    // Prevents reopening the menu for the same player on repeated interaction
                    // events.
                    if (!PlayerActionMenu.isOpenFor(targetPlayer)) {
                        class_310.method_1551().method_1507(new PlayerActionMenu(targetPlayer));
                    }
                    return class_1269.field_5814;
                }
                return class_1269.field_5811;
            }

            // ── Открыть InspectScreen ИЛИ запустить BandagePlacementMode ────────
            // Если в главной руке — бинт/шина — входим в режим предпросмотра.
            // С пустой рукой — открываем InspectScreen.
            if (isHoldingSplint(player)) {
                // Шина в руке → режим SPLINT
                BandagePlacementMode.enter(targetPlayer, true);
                player.method_7353(
                    class_2561.method_43470(
                        "§e⚕ Режим наложения шины — наведите на руку или ногу, ПКМ = наложить, Shift = отмена"
                    ), true
                );
                return class_1269.field_5812;
            }
            if (isHoldingBandage(player)) {
                // Бинт в руке → режим BANDAGE
                BandagePlacementMode.enter(targetPlayer, false);
                player.method_7353(
                    class_2561.method_43470(
                        "§e⚕ Режим перевязки — наведите на зону, ПКМ = наложить, Shift = отмена"
                    ), true
                );
                return class_1269.field_5812;
            }

            // Предмет в руке — не перехватываем, даём ванильному взаимодействию обработаться
            if (!player.method_6047().method_7960()) {
                return class_1269.field_5811;
            }
            class_310.method_1551().method_1507(new InspectScreen(targetPlayer));
            return class_1269.field_5812;
        });

        // ── UseItemCallback ───────────────────────────────────────────────────

        UseItemCallback.EVENT.register((p, w, h) -> {
            // Только на клиенте
            if (!w.field_9236) return class_1271.method_22430(p.method_5998(h));

            // Только основная рука
            if (h != class_1268.field_5808) return class_1271.method_22430(p.method_5998(h));

            // Режим перевязки — подтверждаем ПКМ
            if (BandagePlacementMode.isActive()) {
                // In placement mode, right-click in the air or on a block also confirms, so aiming
                // at a body part does not require hitting the player's hitbox.
                class_742 t = BandagePlacementMode.getTarget();
                // With no target, the event falls through to vanilla handling.
                if (t != null) {
                    handleBandageConfirm(p, t);
                    return class_1271.method_22427(p.method_5998(h));
                }
            }

            return class_1271.method_22430(p.method_5998(h));
        });

        // ── UseBlockCallback ──────────────────────────────────────────────────

        UseBlockCallback.EVENT.register((p, w, h, hit) -> {
            if (!w.field_9236) return class_1269.field_5811;
            if (h != class_1268.field_5808) return class_1269.field_5811;
            if (BandagePlacementMode.isActive()) {
                class_742 t = BandagePlacementMode.getTarget();
                if (t != null) {
                    handleBandageConfirm(p, t);
                    return class_1269.field_5812;
                }
            }
            return class_1269.field_5811;
        });

        // ── Клавиша инвентаря открывает «Облик» вместо ванильного инвентаря ──
        // START_CLIENT_TICK runs before the game reads its keys, so the presses are taken here
        // and the vanilla inventory never sees them.
        ClientTickEvents.START_CLIENT_TICK.register((ClientTickEvents.StartTick) client -> {
            if (client.field_1755 != null || client.field_1724 == null) return;
            boolean pressed = false;
            while (client.field_1690.field_1822.method_1436()) pressed = true;
            if (pressed) client.method_1507(new OblikScreen(OblikTab.EQUIPMENT));
        });

        // ── END_CLIENT_TICK ───────────────────────────────────────────────────
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
            // The counter grows every tick, even without a player, because it is incremented
            // before the player check.
            clientTicks++;

            // ── Миграция keybinding: V → клавиша по умолчанию (одноразово) ────────
            migrateSenseKeyOnce(client);

            // Превью тела тикает до раннего return ниже.
            BodyPreview.tick();

            // Everything below needs a player; BodyPreview and the key migration run even without
            // a world.
            if (client.field_1724 == null) return;

            // Спелл-бинды (клавиша/мышь → каст).
            tickSpellKeys(client);

            BodyEditorAutoTest.tick(client);
            PetsAutoTest.tick(client);
            BodyEditorDemo.tick(client);

            BandagePlacementMode.tick();

            // Если оверлей выбора раны открыт — обновляем наведение от курсора
            // каждый тик (координаты мыши переводим в масштабированные).
            if (WoundPickerOverlay.isActive()) {
                // Window pixel coordinates are converted to scaled GUI coordinates: for example,
                // with a 1920-pixel window width and a scaled width of 960, mouse x = 800 becomes
                // 400.
                double mx = client.field_1729.method_1603() * (double) client.method_22683().method_4486()
                        / (double) client.method_22683().method_4480();
                double my = client.field_1729.method_1604() * (double) client.method_22683().method_4502()
                        / (double) client.method_22683().method_4507();
                WoundPickerOverlay.updateHoverFromMouse(mx, my);
            }

            // Проверяем нажатие клавиши переключения режима чувств.
            while (senseToggleKey != null && senseToggleKey.method_1436()) {
                SenseHud.toggleViaKey();
            }

            // Клавиши способностей аксессуаров: отправляем номер способности на сервер.
            for (int i = 0; i < abilityKeys.length; i++) {
                // Each press sends its own packet; index i is the 0-based ability number, while
                // the key names use i + 1.
                while (abilityKeys[i] != null && abilityKeys[i].method_1436()) {
                    OblikPackets.sendAccessoryAbility(-1, i);
                }
            }

            // Ретрай хендшейка чувств, пока сервер не подтвердил.
            tickSenseRetry();
        });

        // ── Overlay боли ─────────────────────────────────────────────────────
        PainFlashOverlay.register();

        // ── Overlay выбора раны ───────────────────────────────
        HudRenderCallback.EVENT.register((matrices, tickDelta) -> {
            class_310 mc = class_310.method_1551();
            // The SENSE panel; the Oblik and inspect screens draw it themselves.
            if (mc.field_1755 == null) SenseHud.render(matrices, tickDelta.method_60637(false));
            if (WoundPickerOverlay.isActive()) {
                WoundPickerOverlay.render(matrices, mc.field_1772,
                    mc.method_22683().method_4486(), mc.method_22683().method_4502());
            }
        });
    }

    // ── Хендшейк чувств ──────────────────────────────────────────────────────

    /** Счётчик тиков без подтверждения — для retry-интервала. */
    private static volatile int senseRetryCounter = 0;
    /** Сколько раз уже переслали hello по таймеру. */
    private static volatile int senseRetryAttempts = 0;
    /** Максимум попыток ретрай-хендшейка. */
    private static final int SENSE_RETRY_MAX = 5;

    /** Сброс ретрай-счётчиков. */
    public static void resetSenseRetry() {
        senseRetryCounter = 0;
        senseRetryAttempts = 0;
    }

    /**
     * Если сервер так и не подтвердил себя
     * (SenseClientState.grantReceived=false) — переотправляем хендшейк.
     */
    private static void tickSenseRetry() {
        // Once confirmation arrives, both counters reset, so a later loss of confirmation starts
        // the full series of attempts again.
        if (SenseClientState.grantReceived) {
            // Уже подтверждено — стоп счётчик.
            senseRetryCounter = 0;
            senseRetryAttempts = 0;
            return;
        }
        // The counter stops with the attempts too, so resendse do not resume on their own after
        // the limit.
        if (senseRetryAttempts >= SENSE_RETRY_MAX) return;
        senseRetryCounter++;
        // Каждые 60 тиков — переотправить hello.
        if (senseRetryCounter % 60 == 0) {
            SenseClientNet.handshakeRetry();
            senseRetryAttempts++;
        }
    }

    // ── Миграция keybinding V → клавиша по умолчанию ─────────────────────────

    /** Запускаем проверку миграции один раз за запуск клиента. */
    private static boolean senseKeyMigrationChecked = false;

    private static void migrateSenseKeyOnce(class_310 client) {
        // The flag is set before all checks, so the migration is tried at most once per launch
        // even if it fails below.
        if (senseKeyMigrationChecked) return;
        senseKeyMigrationChecked = true;
        if (senseToggleKey == null) return;

        // Маркер-файл: если уже существует — миграция сделана на этой установке.
        try {
            Path marker = FabricLoader.getInstance()
                .getConfigDir().resolve("votiveoblik-sensekey-migrated");
            // The marker in the config folder makes the migration one-time per install: after the
            // first successful launch, a key set back to V is not changed.
            if (Files.exists(marker)) return;

            // Заменяем только если текущий бинд = V.
            // Если игрок назначил другую клавишу — не трогаем, маркер всё равно пишем.
            if ("key.keyboard.v".equals(senseToggleKey.method_1428())) {
                // The binding returns to its default key; method_1426 then rebuilds the key map,
                // otherwise the old key would still trigger the action until restart.
                senseToggleKey.method_1422(senseToggleKey.method_1429());
                class_304.method_1426();
                // Сохраняем options, чтобы миграция пережила рестарт.
                client.field_1690.method_1640();
            }

            try {
                // The marker is written even when the key was not V, so a key the player chose is
                // never checked again.
                Files.createFile(marker);
            } catch (IOException ignored) {
                // Если не получилось создать маркер — проверка повторится при следующем запуске.
            }
        } catch (Throwable ignored) {
            // Не критично — клавиша всё равно рабочая.
        }
    }

    // ── Логика подтверждения постановки бинта ────────────────────────────────

    private class_1269 handleBandageConfirm(
        class_1657 player,
        class_742 targetPlayer
    ) {
        // Если открыт оверлей выбора раны — этот ПКМ выбирает рану под курсором
        if (WoundPickerOverlay.isActive()) {
            WoundPickerOverlay.pickHovered();
            return class_1269.field_5812;
        }

        BandageClientState.BandageSlot slot = BandagePlacementMode.getPreviewSlot();
        if (slot == null) {
            player.method_7353(
                class_2561.method_43470("§cНаведите на зону тела"), true
            );
            return class_1269.field_5812;
        }
        class_742 bandageTarget = BandagePlacementMode.getTarget();
        if (bandageTarget == null) {
            return class_1269.field_5812;
        }

        // Режим наложения шины — отправляем apply_splint, минуя bandage-flow.
        if (BandagePlacementMode.isSplintMode()) {
            // The zone string must match BodyPart.name(); the server takes a splint only on an arm
            // or a leg.
            String zoneName = switch (slot.getBodyPart()) {
                case LEFT_ARM  -> "LEFT_ARM";
                case RIGHT_ARM -> "RIGHT_ARM";
                case LEFT_LEG  -> "LEFT_LEG";
                case RIGHT_LEG -> "RIGHT_LEG";
                default -> null; // прочие зоны шину не принимают
            };
            if (zoneName == null) {
                player.method_7353(
                    class_2561.method_43470("§cШина только на руку или ногу"), true
                );
                return class_1269.field_5812;
            }
            // Placement mode is closed before sending, so the next right-click does not send the
            // splint again.
            BandagePlacementMode.cancel();
            sendApplySplint(bandageTarget.method_5667(), zoneName);
            player.method_7353(
                class_2561.method_43470("§e⚕ Накладываю шину…"), true
            );
            return class_1269.field_5812;
        }

        // The position along the bone and the model are taken before confirm(), which can reset
        // the preview state.
        float boneT = BandagePlacementMode.getConfirmedBoneT();
        BandageClientState.BodyPart part = slot.getBodyPart();

        // Модель бинта из превью; если её нет — берём следующий вариант.
        String modelGroup = BandagePlacementMode.getPreviewModelGroup();
        if (modelGroup == null) {
            modelGroup = BandageClientState.pickNextVariant(bandageTarget.method_5667(), part);
        }
        boolean mirrored = BandageClientState.isMirrored(part);

        List<BandagePlacementMode.TargetInjury> zoneInjuries =
            BandagePlacementMode.getInjuriesForPart(part);

        // With one wound or none, the server gets a request right away; -1 means no wound is
        // attached. With two or more, the request is sent from WoundPickerOverlay after the player
        // picks.
        if (zoneInjuries.size() <= 1) {
            // Одна рана или ни одной — накладываем сразу (без раны injuryId=-1).
            int injuryId = zoneInjuries.isEmpty() ? -1 : zoneInjuries.get(0).id();
            BandagePlacementMode.confirm();
            sendBandagePlace(bandageTarget.method_5667(), part, modelGroup, boneT, mirrored, injuryId);
            player.method_7353(
                class_2561.method_43470("§e⚕ Накладываю бинт…"), true
            );
        } else {
            // Несколько ран в зоне — игрок выбирает рану в оверлее.
            WoundPickerOverlay.show(
                zoneInjuries, bandageTarget.method_5667(),
                part, modelGroup, boneT, mirrored
            );
        }
        return class_1269.field_5812;
    }

    // ── Отправка C2S-пакетов ─────────────────────────────────────────────────

    public static void sendBandagePlace(UUID targetUuid,
                                         BandageClientState.BodyPart part,
                                         String modelGroup,
                                         float boneT, boolean mirrored,
                                         int injuryId) {
        // Packet layout: a UTF command name, then fields in a fixed order that the server must
        // read in the same order. A write error drops the packet silently.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF("bandage_place");
            dos.writeUTF(targetUuid.toString());
            dos.writeUTF(part.name());
            // writeUTF does not accept null: modelGroup must be set, or a NullPointerException
            // will escape since only IOException is caught.
            dos.writeUTF(modelGroup);
            dos.writeFloat(boneT);
            dos.writeBoolean(mirrored);
            dos.writeInt(injuryId);
            ClientPlayNetworking.send(new OblikPackets.OblikPayload(bos.toByteArray()));
        } catch (IOException ignored) {}
    }

    public static void sendBandageRemove(UUID targetUuid, UUID bandageId) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF("bandage_remove");
            dos.writeUTF(targetUuid.toString());
            dos.writeUTF(bandageId.toString());
            ClientPlayNetworking.send(new OblikPackets.OblikPayload(bos.toByteArray()));
        } catch (IOException ignored) {}
    }

    /**
     * Запрос на наложение шины.
     * {@code zoneName} — одна из LEFT_ARM/RIGHT_ARM/LEFT_LEG/RIGHT_LEG (строка BodyPart.name()).
     */
    public static void sendApplySplint(UUID targetUuid, String zoneName) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF("apply_splint");
            dos.writeUTF(targetUuid.toString());
            dos.writeUTF(zoneName);
            ClientPlayNetworking.send(new OblikPackets.OblikPayload(bos.toByteArray()));
        } catch (IOException ignored) {}
    }

    /**
     * Запрос на ампутацию зоны {@code zoneName}.
     */
    public static void sendAmputationSelect(UUID targetUuid, String zoneName) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeUTF("amputation_select");
            dos.writeUTF(targetUuid.toString());
            dos.writeUTF(zoneName);
            ClientPlayNetworking.send(new OblikPackets.OblikPayload(bos.toByteArray()));
        } catch (IOException ignored) {}
    }

    // ── Вспомогательные методы экипировки ────────────────────────────────────

    /**
     * Возвращает true если в главной руке стак с MMOItems ITEM_ID BINT или STERILNY_BINT.
     */
    public static boolean isHoldingBandage(class_1657 player) {
        class_1799 held = player.method_6047();
        if (held.method_7960()) return false;
        class_9279 custom = held.method_57824(class_9334.field_49628);
        if (custom == null) return false;
        class_2487 nbt = custom.method_57461();
        // The MMOITEMS_ITEM_ID tag is read from the custom-data component; items without it are
        // not treated as a bandage.
        if (!nbt.method_10545("MMOITEMS_ITEM_ID")) return false;
        String id = nbt.method_10558("MMOITEMS_ITEM_ID");
        return "BINT".equals(id) || "STERILNY_BINT".equals(id);
    }

    /**
     * Возвращает true если в главной руке шина (MMOITEMS_ITEM_ID=SHINA).
     */
    static boolean isHoldingSplint(class_1657 player) {
        class_1799 held = player.method_6047();
        if (held.method_7960()) return false;
        class_9279 custom = held.method_57824(class_9334.field_49628);
        if (custom == null) return false;
        class_2487 nbt = custom.method_57461();
        if (!nbt.method_10545("MMOITEMS_ITEM_ID")) return false;
        return "SHINA".equals(nbt.method_10558("MMOITEMS_ITEM_ID"));
    }

    // ── Спелл-бинды на клавиши/мышь ──────────────────────────────────

    /** Клавиши спеллов, зажатые на прошлом тике. */
    private static final Set<Integer> spellKeysDown = new HashSet<>();
    /** Нажатия кнопок мыши за текущий тик. */
    private static final Set<Integer> spellMousePresses = new HashSet<>();

    public static void onSpellMousePress(int button) {
        spellMousePresses.add(SpellBinds.mouse(button));
    }

    /** Интервал повторного запроса данных спеллов, в тиках. */
    private static final int SPELL_ASK_EVERY = 60;
    private static int spellAskDelay = 0;

    private static void tickSpellKeys(class_310 client) {
        // Открыт экран → бинды молчат.
        if (client.field_1755 != null) {
            spellKeysDown.clear();
            spellMousePresses.clear();
            return;
        }

        // Данных спеллов ещё нет — периодически запрашиваем их.
        if (!SpellClientState.hasData) {
            // spellAskDelay starts at 0, so the first request goes out on the first tick with a
            // player; after that, one request every 60 ticks until data arrives.
            if (client.field_1724 != null && --spellAskDelay <= 0) {
                spellAskDelay = SPELL_ASK_EVERY;
                SpellClientState.request();
            }
            // Clicks made before the data arrived are dropped, not kept for later.
            spellMousePresses.clear();
            return;
        }

        // GLFW window handle for polling raw key state directly, so spell keys work without
        // registered key bindings.
        long handle = client.method_22683().method_4490();
        SpellBinds.all().forEach((spellId, key) -> {
            // A null or -1 value means the spell has no binding.
            if (key == null || key.intValue() == -1) return;
            if (SpellBinds.isMouse(key)) {
                // Мышь — по клику за этот тик.
                if (spellMousePresses.contains(key)) SpellClientState.cast(spellId);
                return;
            }
            // Клавиша — каст по фронту нажатия.
            boolean down = class_3675.method_15987(handle, key);
            boolean was = spellKeysDown.contains(key);
            if (down && !was) SpellClientState.cast(spellId);
            // The key is removed on release, so the next press counts as a new edge.
            if (down) spellKeysDown.add(key); else spellKeysDown.remove(key);
        });
        // Mouse clicks are collected between ticks by onSpellMousePress and spent here; clearing
        // them means a click casts at most once, on the tick after it arrives.
        spellMousePresses.clear();
    }
}
