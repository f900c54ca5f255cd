// Stand-in for Minecraft 1.21.1 (client.gl.ShaderProgram).
package net.minecraft;

public class class_5944 { // client.gl.ShaderProgram
}
