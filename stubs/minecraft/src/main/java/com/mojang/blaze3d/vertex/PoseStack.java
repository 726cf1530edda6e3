/*
 * Stand-in for Minecraft's PoseStack (com.mojang.blaze3d): the stack of transforms geometry is
 * drawn with; passed along, never read.
 */
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
