/*
 * Hands a fixed web address to Util.m_137581_().m_137646_ when called.
 */
package net.ralsalia.matmos.procedures;

import net.minecraft.Util;

public class MatmosWebProcedure {
	public static void execute() {
		Util.m_137581_().m_137646_("https://www.curseforge.com/minecraft/mc-mods/matmos-2");
	}
}
