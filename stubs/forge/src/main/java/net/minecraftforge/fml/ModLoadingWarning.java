/*
 * Stand-in for fmlcore's ModLoadingWarning: a warning a mod posts during loading, shown to the
 * player after the game loads. The message is a translation key or a MessageFormat pattern whose
 * arguments are the mod's info ({0}), the stage ({1}) and then the given arguments ({2}, ...).
 */
package net.minecraftforge.fml;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModLoadingWarning {

    private final IModInfo modInfo;
    private final ModLoadingStage stage;
    private final String i18nMessage;
    private final List<Object> context;

    public ModLoadingWarning(IModInfo modInfo, ModLoadingStage stage, String i18nMessage, Object... context) {
        this.modInfo = modInfo;
        this.stage = stage;
        this.i18nMessage = i18nMessage;
        this.context = List.of(context);
    }

    /** The message with its arguments filled in. */
    public String formatToString() {
        List<Object> args = new ArrayList<>();
        args.add(modInfo.getModId());
        args.add(stage);
        args.addAll(context);
        return MessageFormat.format(i18nMessage, args.toArray());
    }

    @Override
    public String toString() {
        return formatToString();
    }
}
