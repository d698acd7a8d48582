/*
 * Static lookup from key version to its factory; the V1 factory is one shared instance.
 */
package com.renrilin.archive.key;

/**
 * Gives the factories of one {@link ArchiveKeyVersion}.
 */
public final class ArchiveKeyAbstractFactory {
    private static final IArchiveKeyAbstractFactory V1 = new ArchiveKeyAbstractFactoryV1();

    private ArchiveKeyAbstractFactory() {
    }

    public static IArchiveKeyAbstractFactory getFactory(final ArchiveKeyVersion version) {
        // The switch expression has to cover every enum constant, so a new version will not
        // compile until it is mapped here.
        return switch (version) {
            case V1 -> V1;
        };
    }
}
