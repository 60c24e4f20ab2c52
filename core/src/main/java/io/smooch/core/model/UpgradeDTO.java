package io.smooch.core.model;

/**
 * Answer of upgradeAppUser and consumeAuthCode: the user with a new session token.
 */
public class UpgradeDTO extends SdkUserDTO {
}
