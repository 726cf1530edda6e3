/*
 * Stand-in for FML's EarlyLoadingException: stops the launch before mods are built, with the
 * translatable messages the host shows for it.
 */
package net.minecraftforge.fml.loading;

import java.util.Arrays;
import java.util.List;

public class EarlyLoadingException extends RuntimeException {

    private final List<ExceptionData> errorMessages;

    public EarlyLoadingException(String message, Throwable cause, List<ExceptionData> errorMessages) {
        super(message, cause);
        this.errorMessages = errorMessages;
    }

    /** For the host: the messages to show. */
    public List<ExceptionData> getAllData() {
        return errorMessages;
    }

    /** A translatable message and its arguments. */
    public static class ExceptionData {

        private final String i18message;
        private final Object[] args;

        public ExceptionData(String i18message, Object... args) {
            this.i18message = i18message;
            this.args = args;
        }

        @Override
        public String toString() {
            return args.length == 0 ? i18message : i18message + " " + Arrays.asList(args);
        }
    }
}
