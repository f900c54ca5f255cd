// Stand-in for Minecraft 1.21.1 (component.type.LoreComponent).
package net.minecraft;

import java.util.List;

/**
 * Only the lines are kept here; the game's record also holds styled lines.
 */
public record class_9290(List<class_2561> comp_2400) { // component.type.LoreComponent
}
