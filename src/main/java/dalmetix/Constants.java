package dalmetix;

import java.util.Objects;

public final class Constants
{
    public static final int STANDARD_SECTOR_SIZE = 512;

    /**
     * The folder that stands for the machine's root in the system paths (lspci, sysfs): the
     * environment variable DALMETIX_ROOT, or the real root when it is unset.
     */
    public static final String MACHINE_ROOT =
        Objects.requireNonNullElse(System.getenv("DALMETIX_ROOT"), "");
}
