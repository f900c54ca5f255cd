/*
 * Builds one tooltip line per visible symptom name, attaching the description found at the same
 * index in the parallel disease and description lists.
 */
package com.daldelin.oblik.health;

import java.util.ArrayList;
import java.util.List;

public final class SymptomText {
    private SymptomText() {}

    public static List<String> tooltip(List<String> visible, List<String> disease, List<String> descriptions) {
        List<String> lines = new ArrayList<>();
        for (String name : visible) {
            int index = disease == null ? -1 : disease.indexOf(name);
            String description = index >= 0 && descriptions != null && index < descriptions.size()
                ? descriptions.get(index)
                : null;
            // A name with no match, an index past the descriptions, or a blank description shows
            // as the bare name.
            lines.add(description == null || description.isBlank() ? name : name + " — " + description);
        }
        return List.copyOf(lines);
    }
}
