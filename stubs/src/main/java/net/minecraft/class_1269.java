// Stand-in for Minecraft 1.21.1 (util.ActionResult).
package net.minecraft;

public enum class_1269 { // util.ActionResult
    field_5812, field_21466, field_5811, field_5814, field_5813
}
