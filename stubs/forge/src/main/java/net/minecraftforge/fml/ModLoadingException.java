/*
 * Stand-in for fmlcore's ModLoadingException: a mod failed at a loading stage. Its message joins
 * the translation key, the stage, the mod id and the message's arguments.
 */
package net.minecraftforge.fml;

import java.util.Arrays;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModLoadingException extends RuntimeException {

    public ModLoadingException(IModInfo modInfo, ModLoadingStage stage, String i18nMessage, Throwable originalException,
                               Object... context) {
        super(i18nMessage + " (" + stage + ", mod " + modInfo.getModId()
                + (context.length == 0 ? "" : ", " + Arrays.asList(context)) + ")", originalException);
    }
}
