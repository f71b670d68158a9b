// Stand-in for the sign-in library's MultipleAccountManager: which account is mapped to the primary
// user and to an app package.
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class MultipleAccountManager {
    private final MapStore mStore;

    public MultipleAccountManager(Context context) {
        mStore = new MapStore(context);
    }

    public boolean setAccountMappings(String directedId, AccountMappingType... mappings) {
        if (!mStore.isRegistered(directedId)) {
            return false;
        }
        for (AccountMappingType mapping : mappings) {
            if (mapping instanceof PrimaryUserMappingType) {
                mStore.setPrimary(directedId);
            } else {
                mStore.setMapping(mapping.key(), directedId);
            }
        }
        return true;
    }

    /** The account of the first given mapping that has one, or null. */
    public String getAccountForMapping(AccountMappingType... mappings) {
        for (AccountMappingType mapping : mappings) {
            String account = mapping instanceof PrimaryUserMappingType ? mStore.primary() : mStore.mapping(mapping.key());
            if (account != null) {
                return account;
            }
        }
        return null;
    }

    public abstract static class AccountMappingType {
        abstract String key();
    }

    public static class PackageMappingType extends AccountMappingType {
        private final String mPackageName;

        public PackageMappingType(String packageName) {
            mPackageName = packageName;
        }

        public static PackageMappingType createCurrentPackageMapping(Context context) {
            return new PackageMappingType(context.getPackageName());
        }

        @Override
        String key() {
            return "package." + mPackageName;
        }
    }

    public static class PrimaryUserMappingType extends AccountMappingType {
        /** The primary account of an Android user profile; this device has the owner's only. */
        public static PrimaryUserMappingType createPrimaryMappingForProfile(int androidProfileId) {
            return new PrimaryUserMappingType();
        }

        @Override
        String key() {
            return "primary";
        }
    }
}
