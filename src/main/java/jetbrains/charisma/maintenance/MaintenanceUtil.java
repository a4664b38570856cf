/*
 * Static helpers that report process uptime measured from the moment this class is loaded and
 * format byte counts, fractions and percentages as decimal strings, cutting off or rounding extra
 * digits.
 */
package jetbrains.charisma.maintenance;

public class MaintenanceUtil {
    /**
     * Set once when the class loads, so uptime counts from first use of this class, not from
     * process start.
     */
    private final static long startTicks = System.currentTimeMillis();

    private MaintenanceUtil() {
    }

    public static long getUptime() {
        return System.currentTimeMillis() - startTicks;
    }

    public static Long getStartTime() {
         return startTicks;
    }

    public static String formatMemorySize(long bytes) {
        StringBuilder builder = new StringBuilder();
        int oneMB = 1 << 20;
        builder.append(bytes / oneMB);
        builder.append('.');
        // The tenth is truncated, not rounded: 1572864 bytes gives 1 whole MB and
        // 524288*10/1048576 = 5, so "1.5 MB".
        builder.append((bytes % oneMB) * 10L / oneMB);
        builder.append(" MB");
        return builder.toString();
    }

    public static String formatDiskSpace(long bytes) {
        StringBuilder builder = new StringBuilder();
        long mb = bytes >> 20;
        long oneMb = 1L << 20;
        // From 1024 MB on, GB is used: 1536 MB gives "1.5 GB". Below that, the MB tenth is taken
        // from the byte remainder.
        if (mb > 1023L) {
            builder.append(mb / 1024L);
            builder.append('.');
            builder.append((mb % 1024L) * 10L / 1024L);
            builder.append(" GB");
        } else {
            builder.append(mb);
            builder.append('.');
            builder.append((bytes % oneMb) * 10L / oneMb);
            builder.append(" MB");
        }
        return builder.toString();
    }

    public static String formatFraction(double fraction) {
        // Rounds to hundredths: 0.1234 becomes 12, then "0.12".
        long l = Math.round(fraction * 100);
        StringBuilder builder = new StringBuilder();
        builder.append(l / 100L);
        builder.append('.');
        builder.append(l / 10 % 10);
        builder.append(l % 10);
        return builder.toString();
    }

    public static String formatFractionInPercents(double fraction) {
        // Rounds to hundredths of a percent: 0.1234 becomes 1234, then "12.34%".
        long l = Math.round(fraction * 10000);
        StringBuilder builder = new StringBuilder();
        builder.append(l / 100);
        builder.append('.');
        builder.append(l / 10 % 10);
        builder.append(l % 10);
        builder.append('%');
        return builder.toString();
    }
}
