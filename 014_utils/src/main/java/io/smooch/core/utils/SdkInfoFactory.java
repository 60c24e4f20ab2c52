package io.smooch.core.utils;

import dagger.internal.Factory;

public final class SdkInfoFactory implements Factory<io.smooch.core.utils.SdkInfo> {

    @Override
    public SdkInfo get() {
        return provide();
    }

    public SdkInfo provide() {
        return newInstance();
    }

    /**
     * Holder defers creating the single shared factory until create() first runs.
     */
    private static final class Holder {
        private static final io.smooch.core.utils.SdkInfoFactory INSTANCE = new io.smooch.core.utils.SdkInfoFactory();
    }

    public static io.smooch.core.utils.SdkInfoFactory create() {
        return io.smooch.core.utils.SdkInfoFactory.Holder.INSTANCE;
    }

    /**
     * Each call still builds a new SdkInfo.
     */
    public static io.smooch.core.utils.SdkInfo newInstance() {
        return new io.smooch.core.utils.SdkInfo();
    }
}
