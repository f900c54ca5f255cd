// Stand-in for Minecraft 1.21.1 (component.type.PotionContentsComponent).
package net.minecraft;

import java.util.List;
import java.util.Optional;

public record class_1844(Optional<class_6880<?>> potion, Optional<Integer> customColor, List<class_1293> customEffects) { // component.type.PotionContentsComponent
}
