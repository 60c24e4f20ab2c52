/*
 * Dagger factory that builds a new SdkInfo on every get or provide call, while create returns one
 * shared factory, made on first use by the holder class.
 */
package io.smooch.core.utils;

import dagger.internal.Factory;

public final class SdkInfoFactory implements Factory<SdkInfo> {

    @Override
    public SdkInfo get() {
        return provide();
    }

    public SdkInfo provide() {
        return newInstance();
    }

    private static final class Holder {
        private static final SdkInfoFactory INSTANCE = new SdkInfoFactory();
    }

    public static SdkInfoFactory create() {
        return Holder.INSTANCE;
    }

    public static SdkInfo newInstance() {
        return new SdkInfo();
    }
}
