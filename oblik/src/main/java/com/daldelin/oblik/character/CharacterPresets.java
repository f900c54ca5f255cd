/*
 * Holds up to nine character cards with six validated text fields each, plus a one-based index of
 * the active card, where 0 means there are no cards. Every change builds a new instance through
 * the constructor, so the size and index rules are checked again each time. select, delete and
 * update first write the caller's live card into the active slot, so its edits are kept when
 * switching. Card.clean fits raw input to a field's length limit.
 */
package com.daldelin.oblik.character;

import java.util.ArrayList;
import java.util.List;

public record CharacterPresets(List<Card> cards, int active) {

    public static final List<String> FIELDS =
            List.of("name", "race", "age", "gender", "description", "rumors");
    public static final int MAX = 9;

    public CharacterPresets {
        cards = List.copyOf(cards);
        // Valid states are empty with active 0, or one to nine cards with active from 1 to the
        // count; anything else throws.
        if (cards.size() > MAX || (cards.isEmpty() ? active != 0 : active < 1 || active > cards.size()))
            throw new IllegalArgumentException("Invalid character preset selection");
    }

    public static CharacterPresets empty() { return new CharacterPresets(List.of(), 0); }
    public int count() { return cards.size(); }
    public Card current() { return cards.get(active - 1); }

    public CharacterPresets select(int target, Card live) {
        ArrayList<Card> next = new ArrayList<>(cards);
        if (next.isEmpty()) {
            if (target != 0) throw new IllegalArgumentException("No presets yet");
            // With no presets yet, the live card becomes preset 1, and a blank preset 2 is created
            // and selected.
            next.add(live); next.add(Card.blank());
            return new CharacterPresets(next, 2);
        }
        next.set(active - 1, live);
        if (target == 0) {
            if (next.size() >= MAX) throw new IllegalArgumentException("Preset limit");
            next.add(Card.blank());
            return new CharacterPresets(next, next.size());
        }
        if (target < 1 || target > next.size()) throw new IllegalArgumentException("Unknown preset");
        return new CharacterPresets(next, target);
    }

    public CharacterPresets delete(int target, Card live) {
        if (target < 1 || target > count()) throw new IllegalArgumentException("Unknown preset");
        if (count() <= 1) throw new IllegalArgumentException("Cannot delete the last preset");
        ArrayList<Card> next = new ArrayList<>(cards);
        // If the deleted card is the active one, the live edits just saved are removed along with
        // it.
        next.set(active - 1, live); next.remove(target - 1);
        // Keep the same card selected when a preset before it is removed
        int selected = target < active ? active - 1 : Math.min(active, next.size());
        // Deleting the active card keeps its index, which selects the next card or the new last
        // one. For example, with three cards and active 3, deleting card 3 leaves two cards with
        // active 2.
        return new CharacterPresets(next, selected);
    }

    public CharacterPresets update(Card live) {
        if (cards.isEmpty()) return this;
        ArrayList<Card> next = new ArrayList<>(cards); next.set(active - 1, live);
        return new CharacterPresets(next, active);
    }

    public record Card(List<String> values) {
        public Card {
            values = List.copyOf(values);
            if (values.size() != FIELDS.size()) throw new IllegalArgumentException("Six fields required");
            for (int i = 0; i < values.size(); i++) if (values.get(i).length() > maxLength(i))
                throw new IllegalArgumentException("Field too long");
        }

        public static Card blank() { return new Card(List.of("", "", "", "", "", "")); }
        public Card with(String field, String value) {
            int index = FIELDS.indexOf(field);
            if (index < 0) throw new IllegalArgumentException("Unknown field");
            ArrayList<String> next = new ArrayList<>(values); next.set(index, value); return new Card(next);
        }

        public static int maxLength(int i) {
            return switch (i) { case 0, 1 -> 32; case 2 -> 4; case 3 -> 16; default -> 2000; };
        }

        public static String clean(String field, String value) {
            int i = FIELDS.indexOf(field);
            if (i < 0) throw new IllegalArgumentException("Unknown field");
            String text = value == null ? "" : value.replaceAll("[\\x00-\\x1F\\x7F]", " ").trim();
            // Example for the age field: "  /12345 " trims to "/12345", loses the slash to give
            // "12345", then is cut to four characters, giving "1234".
            if (text.startsWith("/")) text = text.substring(1).trim();
            int end = Math.min(text.length(), maxLength(i));
            // Do not cut a surrogate pair in half
            if (end > 0 && end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))) end--;
            return text.substring(0, end);
        }
    }
}
