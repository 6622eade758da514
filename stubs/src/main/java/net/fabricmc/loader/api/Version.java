// Stand-in for Fabric Loader's net.fabricmc.loader.api.Version: plain, called members only.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
